package com.selmero.generator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class GenerateReport
{

    static String            Client_Name = null;
    static String           Current_Version   = null;
    static String             Target_Version = null;
    static String             Performed_By   = null;
    static String              Merge_Folder_Location = null;
    static String           Csv_File_Location        = null;
    static String              Desc_RTM = null;
    static String            Desc_SMALL   = null;
    static String           Desc_LARGE          = null;
    static String           Desc_CUSTOM  = null;
    
 // Client Database
    public static String g_sClientDBServer        = null;
    public static String g_sClientDBPort          = null;
    public static String g_sClientDBName          = null;
    public static String g_sClientUserName        = null;
    public static String g_sClientPassword        = null;
 
    // Old Standard Database
    public static String g_sOldStandardDBServer   = null;
    public static String g_sOldStandardDBPort     = null;
    public static String g_sOldStandardDBName     = null;
    public static String g_sOldStandardUserName   = null;
    public static String g_sOldStandardPassword   = null;
 
    // New Standard Database
    public static String g_sNewStandardDBServer   = null;
    public static String g_sNewStandardDBPort     = null;
    public static String g_sNewStandardDBName     = null;
    public static String g_sNewStandardUserName   = null;
    public static String g_sNewStandardPassword   = null;

    // Beyond Compare
    public static String g_sBeyondCompareLoc      = null;
    
    // folder
    public static String g_sCstOldDir             = "custom_old" + File.separator;
    public static String g_sStdOldDir             = "standard_old" + File.separator;
    
    public void executeMain(String configFileLocation)
    {
        String currentDate = new SimpleDateFormat("MMddyyyy").format(new Date());
        // configFileLocation is concatenated directly, so it must end with a path separator. The
        // boolean result is ignored, so a failed load leaves every setting null and later steps
        // use null values.
        initProperties(configFileLocation+"config.properties");
        // The report file is "<CsvFileLocation>/<ClientName>_MergeMatrix_MMddyyyy.csv". A second
        // run on the same day overwrites it.
        String      filePath      = Csv_File_Location + File.separator + Client_Name + "_MergeMatrix_" + currentDate + ".csv";
        String clientAction       = null;
        // Get the file list from the custom_old merge folder.
        List <String> fileNameList = getFileNameList(Merge_Folder_Location+g_sCstOldDir);
        List<CSVBean> csvBeanList = new ArrayList<CSVBean>();
        String objType = null;
        String obj = null;

        Connection dbConn = null;
        try {
            
            // The jTDS driver class must be loaded before DriverManager can resolve the jdbc:jtds
            // URL. Failure exits with status 3.
            Class.forName ("net.sourceforge.jtds.jdbc.Driver");
        } catch (Exception e) {
            System.out.println ("Unable to initialize ODBC-JDBC driver.\n");
            System.exit( 3 );
        }
        
        String clientConnUrl =
                getDBConnUrl( g_sClientDBServer, g_sClientDBPort, g_sClientDBName, 
                        g_sClientUserName, g_sClientPassword);
        
        // Set up DB Connection
        try {
            // On failure dbConn stays null and the loop still runs with it.
            dbConn = DriverManager.getConnection( clientConnUrl );
        } catch (SQLException e) {
            System.out.println( "Unable to connect to DB" );
            e.printStackTrace();
        }

        // Iterate through the file list for appropriate report generation
        for(String fileName:fileNameList){
            String modulesName = "";
            String menuNavigation = "";
            String[] objectTypeAndObject = parseObjectTypeAndObject(fileName);
            objType = objectTypeAndObject[0];
            obj = objectTypeAndObject[1];
            if((null != objType) && !objType.isEmpty() && !objType.equalsIgnoreCase("null")){
                if((null != obj) && !obj.isEmpty() && !obj.equalsIgnoreCase("null")){
                    // Only Form and Table objects are looked up in the client menu tables. Agent,
                    // Workflow and Script get the fixed "System" value, and every other type keeps
                    // empty module and navigation.
                    if(objType.equalsIgnoreCase("form") || objType.equalsIgnoreCase("table")){
                        String[] moduleNameAndNavigation = getModuleNameAndMenuNavigation(dbConn,objType, obj);
                        modulesName = moduleNameAndNavigation[0];
                        menuNavigation = moduleNameAndNavigation[1];
                    }else if(objType.equalsIgnoreCase("Agent") || objType.equalsIgnoreCase("Workflow") || objType.equalsIgnoreCase("Script")){
                        modulesName = "System";
                        menuNavigation = "System";                        
                    }
                    
                    // Prepare the action, build the CSVBean and add it to the list.
                    csvBeanList.add(prepareCSVBean(prepareAction(objType,obj),clientAction,modulesName,menuNavigation,obj,objType));
                }
            }
        }

        //disposing the connection with db
        try {
            if (dbConn != null) {
                dbConn.close();
            }
        } catch (SQLException e) {
            System.out.println("Loss in DB Connection. \nPlease Generate Report Once Again.");
            e.printStackTrace();
        }

        //create csv and write all data.
        try {
            writeToCsv(filePath,csvBeanList);
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure exits with status 2.
            System.exit(2);
        }        
    }
	
	/**
	 * Writes Report data to CSV files
	 * 
	 * @param filePath
	 *            - path of the file to which the merge report is written
	 * @param csvBeanList
	 *            - list of CSVBean objects corresponding to the merge folder files
	 */
	public void writeToCsv(String filePath, List<CSVBean> csvBeanList)throws IOException{
		String ACTION           = "Action";
		String CLIENT_ACTION    = "Client Action";
        String MODULES          = "Modules";
        String MENU_NAVIGATION  = "Menu Navigation";
		String OBJECT           = "Object";
        String OBJECT_TYPE      = "Object Type";
		String client           = "Client: " + Client_Name;
		String currentVrsn      = "Current Version: " + Current_Version;
		String targetVrsn       = "Target Version: " + Target_Version;
		String performedBy      = "Performed By: " + Performed_By;
		
		//creating file write objects
		FileWriter fileWriter = new FileWriter(filePath);
	    PrintWriter printWriter = new PrintWriter(fileWriter);
		
	 // Printing the header information from property.
        printWriter.print("");
        printWriter.print(",");
        printWriter.print(client);
        printWriter.print(",");
        printWriter.print("");
        printWriter.print(",");
        printWriter.print("");
        printWriter.print(",");
        printWriter.print("RTM");
        printWriter.print(",");
        printWriter.print(Desc_RTM);
        printWriter.println(",");
        
        printWriter.print("");
        printWriter.print(",");
        printWriter.print(currentVrsn);
        printWriter.print(",");
        printWriter.print(targetVrsn);
        printWriter.print(",");
        printWriter.print("");
        printWriter.print(",");
        printWriter.print("Small");
        printWriter.print(",");
        printWriter.print(Desc_SMALL);
        printWriter.println(",");
        
        printWriter.print("");
        printWriter.print(",");
        printWriter.print(performedBy);
        printWriter.print(",");
        printWriter.print("");
        printWriter.print(",");
        printWriter.print("");
        printWriter.print(",");
        printWriter.print("Large");
        printWriter.print(",");
        printWriter.print(Desc_LARGE);
        printWriter.println(",");
        
        printWriter.print("");
        printWriter.print(",");
        printWriter.print("");
        printWriter.print(",");
        printWriter.print("");
        printWriter.print(",");
        printWriter.print("");
        printWriter.print(",");
        printWriter.print("Custom");
        printWriter.print(",");
        printWriter.print(Desc_CUSTOM);
        printWriter.println(",");
        
        // A blank row separates the banner from the column header.
        printWriter.println();
        
        // Printing the header.
        printWriter.print(OBJECT_TYPE);
        printWriter.print(",");
        printWriter.print(OBJECT);
        printWriter.print(",");
        printWriter.print(ACTION);
        printWriter.print(",");
        printWriter.print(CLIENT_ACTION);
        printWriter.print(",");
        printWriter.print(MODULES);
        printWriter.print(",");
        printWriter.println(MENU_NAVIGATION);
        
        //looping the list to print the report content
        for(CSVBean csvBean: csvBeanList){
            // Beans without an object type are left out here. Otherwise generateCSVRecord would
            // return null and println would write the text "null".
            if((null != csvBean.getObjectType() && !csvBean.getObjectType().isEmpty())&& !csvBean.getObjectType().equalsIgnoreCase("null")){
                printWriter.println(generateCSVRecord(csvBean));
            }
        }
        
        // The PrintWriter is flushed and closed before the FileWriter it wraps.
        printWriter.flush();
        printWriter.close();
        fileWriter.close();
        
	}
	
	/**
	 * Gets all the names of files(objects) from merge folder(custom_old)
	 * 
	 * @param mergeFolderLocation
	 *            - location of the folder from which filenames are extracted
	 * @return List of file names
	 */
	private List<String> getFileNameList(String mergeFolderLocation){
	    List<String> fileName = new ArrayList<String>();
	    File curFileOrDir = new File(mergeFolderLocation);
	    // listFiles returns null when the path is not a readable directory, and the loop then
	    // throws NullPointerException. Subdirectories are left out, and the order of names is not
	    // guaranteed.
	    for (File file : curFileOrDir.listFiles()) {
            if (file.isFile()) {
                fileName.add(file.getName());
            }
        }	    
	    return fileName;
	}
	
	/**
	 * parse object type and object name
	 * 
	 * @param fileName
	 *            - filename to parse
	 * @return String[]
	 */
	private String[] parseObjectTypeAndObject(String fileName) {
		String[] retArray = new String[2];
        String[] objTypeArr = fileName.split("[_.]+");
        if(!objTypeArr[0].equals(null) && !objTypeArr[0].isEmpty()){
            if(objTypeArr[0].equalsIgnoreCase("null")){
            }
        }
        // Form_Control, Menu, Property and Table_Field files leave both elements null, so
        // executeMain skips them. objTypeArr[1] is read only after the first token matches.
        if (objTypeArr[0].equalsIgnoreCase("Form") && objTypeArr[1].equalsIgnoreCase("Control"))
        {
        } else if(objTypeArr[0].equalsIgnoreCase("Menu")){
        } else if(objTypeArr[0].equalsIgnoreCase("Property")){
        } else if(objTypeArr[0].equalsIgnoreCase("Table") && objTypeArr[1].equalsIgnoreCase("Field")){
        } else {
            retArray[0] = objTypeArr[0];
            // The object is everything between the first separator and the last '.'. For
            // "Form_Customer_Edit.txt" the result is ["Form", "Customer_Edit"]. The type therefore
            // never contains '_' or '.'. A name with no '.' makes lastIndexOf return -1, and
            // substring then throws.
            retArray[1] = fileName.substring((objTypeArr[0].length() + 1), fileName.lastIndexOf("."));
        }
		return retArray;
	}
	
	/**
	 * creates a CSVBean
	 * 
	 * @param action
	 * @param clientAction
	 * @param modules
	 * @param menuNavigation
	 * @param object
	 * @param objectType
	 * @return CSVBean
	 */
	private CSVBean prepareCSVBean(String action, String clientAction,
			String modules, String menuNavigation, String object, String objectType) {
		CSVBean csvBean = new CSVBean();
		csvBean.setAction(action);
		csvBean.setClientAction(clientAction);
		csvBean.setModules(modules);
		csvBean.setMenuNavigation(menuNavigation);
		csvBean.setObject(object);
		csvBean.setObjectType(objectType);
		return csvBean;
	}
	
	/**
     * return a record string from csv bean
     * 
     * @param csvBean
     * @return the CSV record, or null if the bean has no object type
     */
    private String generateCSVRecord(CSVBean csvBean) {
        String record = null;
        // Null, empty and the literal "null" are all written as an empty column. The bean itself
        // is modified.
        if((null == csvBean.getAction()) || (csvBean.getAction().isEmpty()) || (csvBean.getAction().equalsIgnoreCase("null"))){
            csvBean.setAction("");
        }
        if((null == csvBean.getClientAction()) || (csvBean.getClientAction().isEmpty()) || (csvBean.getClientAction().equalsIgnoreCase("null"))){
            csvBean.setClientAction("");
        }
        if((null == csvBean.getModules()) || (csvBean.getModules().isEmpty()) || (csvBean.getModules().equalsIgnoreCase("null"))){
            csvBean.setModules("");
        }
        if((null == csvBean.getMenuNavigation()) || (csvBean.getMenuNavigation().isEmpty()) || (csvBean.getMenuNavigation().equalsIgnoreCase("null"))){
            csvBean.setMenuNavigation("");
        }
        if((null == csvBean.getObject()) || (csvBean.getObject().isEmpty()) || (csvBean.getObject().equalsIgnoreCase("null"))){
            csvBean.setObject("");
        }
        
        // A record is built only when the object type is present. Otherwise the result is null.
        if((null == csvBean.getObjectType()) || (csvBean.getObjectType().isEmpty()) || (csvBean.getObjectType().equalsIgnoreCase("null"))){
            csvBean.setObjectType("");
        }else{
            record = csvBean.getObjectType() + "," + csvBean.getObject() + "," + csvBean.getAction() + "," + csvBean.getClientAction() + ","  + csvBean.getModules() + ","  + csvBean.getMenuNavigation();
        }
            return record;
    }
    
    /**
     * gets a pair of module name and menu navigation for the given object and
     * object type; calls executeQuery on the query string formed
     * 
     * @param conn
     * @param objectType
     * @param object
     * @return String[]
     */
    private String[] getModuleNameAndMenuNavigation(Connection conn, String objectType, String object) {
        String[] moduleNameAndMenuNavigation = new String [2];
        String queryString = getQueryString(objectType, object);
        System.out.println("Query executed menu navigation : " + queryString);
        String parseClientNavigation = executeQuery(conn,queryString);
        // When no navigation is found, both elements stay null and the Modules and Menu Navigation
        // columns come out blank.
        if(null != parseClientNavigation && !parseClientNavigation.isEmpty()){
             moduleNameAndMenuNavigation = parseModuleNameAndMenuNavigation(parseClientNavigation);
        }
        return moduleNameAndMenuNavigation;
    }

	/**
	 * builds a query to extract module name and menu navigation to execute
	 * 
	 * @param objectType
	 * @param object
	 * @return String
	 */
	private String getQueryString(String objectType, String object){
		return getQueryStringForMenuNavigation(objectType, object);
	}
	
	/**
	 * Takes DB details from property, forms DB URL and calls
	 * private String[] getModuleNameAndMenuNavigation()
	 * 
	 * @param objectType - object type
	 * @param object - object
	 * @return String[]
	 */
	private String[] getModuleNameAndMenuNavigation(String objectType, String object){
	    String[] moduleNameAndMenuNavigation = null;

        String strDbUrl =
                getDBConnUrl( g_sClientDBServer, g_sClientDBPort, g_sClientDBName, 
                        g_sClientUserName, g_sClientPassword);
        
        Connection dbConn = null;
        
        try
        {
            dbConn = DriverManager.getConnection( strDbUrl );
            
            moduleNameAndMenuNavigation = getModuleNameAndMenuNavigation(dbConn, objectType, object);

            dbConn.close();   
        }
        catch( SQLException e )
        {
            System.out.println( "Unable to connect to DB" );
            e.printStackTrace();
        }
        
        return moduleNameAndMenuNavigation;
	}
	
	/**
	 * parses client navigation String input and returns MODULE NAME and MENU NAVIGATION
	 * 
	 * @param clientNavigation
	 * @return String[]
	 */
	private String[] parseModuleNameAndMenuNavigation(String clientNavigation){
        String[] navPath = new String[2];
        // The character class splits on any run of '_', '.' or '>', so "Top>>Sales>>Orders" gives
        // Top, Sales and Orders. Leading "top" tokens and the "null" placeholders from the query's
        // IsNull are skipped. The first remaining token becomes the module name.
        String [] navPathArray = clientNavigation.split("[_.>>]+");
        int substringInt = 0;
        // logic to find the MODULE NAME and MENU NAVIGATION.
        for(String navigationString: navPathArray){
            if(!navigationString.equalsIgnoreCase("null")){
                if(!navigationString.equalsIgnoreCase("top")){
                    navPath[0] = navigationString;
                    navPath[1] = clientNavigation.substring(substringInt);
                    break;
                }
            }
            // The offset assumes every token is followed by exactly two separator characters
            // (">>"). For "Top>>Sales>>Orders", "Top" advances it by 3 + 2 = 5, and substring(5)
            // is "Sales>>Orders".
            substringInt = substringInt + navigationString.length() + 2;
        }
	    return navPath;
	}
	
	/**
     * Reads the configuration file and initializes the class variables.
     * 
     * @return true if successful
     */
    private static boolean initProperties( String fileName )
    {
        boolean bSuccess = false;
        Properties fileProperties = null;
        FileInputStream fisProperties = null;
        
        try
        {
            // A null or empty name returns false before any file is opened.
            if( fileName == null || fileName.isEmpty())
            {
                System.err.println("Please pass in a correct property file location as a command line parameter");

                return bSuccess;
            }

            // Keys that are missing from the file leave the matching field null.
            fisProperties = new FileInputStream(fileName);

            fileProperties = new Properties();
            fileProperties.load(fisProperties);
            
            //Header information
            Client_Name = fileProperties.getProperty("ClientName");
            Current_Version    = fileProperties.getProperty("CurrentVersion");
            Target_Version    = fileProperties.getProperty("TargetVersion");
            Performed_By    = fileProperties.getProperty("PerformedBy");
            Merge_Folder_Location    = fileProperties.getProperty("MergeFolderLocation");
            Csv_File_Location    = fileProperties.getProperty("CsvFileLocation");
            Desc_RTM    = fileProperties.getProperty("RTM");
            Desc_SMALL    = fileProperties.getProperty("Small");
            Desc_LARGE    = fileProperties.getProperty("Large");
            Desc_CUSTOM    = fileProperties.getProperty("Custom");
            
            //Client info
            g_sClientDBServer = fileProperties.getProperty( "ClientDBServer" );
            g_sClientDBPort = fileProperties.getProperty( "ClientDBPort" );
            g_sClientDBName = fileProperties.getProperty( "ClientDBName" );
            g_sClientUserName = fileProperties.getProperty( "ClientUserName" );
            g_sClientPassword = fileProperties.getProperty( "ClientPassword" );      
            
            // Old standard information
            g_sOldStandardDBServer = fileProperties.getProperty( "OldStandardDBServer" );
            g_sOldStandardDBPort = fileProperties.getProperty( "OldStandardDBPort" );
            g_sOldStandardDBName = fileProperties.getProperty( "OldStandardDBName" );
            g_sOldStandardUserName = fileProperties.getProperty( "OldStandardUserName" );
            g_sOldStandardPassword = fileProperties.getProperty( "OldStandardPassword" );      
            
            // New standard information
            g_sNewStandardDBServer = fileProperties.getProperty( "NewStandardDBServer" );
            g_sNewStandardDBPort = fileProperties.getProperty( "NewStandardDBPort" );
            g_sNewStandardDBName = fileProperties.getProperty( "NewStandardDBName" );
            g_sNewStandardUserName = fileProperties.getProperty( "NewStandardUserName" );
            g_sNewStandardPassword = fileProperties.getProperty( "NewStandardPassword" );
            
            // Beyond Compare
            g_sBeyondCompareLoc = fileProperties.getProperty( "BeyondCompareLocation" );

            fisProperties.close();
                       
            bSuccess = true;
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        }
        finally
        {
            IOUtils.closeQuietly(fisProperties);
        }
        
        return bSuccess;         
    }
    
    /**
     * shows the action to be taken for the object
     * @param objectType
     * @param object
     * @return "RTM", "Custom" or null
     */
    public String prepareAction(String objectType, String object){
        String retval = null;
        // The path is rebuilt from the parsed name with a fixed ".txt" extension. The name is
        // "<type>_<object>.txt" under the platform's separators in both the custom_old and
        // standard_old folders.
        String strCstOldPath  = Merge_Folder_Location + File.separator + g_sCstOldDir +objectType+"_"+object+".txt";
        String strStdOldPath  = Merge_Folder_Location + File.separator + g_sStdOldDir +objectType+"_"+object+".txt";
        String mergeStatus  = compareFiles(strCstOldPath, strStdOldPath);
        
        // Only "=" and ">" map to an action. null or any other status leaves the action null, and
        // generateCSVRecord writes that as an empty column.
        if((null != mergeStatus) && mergeStatus.equalsIgnoreCase("=")){
            retval = "RTM";
        }else if((null != mergeStatus) && mergeStatus.equalsIgnoreCase(">")){
            retval = "Custom"; //customer customization
        }
        
        return retval;
    }
    
    /**
     * compare 2 objects using string comparison
     * @param strCstOldPath
     * @param strStdOldPath
     * @return "=", ">" or null
     */
    private String compareFiles(String strCstOldPath, String strStdOldPath){
        String strCompareResult = null;
        try {
            strCompareResult = compareFilesUsingStringComparison(strCstOldPath, strStdOldPath);    
        } catch (IOException e) {
            System.out.println("Error in MergeFolderLocation. \nPlease provide correct path in config.properties file.");
            e.printStackTrace();
        }
        return strCompareResult;
    }    
    
    /**
     * Comparison using Beyond Compare; not implemented.
     * @param strFirstDoc   - Full path to the first file 
     * @param strSecondDoc  - full path to the second file
     * @param strBeyondCompare - full path to BComp.exe file from Beyond Compare
     * @return null always
     */  
    private String compareFilesUsingBeyondCompare(String strFirstDoc, String strSecondDoc,
            String strBeyondCompare)
    {        
        return null;
    }

    /**
     * Method using String Comparison
     * @param strFirstDoc   - Full path to the first file 
     * @param strSecondDoc  - full path to the second file
     * @return ">" if the second file does not exist, "=" if both files have the same
     *         content, null otherwise
     */    
    private String compareFilesUsingStringComparison(String strFirstDoc, String strSecondDoc)
        throws IOException
    {
        String retval = null;
        File customer = new File(strFirstDoc);
        File standard = new File(strSecondDoc);
        
        if( customer != null)
        {
            // A missing standard file yields ">" even when the custom file is also missing. "="
            // needs both files to exist with identical bytes. Files that differ return null, which
            // leaves the Action column blank.
            if((!standard.exists())){
                retval = ">";
            }else if(standard.exists() && customer.exists()){
                if(FileUtils.contentEquals(customer, standard)){
                    retval = "=";
                }
            }
        }
        return retval;
    }
    
    /**
     * executes query and extracts Client Navigation
     * @param conn
     * @param queryString
     * @return String
     */
    private String executeQuery(Connection conn, String queryString){
        String retval = null;
        
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(queryString)) {
            if(rs.next()){
                // Only the first row is returned. With ORDER BY IS_Menu_Active Desc, that is a row
                // with the highest active value. An empty result returns null.
                retval = rs.getString(2);                      
            }
        } catch (SQLException e) {
            System.out.println("Error in QueryString. Please check....");
            e.printStackTrace();
        }
        
        return retval;
    }
    
    /**
     * returns DB connection URL
     * 
     * @param server - server name
     * @param port - port
     * @param db - database name
     * @param userName - username
     * @param password - password
     * @return String
     */
    private String getDBConnUrl( String server, String port, String db, String userName, String password )
    {
        // The credentials are embedded in the URL. The user is the database-name prefix joined
        // with userName by '_'.
        return "jdbc:jtds:sqlserver://" + server + ":" + port +
                "/" + db + ";TDS=8.0;appName=SelmeRo_Merge" +
                ";user=" + getPrefix(db) + "_" + userName +
                ";password=" + password;
    }
    
    /**
     * parses DBName and returns substring
     * 
     * @param dbName
     * @return substring
     */
    private static String getPrefix( String dbName )
    {
        // return everything but the first two characters
        return dbName.substring(2);
    }
	
	/**
     * returns a String query for extracting menu navigation details
     * 
     * @param objectType
     * @param object
     * @return queryString
     */
    public String getQueryStringForMenuNavigation(String objectType, String object){
        // A "Table" is looked up as a "Form"; for '_Del', '_Ins' and '_Upd' names
        // the first two characters and the suffix are removed
        if(objectType.equalsIgnoreCase("Table")){
            objectType = "Form";
            if(object.endsWith("_Del") || object.endsWith("_Ins") || object.endsWith("_Upd")){
                // For a Table named "xxOrder_Upd", substring(2, length - 4) gives "Order". The
                // name must have at least six characters or substring throws.
                object = object.substring(2, object.length() - 4);
            }
        }
        
        // escape quotes in the values placed into SQL literals
        objectType = objectType.replace("'", "''");
        object = object.replace("'", "''");
        
        // Column 2 is the menu path, with up to five levels from M1 to M5 joined by ">>" and each
        // missing level written as 'null'. executeQuery reads it by position, so reordering the
        // SELECT list changes what is returned. object and objectType are only quote-doubled
        // before they are placed in the literals.
        String queryString = "SELECT " +
                "M5.ClickItem as ClickItem," +
                "IsNull(M1.MnuName,'null')+'>>'+" +
                "IsNull(M2.MnuName,'null')+'>>'+" +
                "IsNull(M3.MnuName,'null')+'>>'+" +
                "IsNull(M4.MnuName,'null')+'>>'+" +
                "IsNull(M5.MnuName,'null')," +

                "M5.active AS IS_Menu_Active," +
                "M5.alwaysOpen AS IS_Menu_AlwaysOpen" +
                " FROM Obj AS MenuObj" +
                " INNER JOIN Mnu M5 ON MenuObj.Obj = M5.Mnu AND MenuObj.ObjTyp = 'N' AND M5.MnuEfdDt IS NULL" +
                " LEFT JOIN Obj AS FormObj ON FormObj.ObjEfdDt IS NULL AND FormObj.Obj = M5.ClickItem AND FormObj.objtyp = 'F'" +

                // left join for menu 4
                " LEFT JOIN Mnu M4 ON M5.ParentMnu = M4.Mnu and M4.MnuEfdDt IS NULL" +

                // left join for menu 3
                " LEFT JOIN Mnu M3 ON M4.ParentMnu = M3.Mnu and M3.MnuEfdDt IS NULL" +

                // left join for menu 2
                " LEFT JOIN Mnu M2 ON M3.ParentMnu = M2.Mnu and M2.MnuEfdDt IS NULL" +

                // left join for menu 1
                " LEFT JOIN Mnu M1 ON M2.ParentMnu = M1.Mnu and M1.MnuEfdDt IS NULL" +

                " WHERE " +
                "  MenuObj.ObjEfdDt is NULL AND MenuObj.ObjTyp = 'N' AND " +
                "M5.MnuEfdDt IS NULL AND " +
                "M4.MnuEfdDt IS NULL AND " +
                "M3.MnuEfdDt IS NULL AND " +
                "M2.MnuEfdDt IS NULL AND " +
                "M1.MnuEfdDt IS NULL" +
                " AND M5.ClickAction = '" + objectType + "' AND M5.ClickItem in ('" + object + "')" +
                " ORDER BY IS_Menu_Active Desc";

        return queryString;
        
    }
	
}
