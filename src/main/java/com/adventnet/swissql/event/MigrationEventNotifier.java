/*
 * Broadcasts migration events to registered listeners and, on a background thread, turns each
 * run's events into XML logs and HTML reports. publish() hands each event to the listeners,
 * adjusts a few of its fields and appends it to the shared pendingEvents queue. A
 * MIGRATION_STARTED event sets the volatile publishing flag and starts a MigrationLogWriter, which
 * drains that queue and tallies counts and log entries per entity type. On END_OF_MIGRATION the
 * writer writes the logs, records the run in reports.xml, runs the XSL transforms, fills
 * summaryData and clears publishing. publish() waits for that flag before attaching summaryData to
 * the end event, so a run must open with MIGRATION_STARTED.
 */
package com.adventnet.swissql.event;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MigrationEventNotifier
{
	/**
	 * The one notifier, created lazily by getInstance().
	 */
	private static MigrationEventNotifier instance=null;
	private List listeners=new ArrayList();
	/**
	 * Queue shared with the writer thread: publish() appends and the writer removes from the
	 * front, so events are processed in publish order.
	 */
	private Vector pendingEvents=new Vector();
	/**
	 * Set by publish() when a migration starts and cleared by the writer after the
	 * end-of-migration work. Being volatile, the writer's earlier writes, summaryData among them,
	 * are visible to a publish() thread once it reads false here.
	 */
	private volatile boolean publishing=false;
	private long startTime=0;
	private long endTime=0;
	/**
	 * Stays null until the first MIGRATION_STARTED, so events published before any run get no
	 * trace entry; each start replaces it with a fresh list.
	 */
	private ArrayList traceEntries=null;
	private static String productName;
	private static String productVersion;
	/**
	 * Built by the writer at the end of a run and attached to the END_OF_MIGRATION event for
	 * listeners.
	 */
	private HashMap summaryData=null;
	/**
	 * One row per entity type, [type, total, converted, not converted], filled by writeSummary.
	 */
	private Vector conversionRows=null;
	private int convertedLinesAtStart=0;
	/**
	 * License converted-line count read when END_OF_MIGRATION is published; the summary subtracts
	 * convertedLinesAtStart from it.
	 */
	private int totalLines=0;
	/**
	 * History of finished runs as String[]{report directory, end time}, persisted in reports.xml.
	 */
	private List reportEntries = null;
	
	private MigrationEventNotifier(){
		if( reportEntries == null) {
			// Loads the run history once, when the single instance is built.
			loadReports();
		}
	}
	
	private void loadReports() {
		File reportsFile = new File(System.getProperty("user.dir") + 
					File.separator + "conf" + File.separator + "internal_conf" + 
					File.separator + "reports" + File.separator + "reports.xml");
		
		if(reportsFile.exists()) {
			try {
	    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    		try {
	    			// With this feature set, a reports.xml that carries a DOCTYPE fails to parse
	    			// and falls into the catch below.
	    			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    		}
	    		catch(ParserConfigurationException pce) {
	    			// parser does not know this feature; parse without it
	    		}
	    		DocumentBuilder db = dbf.newDocumentBuilder();
	    		FileInputStream fis = new FileInputStream(reportsFile);
	    		InputSource is = new InputSource(fis);
	    		Document doc;
	    		try {
	    			doc = db.parse(is);
	    		}
	    		finally {
	    			// Closed in finally so the file handle is released even when parsing throws.
	    			fis.close();
	    		}
	    		Element root = doc.getDocumentElement();
	    		NodeList reports = root.getChildNodes();
	    		int len = reports.getLength();
	    		reportEntries = new ArrayList();
	    		
	    		for(int i = 0; i < len; i++) {
	    			Node report = reports.item(i);
	    			// Only direct children of the root named Report count; text nodes and other
	    			// elements are skipped. A missing attribute reads as an empty string. The sno
	    			// attribute written by saveReports is not read back, since entries are
	    			// renumbered on every save.
	    			if(report.getNodeType() == Node.ELEMENT_NODE &&
	    				report.getNodeName().equals("Report")) {
	    				String path = ((Element)report).getAttribute("path");
	    				String time = ((Element)report).getAttribute("time");
	    				reportEntries.add(new String[]{path, time});
	    			}
	    		}
			}
			catch(Exception ex) {
				// An unreadable reports.xml starts an empty list, which the next save rewrites.
				reportEntries = new ArrayList();
				ex.printStackTrace();
			}
		}
		else {
			reportEntries = new ArrayList();
			// With no file yet, this writes a Reports root with no entries so later runs and the
			// index transform have a file to read.
			saveReports();
		}
	}
	
	/**
	 * Rewrites the whole reports.xml from reportEntries, numbering each Report from 1 in list
	 * order. The path is escaped for the attribute; the time is written as stored. If the reports
	 * directory is missing, the FileOutputStream constructor throws and the error is only printed.
	 */
	private void saveReports() {
		try {
			StringBuffer xml = new StringBuffer();
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			xml.append("<Reports>\n");
			
			int len = reportEntries.size();
			for(int i = 0; i < len; i++) {
				String[] arr = (String[])reportEntries.get(i);
				xml.append("<Report sno=\"" + (i+1) + "\" ");
				xml.append("path=\"" + MigrationLogWriter.escaped(arr[0]) + "\" ");
				xml.append("time=\"" + arr[1] + "\" />\n");
			}
			xml.append("</Reports>\n");
			byte[] fileBuf = xml.toString().getBytes("UTF-8");
			File reportsFile = new File(System.getProperty("user.dir") + 
					File.separator + "conf" + File.separator + "internal_conf" + 
					File.separator + "reports" + File.separator + "reports.xml");
			FileOutputStream fos = new FileOutputStream(reportsFile);
			fos.write(fileBuf);
			fos.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Creates the instance on first call and copies the product name and version that the writer
	 * puts into Summary.xml. No locking guards the null check.
	 */
	public static MigrationEventNotifier getInstance()
	{
		if(instance==null)
		{
			instance=new MigrationEventNotifier();
			productName = com.vembu.common.ProductInfo.PRODUCT_NAME;
			productVersion = com.vembu.common.ProductInfo.PRODUCT_VERSION;
		}
		
		return instance;
	}

	/**
	 * Ignores a listener already registered, judged by equals, so each listener gets each event
	 * once.
	 */
	public void addListener(MigrationEventListener listener)
	{
		if(listeners==null)
		{
			listeners=new ArrayList();
		}
		
		if(!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}
	
	public void removeListener(MigrationEventListener listener)
	{
		if(listeners!=null)
		{
			if(listeners.contains(listener))
			{
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Passes one event to every listener in registration order, then queues it for the writer. An
	 * exception from a listener or the license lookup is printed and ends this call, so later
	 * listeners and the queueing step are skipped for that event.
	 */
	public void publish(MigrationEvent e)
	{
		try
		{
			if(listeners!=null)
			{
				int llen=listeners.size();
		
				// The end event is queued here, before the listeners run, because the writer must
				// finish the reports and fill summaryData before the listeners see it.
				// addTraceEntry adds nothing for this status.
				if(e.getStatus().equals(MigrationConstants.END_OF_MIGRATION))
				{
					com.vembu.license.LicenseManager vlicense=new com.vembu.license.LicenseManager();
					totalLines=vlicense.getLicenseDetails().getConvertedLineCount();
					endTime=System.currentTimeMillis();
					pendingEvents.add(e);
					addTraceEntry(e);

					// wait until the log writer thread has written all reports
					while(publishing) Thread.sleep(2);
					
					e.setData(summaryData);					
				}				
				
				// Listeners see a non-blank entity type and a non-null name for started and
				// completed events.
				if(e.getStatus().equals(MigrationConstants.STARTED_STATUS) ||  e.getStatus().equals(MigrationConstants.COMPLETED_STATUS))
				{
					String entityType = e.getEntityType();
					
					if(entityType==null || entityType.trim().equals(""))
					{
						e.setEntityType(MigrationConstants.UNKNOWN_TYPE);
					}
					
					if( e.getEntityName() == null )
						e.setEntityName( "-" );
				}
				
				for(int i=0;i<llen;i++)
				{
					MigrationEventListener l=(MigrationEventListener)listeners.get(i);
					l.handleEvent(e);
				}
			}
			
			if(e!=null)
			{
				if(e.getStatus().equals(MigrationConstants.MIGRATION_STARTED))
				{
					// Each run gets a new trace list and a new writer. publishing is set before
					// writer.start() so the writer's run loop does not exit on its first check.
					traceEntries=new ArrayList();
					com.vembu.license.LicenseManager vlicense=new com.vembu.license.LicenseManager();
					// The summary subtracts the license converted-line count at start from the
					// count at end.
					convertedLinesAtStart=vlicense.getLicenseDetails().getConvertedLineCount();
					startTime=System.currentTimeMillis();
					publishing=true;
					MigrationLogWriter writer=new MigrationLogWriter(this);
					writer.start();
				}	
				else if(e.getStatus().equals(MigrationConstants.END_OF_MIGRATION))
				{
					// Returns here because the end event was already queued above; queueing it
					// again would give the writer a second end event.
					return;
				}
				else if(e.getStatus().equals(MigrationConstants.STARTED_STATUS))
				{
					// These rewrites happen after the listeners have handled the event, so
					// listeners see the original name and message while the logs and trace see the
					// rewritten ones.
					e.setEntityName(stripQuotes(e.getEntityName()));
					e.setMessage("Started convertion for the object");
				}
				else if(e.getStatus().equals(MigrationConstants.COMPLETED_STATUS))
				{
					e.setEntityName(stripQuotes(e.getEntityName()));
					e.setMessage("Completed convertion for the object");
				}
				else if(e.getStatus().equals(MigrationConstants.ERROR_STATUS))
				{
					e.setEntityName(stripQuotes(e.getEntityName()));
					e.setMessage("Conversion for object failed");
				}

				pendingEvents.add(e);
			}
			
			// addTraceEntry itself skips run start and end events, so the trace holds only entity
			// and file events of a run.
			if(traceEntries!=null)
			{
				addTraceEntry(e);
			}
		}
		catch(Exception ex)
		{
			System.err.println("Exception occured while publishing Migration notification : "+e);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds one trace row keyed time, type, name, status, filename, message and error, read back
	 * by writeTraceLog. Null name, message and error become "-"; the file name is kept only for
	 * FILE_TYPE entities and other types get "- do -". The time is java.sql.Time of now, which
	 * prints as hh:mm:ss.
	 */
	private void addTraceEntry(MigrationEvent e)
	{
		if(e.getStatus().equals(MigrationConstants.MIGRATION_STARTED)) return;
		if(e.getStatus().equals(MigrationConstants.END_OF_MIGRATION)) return;
		
		HashMap map = new HashMap();
		map.put("time",new Time(System.currentTimeMillis()));
		map.put("type",e.getEntityType());
		if(e.getEntityName()==null)
			map.put("name","-");
		else
			map.put("name",e.getEntityName());
		
		String status = e.getStatus();
		map.put("status",status);
		
		if(status.equals(MigrationConstants.MIGRATION_STARTED) || status.equals(MigrationConstants.END_OF_MIGRATION))
		{
			map.put("filename","-");
		}
		else if(MigrationConstants.FILE_TYPE.equals(e.getEntityType()))
			map.put("filename",e.getFileName());
		else
			map.put("filename","- do -");

		String message = e.getMessage();
		
		if(message==null)
			map.put("message","-");
		else
			map.put("message",message);
			
		Throwable ex = e.getErrorTrace();
		if(ex==null)
			map.put("error","-");
		else 
			map.put("error",ex);
		
		traceEntries.add(map);
	}
	
	/**
	 * Writer thread for one run, started by publish() on MIGRATION_STARTED and ended by processing
	 * that run's END_OF_MIGRATION. All its per-run tallies live in its own fields, so each run
	 * starts from zero.
	 */
	static class MigrationLogWriter extends Thread
	{
		private String logDir;
		/**
		 * swissql_migration_N directory of this run; Logs and Reports sit under it and it is the
		 * path recorded in reports.xml.
		 */
		private String projectDir;
		/**
		 * XML fragments, one per not-parsed file, later wrapped in File elements by writeErrorLog.
		 */
		private ArrayList notParsedEntries;
		private String projectName;
		private int totalFiles;
		private int notParsedFiles;
		/**
		 * Entity type to Integer[2]: slot 0 counts started entities, slot 1 counts errors.
		 */
		private HashMap conversionCounts;
		private HashMap entityLogs;
		private HashMap errorLogs;
		/**
		 * Both flags start true and are cleared by writeEntityLog or writeErrorLog when there is
		 * nothing to list, which makes generateReports pick the nolog or noerror stylesheet.
		 */
		private boolean hasEntityLog;
		private boolean hasErrors;
		private String outputDir;
		private int migrationPercent;
		private final MigrationEventNotifier notifier;
		private int totalLines;
		
		public MigrationLogWriter(MigrationEventNotifier notifier)
		{
			this.notifier = notifier;
			logDir=null;
			projectDir=null;
			notParsedEntries=new ArrayList();
			projectName=null;
			totalFiles=0;
			notParsedFiles=0;
			totalLines=0;
			conversionCounts=new HashMap();
			entityLogs=new HashMap();
			errorLogs=new HashMap();
			hasEntityLog=true;
			hasErrors=true;
			migrationPercent=0;
		}

		public void run()
		{
			while(notifier.publishing)
			{
				while(notifier.pendingEvents.size()>0)
				{
					// Vector.remove(0) takes the oldest event, matching the order publish() added
					// them.
					MigrationEvent e=(MigrationEvent)notifier.pendingEvents.remove(0);
					processEvent(e);
					// The end event is this writer's last: the next migration's events belong to
					// the writer that its start event creates.
					if(e.getStatus().equals(MigrationConstants.END_OF_MIGRATION)) return;
				}

				try
				{
					// Polls the queue every 2 ms while it is empty; an interrupt is printed and
					// polling continues.
					sleep(2);
				}
				catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		private void processEvent(MigrationEvent e)
		{
			String status=e.getStatus();
			
			if(status.equals(MigrationConstants.MIGRATION_STARTED))
			{
				String userDir = System.getProperty("user.dir");
				String projectsDirPath = userDir + File.separator + "Projects";
				File projectsDir = new File(projectsDirPath);
				if(!projectsDir.exists())
					projectsDir.mkdir();
				// The start event's data must be the output directory path; createProjectDir
				// builds this run's directories under it.
				outputDir=(String)e.getData();
				createProjectDir();
			}
			else if(status.equals(MigrationConstants.START_CONVERSION))
			{
				totalFiles++;
			}
			else if(status.equals(MigrationConstants.STARTED_STATUS))
			{
				String entityType=e.getEntityType();
				
				if(entityType==null || entityType.equals(""))
				{
					entityType=MigrationConstants.UNKNOWN_TYPE;
				}
				
				// Counters are Integer objects, so each increment stores a new Integer in the
				// shared array held by the map.
				if(conversionCounts.containsKey(entityType))
				{
					Integer[] counts=(Integer[])conversionCounts.get(entityType);
					counts[0]=new Integer(counts[0].intValue()+1);
				}
				else
				{
					Integer[] counts={new Integer(1),new Integer(0)};
					conversionCounts.put(entityType,counts);
				}
			}
			else if(status.equals(MigrationConstants.COMPLETED_STATUS))
			{
				String entityType=e.getEntityType();
				
				if(entityType==null || entityType.equals(""))
				{
					entityType=MigrationConstants.UNKNOWN_TYPE;
				}
				
				// Completed events are kept whole so writeEntityLog can print their name, message,
				// data and status.
				if(entityLogs.get(entityType)==null)
				{
					ArrayList logEntries=new ArrayList();
					logEntries.add(e);
					entityLogs.put(entityType,logEntries);
				}
				else
				{
					ArrayList logEntries=(ArrayList)entityLogs.get(entityType);
					logEntries.add(e);
				}
			}
			else if(status.equals(MigrationConstants.ERROR_STATUS))
			{
				String entityType=e.getEntityType();
				
				if(entityType==null || entityType.equals(""))
				{
					entityType=MigrationConstants.UNKNOWN_TYPE;
				}
				
				// The counts array of the STARTED event of the same entity type; an entity that
				// failed with no STARTED event is counted here as started. Slot 1 counts errors.
				Integer[] counts=(Integer[])conversionCounts.get(entityType);
				if(counts==null)
				{
					counts=new Integer[]{new Integer(1),new Integer(0)};
					conversionCounts.put(entityType,counts);
				}
				counts[1]=new Integer(counts[1].intValue()+1);
				
				if(errorLogs.get(entityType)==null)
				{
					ArrayList logEntries=new ArrayList();
					logEntries.add(e);
					errorLogs.put(entityType,logEntries);
				}
				else
				{
					ArrayList logEntries=(ArrayList)errorLogs.get(entityType);
					logEntries.add(e);
				}
			}
			else if(status.equals(MigrationConstants.NOT_PARSED_STATUS))
			{
			    StringBuffer entry=new StringBuffer();		
				// The fragment is XML text, so the file name and message are escaped; the status
				// is written as is.
				entry.append("\t\t<FileName>"+escaped(e.getFileName())+"</FileName>\n");
				entry.append("\t\t<Status>"+e.getStatus()+"</Status>\n");
				
				if(e.getMessage() != null)
				    entry.append("\t\t<Message>"+escaped(e.getMessage())+"</Message>\n");
				
				if(e.getErrorTrace() != null)
				    appendException( entry , e.getErrorTrace());
				
				notParsedFiles++;
				notParsedEntries.add(entry);
			}
			else if(status.equals(MigrationConstants.END_OF_MIGRATION))
			{
				// The four XML files are written before generateReports because its transforms
				// read them from logDir.
				writeSummary();
				
				writeEntityLog();
				writeErrorLog();
				writeTraceLog();
				// The run is recorded and reports.xml saved before generateReports, whose index
				// transform reads reports.xml to build Reports.html.
				notifier.reportEntries.add(new String[]{projectDir, ""+new Date(notifier.endTime)});
				notifier.saveReports();
				generateReports();
				notifier.summaryData=new HashMap();
				notifier.summaryData.put("projectname",projectName);
				notifier.summaryData.put("timetaken",new Long(notifier.endTime - notifier.startTime));
				notifier.summaryData.put("migrationpercent",new Integer(migrationPercent));
				notifier.summaryData.put("totalfiles",new Integer(totalFiles));
				notifier.summaryData.put("notparsedfiles",new Integer(notParsedFiles));
				// Same line count as the TotalLines element in Summary.xml.
				notifier.summaryData.put("totallines",new Integer(notifier.totalLines - notifier.convertedLinesAtStart));
				notifier.summaryData.put("outputdir",outputDir);
				notifier.summaryData.put("datavector",notifier.conversionRows);
				notifier.summaryData.put("reportsdir",projectDir);
				// Cleared last so the publish() thread waiting on END_OF_MIGRATION resumes only
				// after summaryData is complete.
				notifier.publishing=false;
			}
		}
				
		private void writeTraceLog()
		{
			int llen=notifier.traceEntries.size();
			StringBuffer buffer=new StringBuffer();
			buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			buffer.append("<Trace>\n");
			String userDir = System.getProperty("user.dir");
			buffer.append("\t\t<ProductPath>"+userDir+"</ProductPath>\n");

			for(int i=0;i<llen;i++)
			{
				HashMap map=(HashMap)notifier.traceEntries.get(i);
				// Time and status are written unescaped; the other values go through escaped,
				// which turns a stored Throwable into its toString text.
				buffer.append("<Event "+"time=\""+map.get("time")+"\" "+"type=\""+escaped(map.get("type"))+"\" "+"name=\""+escaped(map.get("name"))+"\" "+"status=\""+map.get("status")+"\" "+"filename=\""+escaped(map.get("filename"))+"\" "+"message=\""+escaped(map.get("message"))+"\" "+"error=\""+escaped(map.get("error"))+"\"/>\n");
			}
			
			buffer.append("</Trace>\n");
			writeFile(logDir+File.separator+"Trace.xml",buffer.toString());
		}

		private void writeEntityLog()
		{
			if(!entityLogs.isEmpty())
			{
				Iterator iter=entityLogs.keySet().iterator();
				StringBuffer buffer=new StringBuffer();
				buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				buffer.append("<EntityLog>\n");
				String userDir = System.getProperty("user.dir");
				buffer.append("\t\t<ProductPath>"+userDir+"</ProductPath>\n");
				buffer.append("\t\t<Entities>\n");
				
				while(iter.hasNext())
				{
					Object key=iter.next();
					// The entity type is used unescaped as the element name, so each type string
					// must be a valid XML name.
					buffer.append("    \t<"+key+">\n");
					ArrayList arr=(ArrayList)entityLogs.get(key);
					int len=arr.size();
					
        			for(int j=0;j<len;j++)
					{
					    MigrationEvent event=(MigrationEvent)arr.get(j);
					    buffer.append("\t        <Entity name=\""+escaped(event.getEntityName())+"\" "+"message=\""+escaped(event.getMessage())+"\" "+"linecount=\""+event.getData()+"\" "+"status=\""+event.getStatus()+"\"/>\n");
					}
					
					buffer.append("    \t</"+key+">\n");
	    		}

				buffer.append("\t\t</Entities>\n");
				buffer.append("</EntityLog>\n");
				writeFile(logDir+File.separator+"EntityLog.xml",buffer.toString());
			}
			else
			{
				// No completed events: an EntityLog with only ProductPath is written, and
				// generateReports renders it with nolog.xsl.
				hasEntityLog=false;
				StringBuffer buffer=new StringBuffer();
				buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				buffer.append("<EntityLog>\n");
				
				String userDir = System.getProperty("user.dir");
				buffer.append("\t\t<ProductPath>"+userDir+"</ProductPath>\n");
				
				buffer.append("</EntityLog>\n");
				writeFile(logDir+File.separator+"EntityLog.xml",buffer.toString());
			}
		}

		/**
		 * Builds ErrorLog.xml from two sources: not-parsed files and error events. With only
		 * not-parsed files it closes and writes the document inside the first block, leaving
		 * hasErrors true. With both, the ErrorEntities section is appended to that buffer. With
		 * only error events, a new buffer is opened. With neither, a minimal document is written
		 * and hasErrors is cleared.
		 */
		private void writeErrorLog()
		{
			StringBuffer buffer = null;
			
			if(!notParsedEntries.isEmpty())
			{
				buffer=new StringBuffer();
				buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				buffer.append("<ErrorLog>\n");
				String userDir = System.getProperty("user.dir");
				buffer.append("\t\t<ProductPath>"+userDir+"</ProductPath>\n");
				buffer.append("<Errors>\n");
			    buffer.append("<NotParsedFiles>\n");
			
				int len = notParsedEntries.size();
				
				for(int i=0;i<len;i++)
				{
				    	buffer.append("\t<File>\n");
					buffer.append(notParsedEntries.get(i));
					buffer.append("\t</File>\n");
				}
				
				buffer.append("</NotParsedFiles>\n");
				
				if(errorLogs.isEmpty())
				{
					buffer.append("</Errors>\n");
					buffer.append("</ErrorLog>\n");
					writeFile(logDir+File.separator+"ErrorLog.xml",buffer.toString());
					return;
				}
			}
			
			if(!errorLogs.isEmpty())
			{
				Iterator iter=errorLogs.keySet().iterator();
				
				if(buffer==null) 
				{
					buffer=new StringBuffer();
					buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
					buffer.append("<ErrorLog>\n");
					String userDir = System.getProperty("user.dir");
					buffer.append("\t\t<ProductPath>"+userDir+"</ProductPath>\n");
					buffer.append("<Errors>\n");
				}
				
				buffer.append("<ErrorEntities>\n");
				
				while(iter.hasNext())
				{
					Object key=iter.next();
					if(key.equals("")) key="Unknown";
					buffer.append("    <"+key+">\n");
					ArrayList arr=(ArrayList)errorLogs.get(key);
					int len=arr.size();
					
	    			for(int j=0;j<len;j++)
					{
						MigrationEvent event=(MigrationEvent)arr.get(j);
						String message="";
						
						if(event.getMessage()!=null)
						{
							message=event.getMessage();
						}
						
						// The attribute is spelled linecout here, unlike linecount in
						// EntityLog.xml; the stylesheets read these names.
						buffer.append("        <Entity name=\""+escaped(event.getEntityName())+"\" "+"filename=\""+escaped(event.getFileName())+"\" "+"linecout=\""+event.getData()+"\" "+"status=\""+event.getStatus()+"\" "+"message=\""+escaped(message)+"\"/>\n");
					}
					
					buffer.append("    </"+key+">\n");
				}

				buffer.append("</ErrorEntities>\n");

				buffer.append("</Errors>\n");
				buffer.append("</ErrorLog>\n");
				writeFile(logDir+File.separator+"ErrorLog.xml",buffer.toString());
			}
			else
			{
				hasErrors=false;
				StringBuffer emptyLog=new StringBuffer();
				emptyLog.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				emptyLog.append("<ErrorLog>\n");
				String userDir = System.getProperty("user.dir");
				emptyLog.append("\t\t<ProductPath>"+userDir+"</ProductPath>\n");
				emptyLog.append("</ErrorLog>\n");
				writeFile(logDir+File.separator+"ErrorLog.xml",emptyLog.toString());
			}
		}
		
		/**
		 * Writes Summary.xml and rebuilds the notifier's conversionRows from conversionCounts in
		 * the same pass. migrationPercent uses integer division over all types: 7 started and 2
		 * errors give (7-2)*100/7 = 71, and no started entities give 0.
		 */
		private void writeSummary()
		{
			StringBuffer buffer=new StringBuffer();
			String userDir = System.getProperty("user.dir");
			int totalEntities=0;
			int uncoveredEntities=0;
			
			buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			buffer.append("<Summary>\n");
			buffer.append("\t\t<ProductName>"+productName+"</ProductName>\n");
			buffer.append("\t\t<ProductVersion>"+productVersion+"</ProductVersion>\n");
			buffer.append("\t\t<ProductPath>"+userDir+"</ProductPath>\n");			
			buffer.append("\t\t<ProjectName>"+projectName+"</ProjectName>\n");
			buffer.append("\t\t<StartTime>"+new Date(notifier.startTime)+"</StartTime>\n");	
			buffer.append("\t\t<EndTime>"+new Date(notifier.endTime)+"</EndTime>\n");
			// The notifier's convertedLinesAtStart field holds the license converted-line count
			// at start and totalLines holds it at end, so this is the lines converted in this run,
			// e.g. 1500 - 1200 = 300.
			buffer.append("\t\t<TotalLines>"+ (notifier.totalLines - notifier.convertedLinesAtStart) +"</TotalLines>\n");
			buffer.append("\t\t<OutputDirectory>"+escaped(outputDir)+"</OutputDirectory>\n");
			buffer.append("\t\t<TotalFiles>"+totalFiles+"</TotalFiles>\n");
			buffer.append("\t\t<NotParsedFiles>"+notParsedFiles+"</NotParsedFiles>\n");
			Set set=conversionCounts.keySet();
			notifier.conversionRows=new Vector();
			
			if(!set.isEmpty())
			{
				Iterator iter=set.iterator();
				buffer.append("\t\t<ConversionSummary>\n");
				
				while(iter.hasNext())
				{
					buffer.append("\t\t<Entity>\n");
					Vector row = new Vector();
					
					Object key=iter.next();
					row.add(key);
					buffer.append("\t\t\t\t<Type>"+key+"</Type>\n");
					
					Integer[] arr=(Integer[])conversionCounts.get(key);
					int total=arr[0].intValue();
					totalEntities+=total;
					row.add(""+total);
					buffer.append("\t\t\t\t<Total>"+total+"</Total>\n");
					
					int uncovered=arr[1].intValue();
					uncoveredEntities+=uncovered;
					// Converted is started minus errors; an error with no STARTED event counts as
					// started in processEvent, so this stays at or above zero.
					row.add(""+(total-uncovered));
					row.add(""+uncovered);
					buffer.append("\t\t\t\t<NotConverted>"+uncovered+"</NotConverted>\n");
					
					buffer.append("\t\t</Entity>\n");
					notifier.conversionRows.add(row);
				}
				
				buffer.append("\t\t</ConversionSummary>\n");
			}
			
			migrationPercent = 0;
			
			if(totalEntities > 0)
			{
				migrationPercent = (totalEntities-uncoveredEntities)*100/totalEntities;
			}
			
			buffer.append("\t\t<MigrationPercentage>"+migrationPercent+"</MigrationPercentage>\n");
			buffer.append("</Summary>\n");
			writeFile(logDir+File.separator+"Summary.xml",buffer.toString());
		}
		
		private void generateReports()
		{
			try
			{
				// Reports is a sibling of Logs, so the HTML goes into projectDir/Reports.
				String reportsDir=logDir+"/../Reports";
				File rdir=new File(reportsDir);
				// mkdir creates only this last directory; its parent already exists from
				// createProjectDir.
				rdir.mkdir();

				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				
				Transformer transformer = transformerFactory.newTransformer(new StreamSource(System.getProperty("user.dir")+"/conf/internal_conf/reports/summary.xsl"));
				transformer.transform(new StreamSource(logDir+"/Summary.xml"), new StreamResult(reportsDir+"/summary.html"));
				
				if(hasEntityLog)
				{
    				transformer = transformerFactory.newTransformer(new StreamSource(System.getProperty("user.dir")+"/conf/internal_conf/reports/detailed_report.xsl"));
					transformer.transform(new StreamSource(logDir+"/EntityLog.xml"), new StreamResult(reportsDir+"/detailed_report.html"));
				}
				else
				{
    				transformer = transformerFactory.newTransformer(new StreamSource(System.getProperty("user.dir")+"/conf/internal_conf/reports/nolog.xsl"));
					transformer.transform(new StreamSource(logDir+"/EntityLog.xml"), new StreamResult(reportsDir+"/detailed_report.html"));
				}
				
				if(hasErrors)
				{
    				transformer = transformerFactory.newTransformer(new StreamSource(System.getProperty("user.dir")+"/conf/internal_conf/reports/error_report.xsl"));
					transformer.transform(new StreamSource(logDir+"/ErrorLog.xml"), new StreamResult(reportsDir+"/error_report.html"));
				}
				else
				{
    				transformer = transformerFactory.newTransformer(new StreamSource(System.getProperty("user.dir")+"/conf/internal_conf/reports/noerror.xsl"));
					transformer.transform(new StreamSource(logDir+"/ErrorLog.xml"), new StreamResult(reportsDir+"/error_report.html"));
				}
				
				transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(System.getProperty("user.dir")+"/conf/internal_conf/reports/mig_trace.xsl"));
				transformer.transform(new StreamSource(logDir+"/Trace.xml"), new StreamResult(reportsDir+"/mig_report.html"));
				
				transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(System.getProperty("user.dir")+"/conf/internal_conf/reports/index_page.xsl"));
				// Rebuilds the product-level index page Reports.html in the working directory from
				// the run history in reports.xml.
				transformer.transform(new StreamSource(System.getProperty("user.dir")+"/conf/internal_conf/reports/reports.xml"), new StreamResult(System.getProperty("user.dir")+"/Reports.html"));
			}
			catch( Exception ex)
			{
			    System.err.println("Exception while generating reports");
				ex.printStackTrace();
			} 
		}
		
		/**
		 * Writes the text as UTF-8, replacing any existing file. Errors are printed and not passed
		 * on.
		 */
		private void writeFile(String logFile,String data)
		{
			try
			{
				byte[] fileBuf = data.getBytes("UTF-8");
				FileOutputStream fos = new FileOutputStream(logFile);
				fos.write(fileBuf);
				fos.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return;
			}
		}

		/**
		 * Appends the exception text and one frame element per stack entry, all escaped, inside
		 * the not-parsed fragment.
		 */
		private void appendException(StringBuffer buffer, Throwable exception)
		{
			buffer.append("\t\t<exception>\n");
			buffer.append("\t\t<message>");
			
			// Exception text and frame names go through appendEscaped so that angle brackets,
			// ampersands and quotes do not break the surrounding XML.
			appendEscaped(buffer, exception.toString());
			
			buffer.append("\t\t</message>\n");
			
			StackTraceElement[] trace = exception.getStackTrace();
			
			for(int i = 0; i < trace.length; i++)
			{
				StackTraceElement traceElement = trace[i];
				
				buffer.append("\t\t\t\t<frame>\n");
				
				buffer.append("\t\t\t\t<class>");
				appendEscaped(buffer, traceElement.getClassName());
				buffer.append("\t\t\t\t</class>\n");
				
				buffer.append("\t\t\t\t<method>");
				appendEscaped(buffer, traceElement.getMethodName());
				buffer.append("\t\t\t\t</method>\n");
				
				// StackTraceElement gives a negative line number when it is unknown or the method
				// is native, and then no line element is written.
				if (traceElement.getLineNumber() >= 0)
				{
					buffer.append("\t\t\t\t<line>");
					buffer.append(traceElement.getLineNumber());
					buffer.append("\t\t\t\t</line>\n");
				}
				
				buffer.append("\t\t</frame>\n");
			}
			
			buffer.append("\t\t</exception>\n");
		}
		
		/**
		 * The text of a value as appendEscaped writes it, for XML attributes and elements; a null
		 * value gives "null", as string concatenation does.
		 */
		static String escaped(Object value)
		{
			StringBuffer buffer = new StringBuffer();
			appendEscaped(buffer, String.valueOf(value));
			return buffer.toString();
		}
		
		/**
		 * Escapes the four characters that would break an element or a double-quoted attribute.
		 * Apostrophes pass through, which suits the double-quoted attributes written here.
		 */
		private static void appendEscaped(StringBuffer buffer, String string)
		{
			// A null string is written as the text <null>, which the loop below escapes to
			// &lt;null&gt;.
			if (string == null) 
			{
				string = "<null>";
			}
				
			for(int i = 0; i < string.length(); i++)
			{
				char c = string.charAt(i);
					
				if( c == '<') 
					buffer.append("&lt;");
				else if (c == '>') 
					buffer.append("&gt;");
				else if (c == '&') 
					buffer.append("&amp;");
				else if (c == '"') 
					buffer.append("&quot;");
				else
					buffer.append(c);
			}
		} 
		
		/**
		 * Picks a log directory under outDir. With no project name it makes
		 * Project_N/Migration_1/Logs with N one past the highest existing Project_ number. With a
		 * name, a new project gets Migration_1 and an existing one gets the next Migration number,
		 * e.g. Migration_1 and Migration_3 present give Migration_4.
		 */
		private void initLogDir(String lprojectName,String outDir,File outputDir)
		{
			if(lprojectName==null) 
			{
				int maxSuffix=findMaxSuffix(outDir,outputDir.list(),"Project_");
				projectName="Project_"+(maxSuffix+1);
				logDir=outDir+File.separator+"Project_"+(maxSuffix+1)+File.separator+"Migration_1"+File.separator+"Logs";
				File ldir=new File(logDir);
				ldir.mkdirs();
			}
			else
			{
				String proDirPath=outDir+File.separator+lprojectName;
				projectName=lprojectName;
				File proDir=new File(proDirPath);
				
				if(!proDir.exists())
				{
					logDir=proDirPath+File.separator+"Migration_1"+File.separator+"Logs";
					File logsDir=new File(logDir);
					logsDir.mkdirs();
				}
				else
				{
					int i=findMaxSuffix(proDirPath,proDir.list(),"Migration_");															
					logDir=proDirPath+File.separator+"Migration_"+(i+1)+File.separator+"Logs";
					File logsDir=new File(logDir);
					logsDir.mkdirs();
				}
			}
		}
		
		/**
		 * Names the run directory one past the highest numbered swissql_migration_ subdirectory:
		 * with _2 and _5 present this run uses swissql_migration_6, and with none it uses _1. Logs
		 * is then created beneath it with mkdirs.
		 */
		private void createProjectDir()
		{
			File outDir=new File(outputDir);
			String[] subDirs=outDir.list();
			int maxSuffix=findMaxSuffix(outputDir,subDirs,"swissql_migration_");
			
			// A path ending in a backslash already has its separator, so none is added.
			if(!outputDir.endsWith("\\"))
				projectDir=outputDir+File.separator+"swissql_migration_"+(maxSuffix+1);
			else
				projectDir=outputDir+"swissql_migration_"+(maxSuffix+1);
			
			logDir=projectDir+File.separator+"Logs";
			new File(logDir).mkdirs();
		}
		
		/**
		 * Returns the largest number after the last underscore among subdirectories that start
		 * with the prefix, or 0 when there are none. Files are skipped, and so is a name such as
		 * swissql_migration_old whose suffix is not a number.
		 */
		private int findMaxSuffix(String parentDir, String[] subDirs,String dirPrefix)
		{
			int maxSuffix=0;
			
			for(int i=0;i<subDirs.length;i++)
			{
				if(new File(parentDir+File.separator+subDirs[i]).isDirectory() && subDirs[i].startsWith(dirPrefix))
				{
					String suffix = subDirs[i].substring(subDirs[i].lastIndexOf("_")+1);
					
					try
					{
						int num = Integer.parseInt(suffix);
						if(num>maxSuffix) maxSuffix=num;
					}
					catch(NumberFormatException nfe)
					{
						continue;
					}
				}
			}
			
			return maxSuffix;
		}
	}
	
	/**
	 * Only names that start with a double quote change, and then every double quote goes:
	 * "EMP"."NAME" becomes EMP.NAME. Other names, null included, come back unchanged.
	 */
	private String stripQuotes(String entityName)
	{
		if(entityName != null && entityName.startsWith("\""))
			return entityName.replaceAll("\"","");
		
		return entityName;
	}
}
