/*
 * Runs one merge step from the command line, taking a mode and a root directory. It reads
 * connection settings from connection.properties under the root into static fields, prefixes the
 * working folders and log names with the root, and loads the jTDS driver. It then passes the
 * paths, and for download and upload the JDBC URLs, to a TextMergeProcessor that logs through a
 * TextMergeLogger. Exit codes are 1 for bad arguments or mode, 3 when the driver can't load, and 2
 * when the chosen step fails.
 */
package com.selmero.numerge;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class TextMerge {

	/**
	 * Printed, followed by exit code 1, both when fewer than two arguments are given and when the
	 * mode matches none of the three branches in main.
	 */
	static String g_sUsage = "\nv_sUsage: java TextMerge mode root_dir\n" +
		" mode: download,automatic,manual,upload\n";

	/**
	 * Relative names ending in the platform's separator; main joins each to the root by plain
	 * concatenation, so the root must end in a separator, e.g. /merge/ gives /merge/custom_old/.
	 */
	static String g_sCstOldDir      = "custom_old" + File.separator;
	static String g_sStdOldDir      = "standard_old" + File.separator;
	static String g_sStdNew         = "standard_new" + File.separator;
	static String g_sCstNew         = "custom_new" + File.separator;
	static String g_sConflictDir    = "conflict" + File.separator;
	static String g_sCstNewCopy     = "custom_new_copy" + File.separator;
	static String g_sResetToMaster  = "reset_to_master" + File.separator;
	static String g_sResetToMasterClient  = "reset_to_master_client" + File.separator;
	static String g_sLogDownload    = "download.log";
	static String g_sLogUpload   = "upload.log";
	static String g_sLogManual      = "manual.log";
	static String g_sLogAutomatic   = "automatic.log";
	/**
	 * Null until initProperties sets them, and a key absent from the file also leaves null, which
	 * getDBConnUrl then joins into the URL as the text "null".
	 */
	static String g_sClientDBServer;
	static String g_sClientDBPort;
	static String g_sClientDBName;
	static String g_sClientUserName;
	static String g_sClientPassword;
	static String g_sOldStandardDBServer;
	static String g_sOldStandardDBPort;
	static String g_sOldStandardDBName;
	static String g_sOldStandardUserName;
	static String g_sOldStandardPassword;
	static String g_sNewStandardDBServer;
	static String g_sNewStandardDBPort;
	static String g_sNewStandardDBName;
	static String g_sNewStandardUserName;
	static String g_sNewStandardPassword;
	static String g_sBeyondCompareLoc;

	/**
	 * Returns "custom_new/" relative to nothing until main has prefixed it, and the root-prefixed
	 * path after that.
	 */
	static String getCstNew()
	{
		return g_sCstNew;
	}//End of method

	public static void main(String[] args)
	{
		// Only the first two arguments are read, so any extra ones are ignored.
		if(args.length<2){
			System.out.println("Invalid program arguments.\n" + g_sUsage);
			System.exit(1);
		}

		String v_sMode    = args[0];
		String v_sRoot    = args[1];
		System.out.println("v_sMode : " + v_sMode );
		// The root is used exactly as given, so a root of /merge without a trailing separator
		// reads /mergeconnection.properties and writes /mergecustom_old/.
		System.out.println("v_sRoot : " + v_sRoot);
		
		// parse the connection properties file
		initProperties(v_sRoot + "connection.properties");

		// prefix the file path
		g_sCstOldDir      = v_sRoot + g_sCstOldDir;
		g_sStdOldDir      = v_sRoot + g_sStdOldDir;
		g_sStdNew         = v_sRoot + g_sStdNew;
		g_sCstNew         = v_sRoot + g_sCstNew;
		g_sConflictDir    = v_sRoot + g_sConflictDir;
		g_sCstNewCopy     = v_sRoot + g_sCstNewCopy;
		g_sResetToMaster  = v_sRoot + g_sResetToMaster;
		g_sResetToMasterClient   = v_sRoot + g_sResetToMasterClient;
		g_sLogDownload    = v_sRoot + g_sLogDownload;
		g_sLogUpload   = v_sRoot + g_sLogUpload;
		g_sLogManual      = v_sRoot + g_sLogManual;
		g_sLogAutomatic   = v_sRoot + g_sLogAutomatic;

		// The jTDS driver is loaded by name so that jdbc:jtds: URLs built by getDBConnUrl can be
		// resolved. Any failure here ends with code 3 before a log file is opened. initProperties'
		// result is not consulted, so an unreadable properties file still reaches this point with
		// null connection fields.
		try{
			Class.forName  ("net.sourceforge.jtds.jdbc.Driver");
		}catch(Exception e){
			System.out.println("Unable to initialize ODBC-JDBC driver.\n");
			System.exit(3);
		}

		// The mode match ignores case, so "Automatic" or "AUTOMATIC" also selects this branch,
		// which needs only the directories and no database URL.
		if(v_sMode.equalsIgnoreCase("automatic")){
			TextMergeLogger logger = new TextMergeLogger(g_sLogAutomatic);
			TextMergeProcessor processor = new TextMergeProcessor(logger);
			logger.logComment("Automatic...");
			boolean b = processor.mergeAutomatic(
				g_sCstOldDir, g_sStdOldDir, g_sStdNew,
				g_sCstNew   , g_sConflictDir, g_sResetToMaster);
			if (b) {
				logger.logComment("Automatic: Ok.");
			}
			else{
				logger.logComment("Automatic: Fail.");
				System.exit(2);
			}
		}else if(v_sMode.equalsIgnoreCase("download")){
			// Each mode has its own log file under the root, opened in append mode, so repeated
			// runs add to the same file.
			TextMergeLogger logger = new TextMergeLogger(g_sLogDownload);
			TextMergeProcessor processor = new TextMergeProcessor(logger);

			// get client DB connection URL String
			String v_sClientDBConnUrl =
				getDBConnUrl(g_sClientDBServer,
					g_sClientDBPort,
					g_sClientDBName,
					g_sClientUserName,
					g_sClientPassword);

			// get old standard DB connection URL String
			String v_sOldStandardDBConnUrl =
				getDBConnUrl(g_sOldStandardDBServer,
					g_sOldStandardDBPort,
					g_sOldStandardDBName,
					g_sOldStandardUserName,
					g_sOldStandardPassword);

			// get new standard DB connection URL String
			String v_sNewStandardDBConnUrl =
				getDBConnUrl(g_sNewStandardDBServer,
					g_sNewStandardDBPort,
					g_sNewStandardDBName,
					g_sNewStandardUserName,
					g_sNewStandardPassword);

			// Download is given the root itself as its last argument, along with the three target
			// directories.
			logger.logComment("Download...");
			boolean b =
				processor.download(v_sClientDBConnUrl,
					v_sOldStandardDBConnUrl,
					v_sNewStandardDBConnUrl,
					g_sCstOldDir ,
					g_sStdOldDir ,
					g_sStdNew    ,
					v_sRoot);
			if(b){
				logger.logComment("Download: Ok.");
			}else{
				logger.logComment("Download: Fail.");
				System.exit(2);
			}
		}else if(v_sMode.equalsIgnoreCase("upload")){
			// Upload builds all three URLs from the same client settings, so the three strings are
			// equal, and each fills a separate argument position of upload.
			TextMergeLogger logger = new TextMergeLogger(g_sLogUpload);
			TextMergeProcessor processor = new TextMergeProcessor(logger);

			// get client DB connection URL String
			String v_sClientDBConnUrl =
				getDBConnUrl(g_sClientDBServer,
					g_sClientDBPort,
					g_sClientDBName,
					g_sClientUserName,
					g_sClientPassword);

			// get client DB connection URL String
			String v_sClientDBConnUrl2 =
				getDBConnUrl(g_sClientDBServer,
					g_sClientDBPort,
					g_sClientDBName,
					g_sClientUserName,
					g_sClientPassword);
			
			// get client DB connection URL String
			String v_sClientDBConnUrl3 =
				getDBConnUrl(g_sClientDBServer,
					g_sClientDBPort,
					g_sClientDBName,
					g_sClientUserName,
					g_sClientPassword);
			
			logger.logComment("Upload...");
			try{
				// An exception from upload is logged, and main exits with 2 as for a failed upload.
				boolean b =
					processor.upload(g_sStdNew           ,
						v_sClientDBConnUrl,
						g_sCstNew            , g_sCstNewCopy,
						g_sResetToMaster,
						v_sClientDBConnUrl2,
						g_sResetToMasterClient,
						v_sClientDBConnUrl3);
				if(b){
					logger.logComment("Upload: Ok.");
				}else{
					logger.logComment("Upload: Fail.");
					System.exit(2);
				}
			}catch(Exception ex){
				logger.logError("Error in upload process. Please compare uploaded files."+ex);
				ex.printStackTrace();
				System.exit(2);
			}
			
		}else{
			// This exit comes only after the properties file has been read and the driver loaded.
			System.out.println("Invalid program v_sMode.\n" + g_sUsage);
			System.exit(1);
		}
	}

	/**
	 * Returns true only when the path is non-empty and the file loads. Any exception is printed
	 * and gives false. closeQuietly in finally also covers a failure partway through, and it
	 * ignores a null stream.
	 */
	private static boolean initProperties(String propertyFile)
	{
		boolean v_bRes = false;

    	FileInputStream fis = null;
    	try {
    		if (propertyFile != null && !propertyFile.isEmpty()) {
    			fis = new FileInputStream(propertyFile);
    			Properties prop = new Properties();
    			prop.load(fis);
    			g_sClientDBServer = prop.getProperty("ClientDBServer");
    			g_sClientDBPort = prop.getProperty("ClientDBPort");
    			g_sClientDBName = prop.getProperty("ClientDBName");
    			g_sClientUserName = prop.getProperty("ClientUserName");
    			g_sClientPassword = prop.getProperty("ClientPassword");
    			g_sOldStandardDBServer = prop.getProperty("OldStandardDBServer");
    			g_sOldStandardDBPort = prop.getProperty("OldStandardDBPort");
    			g_sOldStandardDBName = prop.getProperty("OldStandardDBName");
    			g_sOldStandardUserName = prop.getProperty("OldStandardUserName");
    			g_sOldStandardPassword = prop.getProperty("OldStandardPassword");
    			g_sNewStandardDBServer = prop.getProperty("NewStandardDBServer");
    			g_sNewStandardDBPort = prop.getProperty("NewStandardDBPort");
    			g_sNewStandardDBName = prop.getProperty("NewStandardDBName");
    			g_sNewStandardUserName = prop.getProperty("NewStandardUserName");
    			g_sNewStandardPassword = prop.getProperty("NewStandardPassword");
    			g_sBeyondCompareLoc = prop.getProperty("BeyondCompareLocation");
    			fis.close();
    			v_bRes = true;
    		} 
    		else {
    			System.err.println("Please pass in a correct property file as a command line parameter");
    		}
    	}catch (Exception ex) {
    		ex.printStackTrace();
    	}finally {
    		IOUtils.closeQuietly(fis);
    	}
		
		return v_bRes;
	}//End of method

	private static String getDBConnUrl(
		String db_server,
		String db_port,
		String db_name,
		String login_user,
		String login_pwd)
	{
		return "jdbc:jtds:" +
				"sqlserver://" + db_server + ":" + db_port + "/" + db_name +
				";TDS=8.0" +
				";appName=SelmeRo_Merge" +
				";user=" + getPrefix(db_name) + "_" + login_user + ";password=" + login_pwd;
	}//End of method

	/**
	 * Drops the first two characters, e.g. "XYsales" gives "sales". A name shorter than two
	 * characters throws StringIndexOutOfBoundsException, and null throws NullPointerException.
	 */
	private static String getPrefix(String s){
		return s.substring(2);
	}//End of method



}//End of class
