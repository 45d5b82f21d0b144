/*
 * Holds the outcome of migrating one file: its name, a status string and two untyped lists
 * describing its entities. There are no setters, so the values are fixed at construction, and
 * toString renders them as four labelled lines.
 */
package com.adventnet.swissql.event;

import java.util.ArrayList;

public class FileMigrationSummary {

	private String fileName;
    private ArrayList entityList;
    private ArrayList entityNames;
    private String status;
	
	public FileMigrationSummary() {
		
	}
	
	/**
	 * Stores the list references as given, so later changes to the caller's lists show through the
	 * getters.
	 */
	public FileMigrationSummary(String fileName,ArrayList entityList,ArrayList entityNames,String status) {
		this.fileName = fileName;
		this.entityList = entityList;
		this.entityNames = entityNames;
		this.status = status;
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	public ArrayList getEntityList() {
		return this.entityList;
	}
	
	public ArrayList getEntityNames() {
		return this.entityNames;
	}
	
	public String toString() {
		StringBuffer buff = new StringBuffer();
        buff.append("File Name : "+this.fileName+"\n");
        buff.append("Status : "+this.status+"\n");
        buff.append("Entity List : "+this.entityList+"\n");
        buff.append("Entity Names : "+this.entityNames+"\n");
        return buff.toString();
	}
	
}
