/*
 * Writes log lines to standard output and also appends them to a file, falling back to output only
 * when the file can't be opened or a write throws.
 */
package com.selmero.numerge;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class TextMergeLogger{

	/**
	 * Null means console only, either from the start or after a failed write.
	 */
	PrintStream m_out = null;

	/**
	 * Opens in append mode. On failure m_out is still null, so the error goes to the console
	 * alone.
	 */
	TextMergeLogger(String log_file){
		try{
			m_out = new
				PrintStream(new FileOutputStream(log_file,true));
		}catch(Exception e){
			logError("Unable to open log file: [" + log_file + "]",e);
		}
	}//End of constructor

	public void logComment(String comment){
		System.out.println(comment);
		if(m_out!=null){
			try{
				m_out.println(comment);
			}catch(Exception e){
				logError("Unable to write comment to log file.",e);
				// Cleared after the report, so later calls skip the file.
				m_out = null;
			}
		}
	}//End of method

	/**
	 * A non-null exception adds its text in brackets on a new line.
	 */
	public void logError(String bug,Exception e){
		String v_sTemp = bug;
		if(e!=null)
			v_sTemp +=  "\n[" + e.toString() + "]";
		System.out.println(v_sTemp);
		if(m_out!=null){
			try{
				m_out.println(v_sTemp);
			}catch(Exception ex){
				logError("Unable to write error to log file.",ex);
				m_out = null;
			}
		}
	}//End of method

	public void logError(String bug){
		System.out.println(bug);
		if(m_out!=null){
			try{
				m_out.println(bug);
			}catch(Exception e){
				logError("Unable to write error to log file.",e);
				m_out = null;
			}
		}
	}//End of method

}//End of class
