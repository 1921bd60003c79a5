/*
 * Appends timestamped text to a log file in two ways. open builds one shared instance whose static
 * FileWriter stays open, and the instance writeLog methods append through it, flushing after each
 * entry. The static writeTxt, writeLog and writeLog2 instead reopen the file for every string
 * through writeBytes. All state is static, so writeLog2 writes to the path kept by the first open
 * call, and errors are swallowed throughout.
 */
package com.beldelin.moyuaudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWriter{
	private static Writer mWriter = null;
	private static String mPath=null;
	public static LogWriter mLogWriter = null;
	static FileWriter fw=null; 
	private static SimpleDateFormat df;
	private LogWriter(String path){
		this.mPath = path;
		this.mWriter = null;
		fw = null;
	}
	
	public void writeLog(Class<?> cls,String template){
		try{
			Date d = new Date();
			// Date counts years from 1900 and months from zero, hence the offsets; fields are not
			// zero-padded, so a minute of 5 prints as 5, and each entry starts on a new CRLF line.
			String timestamp = String.format("\r\n[%d-%d-%d %d:%d:%d] ", d.getYear()+1900, d.getMonth()+1, d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds());
			writeTxt(timestamp);
			writeTxt(cls.getSimpleName()+" ");
			writeTxt(template);
			fw.flush();
		} catch (Throwable e) {
		}
	}
	
	public void writeLog(String template){
		try{
			writeTxt(df.format(new Date()));
			writeTxt(template);
			writeTxt("\n");
			fw.flush();
		} catch (Throwable e) {
		}
	}
	
	void writeTxt(String s)
			{
		try{
			fw.append(s);
		}
		catch (Throwable e)
		{
			
		}
	}
	
	/**
	 * Only the first call has effect: later calls return the existing instance and ignore both
	 * path and isAppend, even after close has set the writer to null, in which case instance
	 * writes fail silently.
	 */
	public static LogWriter open(String path,boolean isAppend){
		if (LogWriter.mLogWriter == null){
			LogWriter.mLogWriter = new LogWriter(path);
			File f = new File(LogWriter.mPath);
			try{
				fw = new FileWriter(LogWriter.mPath,isAppend);
				df = new SimpleDateFormat("[yy-MM-dd HH:mm:ss]: ");
			}
			catch(Throwable ex)
			{

			}
		}
		return LogWriter.mLogWriter;
	}

	    public static boolean writeTxt(String path, String s){
	        if(s == null){
	            return false;
	        }
	        byte bytes[] = s.getBytes();
	        return LogWriter.writeBytes(path, bytes, bytes.length, false);
	    }

	    public static boolean writeLog(String path,String s){
	        Date d = new Date();
	        String timestamp = String.format("\r\n[%d-%d-%d %d:%d:%d] ", d.getYear()+1900, d.getMonth()+1, d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds());
	        LogWriter.writeTxt(path,timestamp);
	        LogWriter.writeTxt(path,s);
	        // The writeTxt results are discarded, so true comes back even when a write fails.
	        return true;
	    }
	  
	    public static boolean writeLog2(String s){
	        Date d = new Date();
	        String timestamp = String.format("\r\n[%d-%d-%d %d:%d:%d] ", d.getYear()+1900, d.getMonth()+1, d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds());
	        LogWriter.writeTxt(LogWriter.mPath,timestamp);
	        LogWriter.writeTxt(LogWriter.mPath,s);
	        return true;
	    }

	    /**
	     * With bOverWite the existing file is deleted and the append-mode stream recreates it, so
	     * the branches differ only in whether old content survives; any exception yields false.
	     */
	    public static boolean writeBytes(String path, byte bytes[], int len, boolean bOverWite){
	        try{
	            File file = new File(path);
	            if(file.exists()){
	                if(bOverWite)
	                	file.delete();
	            }else{
	            	file.createNewFile();
	            }
	            FileOutputStream fos = new FileOutputStream(path,true);
	            fos.write(bytes,0,len);
	            fos.flush();
	            fos.close();
	        }catch (Throwable t) {
	            return false;
	        }
	        return true;
	    }

	    public void close(){
	    	try{
				fw.close();
				fw = null;
			}
			catch (Throwable e)
			{

			}
	    }
}
