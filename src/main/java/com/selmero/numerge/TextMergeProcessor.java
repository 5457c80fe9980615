package com.selmero.numerge;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.PatchFailedException;

/**
 * Does the work of each mode: moves objects between the databases and the working folders, and
 * merges a client's customised objects into the new standard version. Each object is the file
 * "<Type>_<Obj>.txt" holding the ObjTxt of its current Obj row.
 */
public class TextMergeProcessor {

	/**
	 * ObjTyp codes and the type names that start the file names.
	 */
	static String[][] g_sObjTypes = {
		{"F", "Form"}, {"N", "Menu"}, {"T", "Table"}, {"A", "Agent"}, {"W", "Workflow"},
		{"S", "Script"}, {"P", "Property"}, {"C", "Form_Control"}, {"D", "Table_Field"}};

	TextMergeLogger m_logger = null;

	TextMergeProcessor(TextMergeLogger logger){
		m_logger = logger;
	}//End of constructor

	/**
	 * Fills each folder from its database: client into custom_old, old standard into
	 * standard_old, new standard into standard_new.
	 */
	public boolean download(String p_sClientUrl, String p_sOldStdUrl, String p_sNewStdUrl,
		String p_sCstOldDir, String p_sStdOldDir, String p_sStdNewDir, String p_sRoot)
	{
		return downloadObjects(p_sClientUrl, p_sCstOldDir)
			&& downloadObjects(p_sOldStdUrl, p_sStdOldDir)
			&& downloadObjects(p_sNewStdUrl, p_sStdNewDir);
	}//End of method

	private boolean downloadObjects(String p_sDBConnUrl, String p_sDir)
	{
		int v_iCount = 0;
		try(Connection conn = DriverManager.getConnection(p_sDBConnUrl);
			ResultSet rs = conn.createStatement().executeQuery(
				"SELECT ObjTyp, Obj, ObjTxt FROM Obj WHERE ObjEfdDt IS NULL")){
			File v_fDir = new File(p_sDir);
			if(v_fDir.isDirectory()){
				FileUtils.cleanDirectory(v_fDir);
			}else{
				FileUtils.forceMkdir(v_fDir);
			}
			while(rs.next()){
				String v_sTxt = rs.getString(3);
				FileUtils.writeStringToFile(new File(v_fDir, getTypeName(rs.getString(1)) + "_" + rs.getString(2) + ".txt"),
					v_sTxt == null ? "" : v_sTxt, StandardCharsets.UTF_8);
				v_iCount++;
			}
		}catch(Exception e){
			m_logger.logError("Unable to download objects into [" + p_sDir + "]", e);
			return false;
		}
		m_logger.logComment(v_iCount + " objects downloaded into " + p_sDir);
		return true;
	}//End of method

	/**
	 * Decides each object found in custom_old, standard_old or standard_new. Conflicts are a
	 * normal result; only an I/O error returns false.
	 */
	public boolean mergeAutomatic(String p_sCstOldDir, String p_sStdOldDir, String p_sStdNewDir,
		String p_sCstNewDir, String p_sConflictDir, String p_sResetToMasterDir)
	{
		TreeSet<String> v_setNames = new TreeSet<String>();
		for(String v_sDir : new String[]{p_sCstOldDir, p_sStdOldDir, p_sStdNewDir}){
			v_setNames.addAll(Arrays.asList(listFileNames(v_sDir)));
		}
		try{
			for(String v_sDir : new String[]{p_sCstNewDir, p_sConflictDir, p_sResetToMasterDir}){
				FileUtils.forceMkdir(new File(v_sDir));
			}
			for(String v_sName : v_setNames){
				File v_fCstOld = new File(p_sCstOldDir, v_sName);
				File v_fStdOld = new File(p_sStdOldDir, v_sName);
				File v_fStdNew = new File(p_sStdNewDir, v_sName);
				if(!v_fCstOld.exists() || FileUtils.contentEquals(v_fCstOld, v_fStdOld)){
					// not customised, or a new standard object: the client gets the new standard
					// (nothing where the client removed it or the standard dropped it)
					if(v_fStdNew.exists() && (v_fCstOld.exists() || !v_fStdOld.exists())){
						FileUtils.copyFileToDirectory(v_fStdNew, new File(p_sResetToMasterDir));
					}
				}else if(FileUtils.contentEquals(v_fStdOld, v_fStdNew)){
					FileUtils.copyFileToDirectory(v_fCstOld, new File(p_sCstNewDir));
				}else if(v_fStdOld.exists() && v_fStdNew.exists() && applyCustomisation(v_fCstOld, v_fStdOld, v_fStdNew, p_sCstNewDir)){
					m_logger.logComment("Merged: " + v_sName);
				}else{
					FileUtils.copyFileToDirectory(v_fCstOld, new File(p_sConflictDir));
					m_logger.logComment("Conflict: " + v_sName);
				}
			}
		}catch(IOException e){
			m_logger.logError("Unable to merge.", e);
			return false;
		}
		return true;
	}//End of method

