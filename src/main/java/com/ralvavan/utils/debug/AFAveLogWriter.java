/*
 * Appends timestamped text entries to a log file, on external storage by default. One
 * FileOutputStream is opened in the constructor and stays open until close. The first constructor
 * starts each run with a fresh file at the default path; the second keeps an existing file at the
 * given path and marks a new session in it. Both create missing parent folders and can optionally
 * make this object the default uncaught-exception handler. Every log method silently does nothing
 * when the stream could not be opened.
 */
package com.ralvavan.utils.debug;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;

public class AFAveLogWriter implements Thread.UncaughtExceptionHandler{

    /**
     * Default log location; the folders along it are created as needed.
     */
    private String path = Environment.getExternalStorageDirectory() + "/ReaderApp/ReaderApp.log";
    private File _logFile = null;
    private FileOutputStream _fos = null;
    /**
     * Buffer reused for every entry, which is why the string log method is synchronized.
     */
    private StringBuilder _stringBuilder = new StringBuilder();
    private Context _mcontext;
    /**
     * Indexed by Calendar.MONTH, which runs from 0 to 11.
     */
    private String[] month = {"Jan", "Fev","Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * Set only when handleUncaughtException is true, which is also the only case where this object
     * becomes the handler.
     */
    private Thread.UncaughtExceptionHandler PreviousHandler;

    public AFAveLogWriter(Context context, boolean handleUncaughtException)
    {
        _mcontext = context;

        _logFile = new File(path);
        // The parent folder is the path up to its last slash.
        if (!_logFile.exists())
        {
        	// create empty directories if needed
        	File file = new File(path.substring(0, path.lastIndexOf("/")));
        	if (!file.exists())
        	{
        		String dirPath = path.substring(0, path.lastIndexOf("/"));
        		createDirAtPath(dirPath, "");
        	}
			try
            {
                _logFile.createNewFile();
            } catch (IOException e) {
                Log.e("", "can't create log file ");
                Log.e("", e.toString());
            }
        }
        else
        {
            // An existing file is deleted and created again, so this constructor keeps only the
            // current run's entries.
            _logFile.delete();

            try
            {
                _logFile.createNewFile();
            } catch (IOException e) {

                // Posted to the main looper because a Toast needs a looper thread, and the
                // constructor may be running on another thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(_mcontext, "IOException creating file :" + path, Toast.LENGTH_LONG).show();
                    }
                });

            }
        }

        try
        {
            // Opened in append mode; if opening fails, _fos stays null and all logging is
            // disabled.
            _fos = new java.io.FileOutputStream(_logFile, true);
        } catch (FileNotFoundException e) {
            Log.e("", "FileNotFoundException");
            Log.e("", e.toString());
        }

        if (handleUncaughtException)
        {
            PreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }
    public AFAveLogWriter(String path, Context context, boolean handleUncaughtException)
    {
        _mcontext = context;
        this.path = path;
        // Records whether the file already existed, which decides whether a session marker is
        // written.
        boolean bFileExisted = true;

        _logFile = new File(this.path);
        if (!_logFile.exists())
        {
            bFileExisted = false;
            // create empty directories if needed
            File file = new File(this.path.substring(0,this.path.lastIndexOf("/")));
            if (!file.exists())
            {
                String dirPath = this.path.substring(0, this.path.lastIndexOf("/"));
                createDirAtPath(dirPath, "");
            }
            try
            {
                _logFile.createNewFile();
            } catch (IOException e) {
                Toast.makeText(context, "IOException creating file :" + this.path, Toast.LENGTH_LONG).show();
            }
        }

        try
        {
            // A failure here is swallowed; _fos then stays null and every log call, including the
            // session marker, returns at once.
            _fos = new java.io.FileOutputStream(_logFile, true);
        } catch (FileNotFoundException e) {
        }

        // mark the start of a new session when appending to an existing log
        if (bFileExisted)
        {
            log("AFAveLogWriter", "");
            log("AFAveLogWriter", "NEW SESSION, main activity onCreate has been called !");
            log("AFAveLogWriter", "------------------------------------------------------");
        }

        if (handleUncaughtException)
        {
            PreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /**
     * Create recursively directories at a path.
     * @param pathname
     */
    private void createDirAtPath(String pathname, String callerDir)
    {
    	if (callerDir.equals(""))
    	{
    		callerDir = pathname;
    	}
    	File file = new File(pathname);
    	// Parent folders are created first by recursion, so mkdir on the deepest folder can
    	// succeed; for a/b/c with only a present, b is made, then c.
    	if (!file.exists())
    	{
    		if (!new File(file.getParent()).exists())
    			createDirAtPath(file.getParent(), callerDir);
    		file.mkdir();
    	}
    }
    
    /**
     * Formats as day, month abbreviation, year, then hour:minutes:seconds; only the minutes are
     * zero-padded, so 9 h 7 min 3 s prints as 9:07:3.
     */
    private String dateToPreciseString(long millisecondDate)
    {
		try
        {
            Calendar curCal = Calendar.getInstance();
			long curTime = curCal.getTimeInMillis();
		
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(millisecondDate);
            String stringMinutes =  "" + cal.get(Calendar.MINUTE);
            if (stringMinutes.length() < 2)
                stringMinutes = "0" + stringMinutes;
            
            return  cal.get(Calendar.DAY_OF_MONTH) +
                    " " + month[cal.get(Calendar.MONTH)] +
                    " " + cal.get(Calendar.YEAR) +
                    " / " + cal.get(Calendar.HOUR_OF_DAY) +
                    ":" + stringMinutes + 
                    ":" + cal.get(Calendar.SECOND);
		}
		catch (java.lang.StackOverflowError e)
		{
			// On a StackOverflowError the raw millisecond value is returned instead.
			return " millisecondDate : " + millisecondDate + " ";
		}
    }

    public void close()
    {
        try
        {
            if (_fos != null)
                _fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stream one byte at a time after a timestamped prefix; write(int) writes only the
     * low byte. The input is read to its end but not closed, and a read or write error is logged
     * as an ordinary entry.
     */
    public void log(InputStream input)
    {
        if (_fos == null)
            return;
		try
        {
            String inputPrefix = "\n - " + dateToPreciseString(System.currentTimeMillis()) + " - ErrorInputStream :=> ";
            _fos.write(inputPrefix.getBytes());
	        
			int nextChar;
			while ((nextChar = input.read()) != -1) 
			{
			    _fos.write((char)nextChar);
			}
			_fos.write('\n');
			
		} catch (Exception e) {
				log("logWriter", "log from input stream error : " + e.toString());
		}
    }
    /**
     * Writes two entries: the exception's toString, then its full stack trace.
     */
    public void log(String tag, Exception e)
    {
		log(tag, e.toString());
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        log(tag, result.toString());
    }
    
    /**
     * Each entry starts with a newline, so entries are separated without a trailing terminator;
     * the text is encoded with the platform default charset.
     */
    public synchronized void log(String tag, String text)
    {
        if (_fos == null)
            return;
        _stringBuilder.setLength(0);
        _stringBuilder.append("\n - ").append(dateToPreciseString(System.currentTimeMillis())).append(" - ").append(tag).append(" :=>   ").append(text);

		try
        {
            _fos.write(_stringBuilder.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the stack trace as one entry, then forwards to the previous handler so normal crash
     * handling continues.
     */
    @Override
    public void uncaughtException(Thread aThread, Throwable ex) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        log("ReaderLog.uncaughtExeption", result.toString());
        PreviousHandler.uncaughtException(aThread, ex);
    }
}
