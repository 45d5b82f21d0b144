/*
 * Carries one notification from the migration process: the file and entity it concerns, a status,
 * a message, an arbitrary payload and an optional throwable. Callers can build instances only from
 * a HashMap. Afterwards only the message, entity type, entity name and payload can change; the
 * file name, status and error trace stay as built.
 */
package com.adventnet.swissql.event;

import java.util.HashMap;

public class MigrationEvent {

	private String fileName;
	private String entityType;
	private String entityName;
	private String status;
	private String message;
	private Object data;
	private Throwable errorTrace;

	private MigrationEvent() {
	}

	/**
	 * Reads fixed lowercase keys. A missing key or a null value leaves the field null, and a value
	 * of the wrong type makes the cast throw ClassCastException, for example an Integer stored
	 * under "status".
	 */
	public MigrationEvent(HashMap map) {
		if (map.get("filename") != null) {
			this.fileName = (String) map.get("filename");
		}
		if (map.get("entitytype") != null) {
			this.entityType = (String) map.get("entitytype");
		}

		if (map.get("entityname") != null) {
			this.entityName = (String) map.get("entityname");
		}
		if (map.get("status") != null) {
			this.status = (String) map.get("status");
		}
		if (map.get("message") != null) {
			this.message = (String) map.get("message");
		}
		if (map.get("data") != null) {
			this.data = map.get("data");
		}
		if (map.get("errortrace") != null) {
			this.errorTrace = (Throwable) map.get("errortrace");
		}
	}

    public void setMessage(String message) {
	this.message = message;
    }
    
    public void setEntityType(String entityType) {
	this.entityType = entityType;
    }
    
    public void setEntityName(String name) {
	this.entityName = name;
    }
    
    public void setData(Object data) {
	this.data = data;
    }
    
    public String getFileName() {
	return this.fileName;
    }

	public String getEntityType() {
		return this.entityType;
	}

	public String getEntityName() {
		return this.entityName;
	}

	public String getStatus() {
		return this.status;
	}

	public String getMessage() {
		return this.message;
	}

	public Object getData() {
		return this.data;
	}

	public Throwable getErrorTrace() {
		return this.errorTrace;
	}

	/**
	 * Leaves out the file name, payload and error trace, so a printed event shows four labelled
	 * lines followed by a blank line.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("Entity Type : "+this.entityType+"\n");
		buff.append("Entity Name : "+this.entityName+"\n");
		buff.append("Status : "+this.status+"\n");
		buff.append("Message : "+this.message+"\n\n");
		return buff.toString();
	}
}