	/**
	 * Applies the client's line changes (standard_old to custom_old) to standard_new and writes the
	 * result into custom_new; false when they do not apply.
	 */
	private boolean applyCustomisation(File p_fCstOld, File p_fStdOld, File p_fStdNew, String p_sCstNewDir) throws IOException
	{
		try{
			List<String> v_lstMerged = DiffUtils.diff(readLines(p_fStdOld), readLines(p_fCstOld))
				.applyFuzzy(readLines(p_fStdNew), 0);
			FileUtils.writeStringToFile(new File(p_sCstNewDir, p_fCstOld.getName()),
				String.join("\n", v_lstMerged), StandardCharsets.UTF_8);
			return true;
		}catch(PatchFailedException e){
			return false;
		}
	}//End of method

	private static List<String> readLines(File p_fFile) throws IOException
	{
		return Arrays.asList(FileUtils.readFileToString(p_fFile, StandardCharsets.UTF_8).split("\n", -1));
	}//End of method

	/**
	 * Writes the merged objects into the client database: custom_new (each copied into
	 * custom_new_copy once it is up), reset_to_master, and the standard_new file of each name in
	 * reset_to_master_client.
	 */
	public boolean upload(String p_sStdNewDir, String p_sClientUrl, String p_sCstNewDir, String p_sCstNewCopyDir,
		String p_sResetToMasterDir, String p_sClientUrl2, String p_sResetToMasterClientDir, String p_sClientUrl3)
		throws SQLException, IOException
	{
		return uploadObjects(p_sClientUrl, p_sCstNewDir, p_sCstNewDir, p_sCstNewCopyDir)
			&& uploadObjects(p_sClientUrl2, p_sResetToMasterDir, p_sResetToMasterDir, null)
			&& uploadObjects(p_sClientUrl3, p_sResetToMasterClientDir, p_sStdNewDir, null);
	}//End of method

	/**
	 * Uploads, for each file name in p_sNamesDir, the file of that name in p_sFromDir, copying it
	 * into p_sCopyDir (where one is given) once it is up.
	 */
	private boolean uploadObjects(String p_sDBConnUrl, String p_sNamesDir, String p_sFromDir, String p_sCopyDir)
		throws SQLException, IOException
	{
		try(Connection conn = DriverManager.getConnection(p_sDBConnUrl)){
			for(String v_sName : listFileNames(p_sNamesDir)){
				File v_fFile = new File(p_sFromDir, v_sName);
				if(!uploadObject(conn, v_fFile)){
					return false;
				}
				if(p_sCopyDir != null){
					FileUtils.copyFileToDirectory(v_fFile, new File(p_sCopyDir));
				}
			}
		}
		return true;
	}//End of method

	/**
	 * Updates ObjTxt of the object's current row, or inserts a row when there is none.
	 */
	private boolean uploadObject(Connection p_conn, File p_fFile) throws SQLException, IOException
	{
		String v_sName = p_fFile.getName();
		String[] v_sType = null;
		for(String[] v_sObjType : g_sObjTypes){
			if(v_sName.startsWith(v_sObjType[1] + "_") && (v_sType == null || v_sObjType[1].length() > v_sType[1].length())){
				v_sType = v_sObjType;
			}
		}
		if(!p_fFile.isFile() || v_sType == null || !v_sName.endsWith(".txt")){
			m_logger.logError("Missing or unknown object file: [" + p_fFile + "]");
			return false;
		}
		String v_sObj = v_sName.substring(v_sType[1].length() + 1, v_sName.length() - 4);
		String v_sTxt = FileUtils.readFileToString(p_fFile, StandardCharsets.UTF_8);
		int v_iRows;
		try(PreparedStatement ps = p_conn.prepareStatement(
				"UPDATE Obj SET ObjTxt = ? WHERE ObjTyp = ? AND Obj = ? AND ObjEfdDt IS NULL")){
			ps.setString(1, v_sTxt);
			ps.setString(2, v_sType[0]);
			ps.setString(3, v_sObj);
			v_iRows = ps.executeUpdate();
		}
		if(v_iRows == 0){
			try(PreparedStatement ps = p_conn.prepareStatement(
					"INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES (?, ?, ?)")){
				ps.setString(1, v_sObj);
				ps.setString(2, v_sType[0]);
				ps.setString(3, v_sTxt);
				ps.executeUpdate();
			}
		}
		m_logger.logComment("Uploaded: " + v_sName);
		return true;
	}//End of method

	private static String getTypeName(String p_sObjTyp)
	{
		for(String[] v_sObjType : g_sObjTypes){
			if(v_sObjType[0].equals(p_sObjTyp)){
				return v_sObjType[1];
			}
		}
		return p_sObjTyp;
	}//End of method

	/**
	 * Names of the files in a folder, none when it does not exist.
	 */
	private static String[] listFileNames(String p_sDir)
	{
		String[] v_sNames = new File(p_sDir).list((dir, name) -> new File(dir, name).isFile());
		return v_sNames == null ? new String[0] : v_sNames;
	}//End of method

}//End of class
