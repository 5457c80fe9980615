/*
 * Echoes log lines to standard output and appends them to a file, dropping to output only if the
 * file can't be opened or a write throws.
 */
package com.selmero.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ReportGeneratorLogger{

	PrintStream m_out = null;

	/**
	 * The path is resolved against the current working directory before opening, in append mode.
	 * An open failure is reported on the console only, since m_out is still null.
	 */
	ReportGeneratorLogger(String log_file){
		try{
			m_out = new
				PrintStream(new FileOutputStream(new File(log_file).getAbsoluteFile(), true));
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
				// Once cleared, later calls only print to standard output.
				m_out = null;
			}
		}
	}//End of method

	/**
	 * A null exception logs the message alone; otherwise its text follows in brackets on a new
	 * line.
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
