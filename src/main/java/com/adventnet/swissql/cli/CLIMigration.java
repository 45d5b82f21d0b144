/*
 * Runs a licensed migration of one source file from the command line, logs to rotated files and
 * remembers each file's outcome across runs. Class loading reads MigrationStatus.txt into
 * migrationStatus. main registers the instance as an event listener, redirects System.out and
 * System.err to log files and checks the license, which exits the process on any failure. It then
 * parses the arguments, loads metadata and calls runMigration, while handleEvent sets
 * migrationFailed from events. Finally the outcome is merged into the table, the status file is
 * rewritten and the process exits.
 */
package com.adventnet.swissql.cli;

import com.adventnet.swissql.event.MigrationEvent;
import com.adventnet.swissql.event.MigrationConstants;
import com.adventnet.swissql.event.MigrationEventListener;
import com.adventnet.swissql.event.MigrationEventNotifier;
import com.vembu.Migrator;
import com.vembu.common.LineCounter;
import com.vembu.common.ProductInfo;
import com.vembu.license.LicenseChecker;
import com.vembu.license.LicenseInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class CLIMigration implements MigrationEventListener
{
	private static PrintStream outLog = null ;
	private static PrintStream errLog = null ;
	/**
	 * Captured at class load, before main redirects System.out, so console messages can still
	 * reach the terminal.
	 */
	private static PrintStream originalOut = System.out ; 
	/**
	 * Maps lower-cased, trimmed source names to their last status; the static loader fills it and
	 * saveMigrationStatus writes it back.
	 */
	private static Hashtable migrationStatus = new Hashtable() ;
	private LicenseChecker license = null ; 
	boolean migrationFailed = false ;
	/**
	 * Stays empty unless the first argument is an existing file, so such runs record their status
	 * under an empty name.
	 */
	String sourceName = new String() ; 
	static
	{
		try 
		{
			File msFile = new File("./MigrationStatus.txt") ;
			if(msFile.exists())
			{
				FileInputStream fis = new FileInputStream(msFile) ;
				InputStreamReader isr = new InputStreamReader( fis ) ; 
				BufferedReader br = new BufferedReader(isr) ;
				String line = new String("") ; 
				while( (line = br.readLine()) != null)
				{
					// ':' and '=' are both delimiters, so "proc := MIGRATION SUCCESSFUL" yields
					// "proc " and " MIGRATION SUCCESSFUL" before trimming. A line with fewer than
					// two tokens throws, ending the load but keeping the entries already read.
					StringTokenizer tok = new StringTokenizer(line , ":=") ;
					String fileName = tok.nextToken() ;
					String status = tok.nextToken() ;
					migrationStatus.put(fileName.toLowerCase().trim() , status.trim()) ;
				}
				br.close();
				isr.close(); 
				fis.close(); 
			}
		}
		catch(Exception e) 
		{
			e.printStackTrace(); 
		}
	}
	public static void main(String[] args)
	{
		String destinationDirectory = new String() ;
		String[] fileNames = new String[1]; 
		CLIMigration cli = new CLIMigration() ; 
		// Registered before anything runs, so events from the migration reach handleEvent.
		MigrationEventNotifier.getInstance().addListener(cli) ;
		if (args.length > 0)
		{
			File f = new File(args[0]);
			if(f.isDirectory() == false && f.exists()) 
			{
				// The base name without directory or extension names the log files and the status
				// entry. For example, "/in/proc.sql" and "/in/proc" give "proc" and the log
				// "logs/<PRODUCT_NAME>Out_proc.log".
				cli.sourceName = f.getName().replaceFirst("\\.[^.]*$" , "") ; 
				outLog = cli.openLogStream("logs"+File.separator+ ProductInfo.PRODUCT_NAME+"Out"+"_"+cli.sourceName+".log" ,  true) ;
				errLog = cli.openLogStream("logs"+File.separator+ ProductInfo.PRODUCT_NAME+"Err"+"_"+cli.sourceName+".log" ,  true) ;
			}
			else 
			{
				outLog = cli.openLogStream("logs"+File.separator+ ProductInfo.PRODUCT_NAME+"Out.log" , true ) ;
				errLog = cli.openLogStream("logs"+File.separator+ ProductInfo.PRODUCT_NAME+"Err.log" , true ) ;
			}
		}
		else
		{
			outLog = cli.openLogStream("logs"+File.separator+ ProductInfo.PRODUCT_NAME+"Out.log" , true ) ;
			errLog = cli.openLogStream("logs"+File.separator+ ProductInfo.PRODUCT_NAME+"Err.log" , true ) ;
		}
		// From here on, ordinary prints and every license error go to the log files, not the
		// console.
		System.setErr(errLog) ;
		System.setOut(outLog);
		System.out.println("Initializing Migration from CLI... ...");
		// The license is checked before the arguments, so even the usage message requires a valid
		// license.
		cli.checkLicense() ; 

		if (args.length < 1)
		{
			System.setOut(originalOut) ;
			System.out.println("No "+ProductInfo.SOURCE_DATABASE+" Files Selected");
			System.out.println("\nUSAGE : java com.adventnet.cli.CLIMigration source_file_path [destination_file_path] [Project_Name_for_MetaData_File]\n\n");
			System.exit(0) ;
		}
		else
		{
			// An empty second argument falls back to the working directory, as an absent one does.
			if (args.length > 1 && args[1]!=null && args[1].equalsIgnoreCase("") == false)
			{
				destinationDirectory = args[1];
			}
			else
			{
				destinationDirectory = System.getProperty("user.dir");
			}

			if(args.length > 2)
			{
				String name = args[2] ;
				if ( name != null && name.equalsIgnoreCase("") == false )
				{
					Migrator.projectName = name.trim() ; 
				}
			}

			if(Migrator.projectName == null )
			{
				System.out.println("Metadata file 'DatabaseMetaDataFile.conf' PRESENT UNDER [PRODUCT_HOME]/conf/internalConf/ "+
						   "is used for Migration") ;
			}
			try
			{
				// A failed metadata load is printed and the migration still goes ahead.
				Migrator.loadMetadata() ; 
			}catch(Exception e)
			{
				e.printStackTrace() ; 
			}
			File fileTester = new File(args[0]) ; 
			// A directory or a missing path marks failure without migrating, but the status is
			// still saved below.
			if(fileTester.isDirectory() == true )
			{
				cli.migrationFailed = true ;  
				System.err.println("DIRECTORY HAVE BEEN CHOSEN FOR MIGRATION. PLEASE SPECIFY AN ORACLE FILE TO MIGRATE") ;
			}
			else
			{
				if (fileTester.exists())
				{
					fileNames[0] = args[0] ;
					cli.runMigration(fileNames, destinationDirectory);
				}
				else
				{
					cli.migrationFailed = true ;
					System.err.println("FILE NOT FOUND : " + args[0]) ;
				}
			}
		}
		if(cli.migrationFailed)
		{
			System.out.println("ERROR IN MIGRATION. PLEASE VERIFY 'SwisSQLErr.log' ") ;
		}
		
		// Exits through checkLicense or the usage branch never reach this save.
		cli.saveMigrationStatus(cli.sourceName , cli.migrationFailed) ; 

		// The exit status is 0 whether or not the migration failed; the outcome is kept in the
		// status file and the logs.
		System.exit(0) ;
	}
	/**
	 * Rewrites the entire file from the table in "name := status" form, the format the static
	 * loader reads back. Hashtable order is unspecified, so line order can change between runs.
	 * Write errors are printed and ignored.
	 */
	private void saveMigrationStatus(String fileName , boolean failed ) 
	{
		String status = new String("MIGRATION SUCCESSFUL") ; 
		if(failed)
		{
			status = "ERROR IN MIGRATION" ;
		}
		migrationStatus.put(fileName.toLowerCase().trim() , status.trim()) ;
		try 
		{
			File msFile = new File("./MigrationStatus.txt") ;
			FileOutputStream fos = new FileOutputStream(msFile) ;
			OutputStreamWriter osw = new OutputStreamWriter(fos) ; 
			PrintWriter pw = new PrintWriter(osw) ;
			Iterator it = migrationStatus.keySet().iterator() ;
			while( it.hasNext() )
			{
				String fname = (String ) it.next() ;
				String msg = (String) migrationStatus.get(fname) ;
				pw.println(fname.toLowerCase().trim() + " := " + msg.trim()) ; 
			}
			pw.close() ; 
			osw.close(); 
			fos.close(); 
		}
		catch(Exception e) 
		{
			e.printStackTrace() ; 
		}
	}

	/**
	 * Returns null if opening fails. fileName must end in a four-character extension such as
	 * ".log", which is cut off to build numbered names.
	 */
	private PrintStream openLogStream(String fileName , boolean newFlag)
	{
        	File f = new File(fileName);
		PrintStream out = null ; 
        	try
		{
			// the logs folder is made when it is missing, so the streams can be opened
			f.getAbsoluteFile().getParentFile().mkdirs();
			if(f.exists())
			{
				// Finds the first unused number; with XOut.log and XOut1.log present, sufNum ends
				// at 2.
				int sufNum = 1 ;
				while(true)
				{
					File ftemp = new File(fileName.substring(0,fileName.length()-4)+sufNum+".log");
					if(ftemp.exists())
					{
						sufNum++;	
					}
					else
					{
						break ;
					}
				}
				// Renaming from the highest number down keeps each file from landing on one not
				// yet moved: with sufNum 2, XOut1 becomes XOut2, then XOut becomes XOut1. Numbers
				// above 9 are deleted, so XOut9 becomes XOut10 and nothing goes past 10.
				for(int i = sufNum -1 ; i>=0 ; i--)
				{
					File ftemp1 = null ;
					if(i==0)
					{
						ftemp1 = new File(fileName);
					}
					else
					{
						ftemp1 = new File(fileName.substring(0,fileName.length()-4)+i+".log");
					}
					if(i > 9)
					{
						ftemp1.delete() ;//delete anything after9
					}
					else
					{
						String newname = fileName.substring(0,fileName.length()-4)+(i+1)+".log" ;
                                	        ftemp1.renameTo(new File(newname));
					}
				}
				// The shift has freed the original name, so the stream below starts a new file.
				f = new File(fileName);
			}
			// The header records product, start time, system, Java runtime and user, so each run's
			// log can be told apart.
			if(newFlag)
			{
				FileOutputStream fos = new FileOutputStream(f);
			 	out = new PrintStream( fos  ) ;
			 	out.println("");
			 	out.println("-------------------------------------------------------------------------");
			 	out.println(ProductInfo.PRODUCT_NAME+ProductInfo.PRODUCT_EDITION+ProductInfo.PRODUCT_VERSION) ;
			 	out.println("-------------------------------------------------------------------------");
				out.println("Started Date = " + new java.util.Date(System.currentTimeMillis()).toString());
				out.println("Operating System = "+System.getProperty("os.name")+" Version "+System.getProperty("os.version"));
				out.println("Operating System Architecture = "+System.getProperty("os.arch"));
				out.println("Java Runtime = "+System.getProperty("java.runtime.name")+" Version "+System.getProperty("java.runtime.version"));
				out.println("Java Boot Path = "+System.getProperty("sun.boot.library.path"));
				out.println("User Name = "+System.getProperty("user.name"));
			 	out.println("-------------------------------------------------------------------------");
			 	out.println("");
			}
			if(out == null)
			{
				out = new PrintStream( new FileOutputStream(f) ) ;
			}	
        	}
		catch(Exception e) 
		{
			e.printStackTrace(); 
		}
        	return out ;
	}

	/**
	 * Unlimited licenses skip the line count. Otherwise the whole input must fit the limit: with a
	 * limit of 1000, a 1200-line file is not migrated at all. Exceptions are printed and
	 * swallowed, so a failed run is only flagged through handleEvent.
	 */
	private void runMigration(String[] filesToMigrate, String destDirectory)
	{
		try
		{
			Migrator d = new Migrator(0) ; 
      			LineCounter ps = Migrator.getLineCounter();
			LicenseInfo li = Migrator.getLicenseInfo() ;
			ps.setLicenseType(li.getLicenseType());
			ps.setLicenseKey(li.getLicenseKey());
			final int lineLimit = ps.getLineLimit();
			int lineCount = 0 ;
			// Lines are counted for every license but compared with the limit only when the
			// license is not unlimited.
			lineCount = ps.countLines(filesToMigrate,false);
			if(li.isUnlimited())
			{
				d.migrate(filesToMigrate , destDirectory, "");
				Migrator.getLineCounter();
			}
			else 
			{
				if( lineCount <= lineLimit )
				{
					d.migrate(filesToMigrate , destDirectory, "");
					// A converted count still under the limit prints the output directory;
					// reaching the limit prints that no lines are left.
					if( Migrator.getLineCounter().getConvertedLineCount() < lineLimit )
	                                {
						System.out.println("\r\nGenerated "+ProductInfo.TARGET_DATABASE+" files are in directory: \n\" "+destDirectory+" \"   - directory\n\r\n");
					}
					else 
					{
						System.out.println("Number Of Lines Left For Conversion : " + 0 +"  ");
					}
				}
				else 
				{
					System.out.println("FILE NOT MIGRATED :: \nCURRENT COUNT IS : "+lineCount+"\nMAX LINE AVAILABLE FOR MIGRATION IS "+lineLimit);
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(e) ;
			e.printStackTrace() ;
			return ; 
		}
	}
	/**
	 * Switches System.out to the console for the status line and back to the log afterwards.
	 * NOT_PARSED or ERROR sets migrationFailed, which later records "ERROR IN MIGRATION" and
	 * suppresses the success message.
	 */
	public void handleEvent(MigrationEvent evt)
	{
		String status = evt.getStatus();
		System.setOut(originalOut) ; 
		if(status.equals(MigrationConstants.MIGRATION_STARTED))
			System.out.println("Migration in progress ... ");
		if(status.equals(MigrationConstants.END_OF_MIGRATION) && migrationFailed == false )
			System.out.println("Migration Completed Successfully.");
		// Either status prints the failure notice each time it arrives. Once set, migrationFailed
		// stays true for the rest of the run.
		if(status.equals(MigrationConstants.NOT_PARSED_STATUS) ||status.equals(MigrationConstants.ERROR_STATUS) )
		{
			System.out.println("Migration Failed. Verify [Product_Home]/logs/SwisSQLErr.log for more details"); 
			migrationFailed = true ; 
		}
		
		System.setOut(outLog) ; 
	}
	/**
	 * Each failed check prints a message, often with a code, to System.err, which main has already
	 * pointed at the error log, and exits with status 0. The checks run in this order: file
	 * present, key applied, version valid, then expiry when details exist, and finally overall
	 * validity.
	 */
	private void checkLicense()
	{
		license = new LicenseChecker() ;
		if(license.isLicenseFilePresent() == false )
		{
			System.err.println("LICENSE KEY NOT APPLIED. KINDLY START SWISSQL ORACLE TO DB2 USING GUI TO REGISTER");
			System.exit(0);
		}
		else
		{
			if(license.isLicenseKeyApplied() == false )
			{
				System.err.println("Error : LICENSE KEY NOT APPLIED. KINDLY START SWISSQL ORACLE TO DB2 USING GUI TO REGISTER");
				System.exit(0);
			}
			if(license.isVersionValid() == false)
			{
				System.err.println("VERSION INFORMATION FOUND INCORRECT");
				System.err.println("LCN0002");
				System.exit(0);
			}
			String status = license.getExpiryStatus() ;
			LicenseInfo li = Migrator.getLicenseInfo();
			if(license.hasLicenseDetails())
			{
				// Registered copies get the licensee appended, or become a single space when none
				// is recorded. Unregistered copies keep the evaluation notice unless the
				// evaluation has expired, which exits.
				String producttyp = LicenseChecker.isRegistered() ? "This copy is Licensed to ":
					"Evaluation Copy. Not For Commercial Use." ;
				if(LicenseChecker.isRegistered())
				{
					if(li.getLicensee()!=null)
					{
						producttyp += li.getLicensee();
					}
					else
					{
						producttyp = " ";
					}
				}
				else if(LicenseChecker.isEvaluationExpired())
				{
					System.err.println("EVALUATION COPY OF THE PRODUCT EXPIRED.");
					System.err.println("LCN0003");
					System.exit(0);
				}
				// Non-permanent licenses print the expiry date, then exit on the status "Product
				// Expired" or "Date Invalid", compared ignoring case.
				if(li.isPermanent() == false)
				{
					System.out.println(producttyp+" Will Expire On " + LicenseChecker.expiryDate);
					if(status.equalsIgnoreCase("Product Expired"))
					{
						System.err.println("PRODUCT EXPIRED.");
						System.err.println("LCN0003");
						System.exit(0);
					}
					if(status.equalsIgnoreCase("Date Invalid"))
					{
						System.err.println("Invalid date settings found");
						System.err.println("LCN0008");
						System.exit(0);
					}
				}
				else
				{
					System.out.println(producttyp);
				}
			}
			// Checked even when no license details exist, as the last check before migration.
			if(LicenseChecker.isLicenseValid() == false)
			{
				System.err.println("LCN0004");
				System.err.println("The license information is incorrect. ");
				System.exit(0);
			}
		}
	}
}
