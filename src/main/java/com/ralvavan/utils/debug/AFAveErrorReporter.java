/*
 * Captures crashes as text reports and offers them by email on a later run. The constructor makes
 * this object the default uncaught-exception handler and keeps the previous one. On a crash,
 * uncaughtException gathers device, package, custom and stack details, saves them as a private
 * .stacktrace file, logs them and passes the throwable on. CheckErrorAndSendMail later reads those
 * files, deletes them and opens an email chooser; haveError and deleteErrorLog scan the same
 * folder. FilePath is shared state set by those three methods and read when listing files and
 * building reports.
 */
package com.ralvavan.utils.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class AFAveErrorReporter implements Thread.UncaughtExceptionHandler{

	/**
	 * Handler that was the default before this object installed itself; each uncaught exception is
	 * forwarded to it after the report is saved.
	 */
	private Thread.UncaughtExceptionHandler PreviousHandler;
	private Context CurContext;
	/**
	 * Log writer built without installing its own uncaught handler, so this reporter stays the
	 * default one; caughtException and the localLog methods write through it.
	 */
	private AFAveLogWriter lw;
	private boolean killAppAfterOOM;

	/**
	 * Email settings filled by the setters below; sendErrorMail puts in localized defaults when
	 * subject or body is null or empty, and a fallback recipient list when recipients are null or
	 * empty.
	 */
	String _subject;
	String _body;
	boolean _isHTMLBody;
	String[] _recipients;
	String[] _bccRecipients;
	String _titleDialog;

	/**
	 * Extra key/value lines added to each report; a repeated key replaces the earlier value, and
	 * HashMap gives the lines no fixed order.
	 */
	HashMap<String,String> CustomParameters = new HashMap<String,String>();

	/**
	 * Device and package fields are refilled by RecoltInformations each time a report is built;
	 * FilePath is set only by haveError, deleteErrorLog and CheckErrorAndSendMail and stays null
	 * until one of them runs.
	 */
	String VersionName;
	String PackageName;
	String FilePath;
	String PhoneModel;
	String AndroidVersion;
	String Board;
	String Brand;
	String Device;
	String Display;
	String FingerPrint;
	String Host;
	String ID;
	String Model;
	String Product;
	String Tags;
	long Time;
	String Type;
	String User;
	String appName;

	private static AFAveErrorReporter S_mInstance;

	/**
	 * Only the first call builds the reporter and so installs the handler; the context and name
	 * passed on later calls are ignored.
	 */
	public static AFAveErrorReporter getInstance(Context appContext, String appName)
	{
		if(S_mInstance==null)
			S_mInstance = new AFAveErrorReporter(appContext,appName);
		return S_mInstance;
	}

	private AFAveErrorReporter(Context appContext, String appName)
	{
		this.appName = appName;
		// The previous default must be read before it is replaced, or this object would capture
		// itself and forward to itself.
		PreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		lw = new AFAveLogWriter(appContext, false);
		CurContext = appContext;
		killAppAfterOOM = false;


	}

	public void AddCustomData(String Key, String Value)
	{
		CustomParameters.put(Key, Value);
	}

	/**
	 * Produces one "key = value" line per entry, or an empty string when no custom data was added.
	 */
	private String CreateCustomInfoString()
	{
		String CustomInfo = "";
		for(String CurrentKey : CustomParameters.keySet())
		{
			String CurrentVal = CustomParameters.get(CurrentKey);
			CustomInfo += CurrentKey + " = "+ CurrentVal + "\n";
		}
		return CustomInfo;
	}

	/**
	 * Refreshes the device fields first, then renders one labelled line per field, plus the
	 * internal storage totals in bytes.
	 */
	public String CreateInformationString()
	{
		RecoltInformations(CurContext);
		String ReturnVal = "Version : " + VersionName;
		ReturnVal += "\n";
		ReturnVal += "Package : " + PackageName ;
		ReturnVal += "\n"+"FilePath : " + FilePath ;
		ReturnVal += "\n"+"Phone Model" + PhoneModel;
		ReturnVal += "\n"+"Android Version : " + AndroidVersion;
		ReturnVal += "\n"+"Board : " + Board ;
		ReturnVal += "\n"+"Brand : " + Brand;
		ReturnVal += "\n"+"Device : " + Device;
		ReturnVal += "\n"+"Display : " + Display;
		ReturnVal += "\n"+"Finger Print : "+ FingerPrint;
		ReturnVal += "\n"+"Host : "+ Host;
		ReturnVal += "\n"+"ID : "+ ID;
		ReturnVal += "\n"+"Model : "+ Model;
		ReturnVal += "\n"+"Product : "+ Product;
		ReturnVal += "\n"+"Tags : "+ Tags;
		ReturnVal += "\n"+"Time : "+ Time;
		ReturnVal += "\n"+"Type : "+ Type;
		ReturnVal += "\n"+"User : " + User;
		ReturnVal += "\n"+"Total Internal memory : " + getTotalInternalMemorySize();
		ReturnVal += "\n"+"Available Internal memory : " + getAvailableInternalMemorySize();
		ReturnVal += "\n";
		return ReturnVal;
	}

	/**
	 * Size of the data partition in bytes: block count times block size, so 1000 blocks of 4096
	 * bytes give 4096000.
	 */
	public long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * Same calculation as the total size, but using the blocks that are currently available.
	 */
	public long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Copies the package version and Build constants into the fields; if the package lookup
	 * throws, the exception is printed and every field keeps its previous value.
	 */
	void RecoltInformations(Context CurContext)
	{
		try {
			PackageManager pm = CurContext.getPackageManager();
			PackageInfo pi;

			pi = pm.getPackageInfo(CurContext.getPackageName(),0);
			VersionName = pi.versionName;
			PackageName = pi.packageName;
			PhoneModel = android.os.Build.MODEL;
			AndroidVersion = android.os.Build.VERSION.RELEASE;
			Board = android.os.Build.BOARD;
			Brand = android.os.Build.BRAND;
			Device = android.os.Build.DEVICE;
			Display = android.os.Build.DISPLAY;
			FingerPrint = android.os.Build.FINGERPRINT;
			Host = android.os.Build.HOST;
			ID = android.os.Build.ID;
			Model = android.os.Build.MODEL;
			Product = android.os.Build.PRODUCT;
			Tags = android.os.Build.TAGS;
			Time = android.os.Build.TIME;
			Type = android.os.Build.TYPE;
			User = android.os.Build.USER;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists the names ending in .stacktrace under FilePath, which must be set first; mkdir is
	 * tried so that a missing folder does not block the listing.
	 */
	private String[] GetErrorFileList()
	{
		File dir = new File(FilePath + "/");
		// Try to create the files folder if it doesn't exist
		dir.mkdir();
		// Filter for ".stacktrace" files
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		};
		return dir.list(filter);
	}

	private boolean bIsThereAnyErrorFile()
	{
		return GetErrorFileList().length > 0;
	}

	/**
	 * Writes the report to a private file named stack-N.stacktrace, with N random in 0..99998, in
	 * the files folder that GetErrorFileList scans later; any failure is ignored so the crash path
	 * can go on.
	 */
	private void SaveAsFile(String ErrorContent) {

		try
		{
			Random generator = new Random();
			int random = generator.nextInt(99999);
			String FileName = "stack-" + random + ".stacktrace";
			FileOutputStream trace = CurContext.openFileOutput(FileName, Context.MODE_PRIVATE);
			trace.write(ErrorContent.getBytes());
			trace.close();
		}
		catch(Exception e)
		{
		}

	}

	/**
	 * Builds the same report as uncaughtException for an error the caller has already handled, but
	 * only appends it to the log writer under TAG; no .stacktrace file is written, so
	 * CheckErrorAndSendMail never picks it up.
	 */
	public void caughtException(String TAG, Thread t, Throwable e)
	{

		String Report = "Error Report collected on : " + new Date().toString();

		Report += "\n";
		Report += "\n";
		Report += "Informations :";
		Report += "\n";
		Report += "==============";
		Report += "\n";
		Report += "\n";

		Report += CreateInformationString();
		Report += "Custom Informations :\n";
		Report += "=====================\n";
		Report += CreateCustomInfoString();
		Report += "\n\n";
		Report += "Stack : \n";
		Report += "======= \n";

		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		// printStackTrace already prints the "Caused by" chain; the loop below adds each cause's
		// own full trace again under the Cause heading.
		e.printStackTrace(printWriter);

		Report += result.toString();
		Report += "\n";

		// Append the stack traces of the cause chain
		Report += "Cause : \n";
		Report += "======= \n";
		// Walks getCause until it reaches null, appending one trace per cause.
		Throwable cause = e.getCause();
		while (cause != null) {
			final Writer causeResult = new StringWriter();
			cause.printStackTrace(new PrintWriter(causeResult));
			Report += causeResult.toString();
			cause = cause.getCause();
		}
		printWriter.close();

		Report += "****  End of current Report ***";

		lw.log(TAG,Report);
	}

	/**
	 * Runs on the crashing thread. The report is saved to a file before it is logged and before
	 * the previous handler is called, because the platform default handler ends the process.
	 */
	public void uncaughtException(Thread t, Throwable e) {
		String Report = "Error Report collected on : " + new Date().toString();

		Report += "\n";
		Report += "\n";
		Report += "Informations :";
		Report += "\n";
		Report += "==============";
		Report += "\n";
		Report += "\n";

		Report += CreateInformationString();
		Report += "Custom Informations :\n";
		Report += "=====================\n";
		Report += CreateCustomInfoString();
		Report += "\n\n";
		Report += "Stack : \n";
		Report += "======= \n";

		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);

		Report += result.toString();
		Report += "\n";

		// Append the stack traces of the cause chain
		Report += "Cause : \n";
		Report += "======= \n";
		Throwable cause = e.getCause();
		while (cause != null) {
			final Writer causeResult = new StringWriter();
			cause.printStackTrace(new PrintWriter(causeResult));
			Report += causeResult.toString();
			cause = cause.getCause();
		}
		printWriter.close();

		Report += "****  End of current Report ***";

		SaveAsFile(Report);

		Log.e("Exception",Report);
		AQLog.e("Exception",Report);
		AQLog.stop();

		if(killAppAfterOOM)
		{
			e.toString().contains("OutOfMemory");
		}

		// Delegating keeps the normal crash behaviour; this reporter only adds the saved report in
		// front of it.
		PreviousHandler.uncaughtException(t, e);
	}

	/**
	 * Builds and starts an email chooser. For HTML bodies the error text is HTML-escaped and its
	 * newlines become <br/>, and the whole body is later converted with Html.fromHtml. For plain
	 * bodies, the localized header with -appName- replaced surrounds the text.
	 */
	private void sendErrorMail(Context _context, String ErrorContent) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		if(_isHTMLBody)
			ErrorContent = TextUtils.htmlEncode(ErrorContent).replace("\n", "<br/>");

		// The default subject is the localized template, with -appName- replaced by the name given
		// when the reporter was built.
		if(_subject == null || _subject.length() == 0)
		{
			_subject = AFLocalizedStrings.getInstance().getString(AFLocalizedStrings.debugtools_mail_subject);
			_subject = _subject.replace("-appName-", appName);
		}

		// With no configured body, the default is header, error text, then header again; the
		// result is stored back into _body.
		if(_body == null || _body.length() == 0)
		{
			_body = AFLocalizedStrings.getInstance().getString(AFLocalizedStrings.debugtools_mail_header);
			_body =  _body.replace("-appName-", appName);
			_body += "\n\n";
			_body += ErrorContent;
			_body += "\n\n";
			_body += AFLocalizedStrings.getInstance().getString(AFLocalizedStrings.debugtools_mail_header).replace("-appName-", appName);
			_body += "\n";
		}
		else
		{
			if(_isHTMLBody)
			{
				_body += "<br/><br/>";
				_body += ErrorContent;
				_body += "<br/>";
			}
			else
			{
				_body += "\n\n";
				_body += ErrorContent;
				_body += "\n\n";
				_body += AFLocalizedStrings.getInstance().getString(AFLocalizedStrings.debugtools_mail_header).replace("-appName-", appName);
				_body += "\n";
			}

		}

		if(_recipients == null || _recipients.length == 0)
		{
			_recipients = new String[]{"support@mail.example"};
		}

		sendIntent.putExtra(Intent.EXTRA_EMAIL, _recipients);
		if(_bccRecipients != null && _bccRecipients.length > 0)
			sendIntent.putExtra(Intent.EXTRA_BCC, _bccRecipients);

		if(_isHTMLBody)
			sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(_body));
		else
			sendIntent.putExtra(Intent.EXTRA_TEXT, _body);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, _subject);
        // message/rfc822 narrows the chooser to apps that handle email messages.
        sendIntent.setType("message/rfc822");

        // The chooser is started only when at least one activity matches the send intent;
        // otherwise nothing is shown.
        if(isIntentAvailable(_context, sendIntent))
        {
        	String titleDialog = "Crash Report:";
        	if(_titleDialog != null && _titleDialog.length() != 0)
        		titleDialog = _titleDialog;

        	_context.startActivity(Intent.createChooser(sendIntent, titleDialog));
        }
	}

	/**
	 * True when the package manager resolves at least one activity for the intent with
	 * MATCH_DEFAULT_ONLY.
	 */
	public boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.isEmpty() ? false : true;
	}

	/**
	 * Points FilePath at the files folder, then deletes each .stacktrace file without sending it;
	 * failures are printed.
	 */
	public void deleteErrorLog(Context _context)
	{
		try
		{
			FilePath = _context.getFilesDir().getAbsolutePath();

			if(bIsThereAnyErrorFile())
			{
				String[] TraceFileList = GetErrorFileList();
				for(String CurFileName : TraceFileList)
				{
					File CurStackFile = new File(FilePath+"/"+CurFileName);
					CurStackFile.delete();
				}
			}

		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Reads pending traces from the files folder into one text, each under its own heading. Every
	 * listed file is deleted whether it was read or not, then the combined text is mailed once.
	 */
	public void CheckErrorAndSendMail(Context _context) {

		try {
			FilePath = _context.getFilesDir().getAbsolutePath();

			if(bIsThereAnyErrorFile())
			{
				String WholeErrorText = "";
				String[] TraceFileList = GetErrorFileList();
				int curIndex = 0;
				final int MAX_STACKTRACES = 5;
				for(String CurFileName : TraceFileList)
				{
					// The post-increment compares the old index, so indexes 0 to 5 pass and at
					// most six files are read; files after that are deleted unread.
					if(curIndex++ <= MAX_STACKTRACES)
					{
						WholeErrorText += "New Trace collected :\n";
						WholeErrorText += "=====================\n ";
						String filePath = FilePath + "/" + CurFileName;
						BufferedReader reader = new BufferedReader(new FileReader(filePath));
						String line = "";
						while ((line = reader.readLine()) != null) {
							WholeErrorText += line + "\n";
						}
						reader.close();
					}

					File CurStackFile = new File(FilePath+"/"+CurFileName);
					CurStackFile.delete();

				}
				sendErrorMail(_context,WholeErrorText);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also sets FilePath, which later report building and file listing rely on.
	 */
	public boolean haveError(Context _context)
	{
		FilePath = _context.getFilesDir().getAbsolutePath();

		if(bIsThereAnyErrorFile())
		{
			return true;
		}

		return false;
	}

	public void localLog(String TAG, String log)
	{
		lw.log(TAG, log);
		AQLog.w(TAG,log);
	}

	public void localLogFromIS(InputStream is)
	{
		lw.log(is);
	}

	/**
	 * Finishes each ancestor of curActivity, but not curActivity itself. The loop ends only
	 * through an exception: after the top of the chain is finished, curParent becomes null, the
	 * next getParent call throws and bMoveOn is cleared.
	 */
	public static void closeAllBelowActivities(Activity curActivity)
	{
		boolean bMoveOn = true;
		Activity curParent = curActivity.getParent();
		if(curParent == null)
			return;
		AQLog.d("AFAveErrorReporter", "Below Parent: " + curParent.getClass()) ;
		while(bMoveOn)
		{
			try
			{
				Activity NextParent = curParent.getParent();
				curParent.finish();
				curParent = NextParent;
			}
			catch(Exception e)
			{
				bMoveOn = false;
			}
		}
	}

	/**
	 * Set subject of the Mail
	 * @param subject
	 */
	public void setSubject(String subject)
	{
		_subject = subject;
	}

	/**
	 * Set Body of the mail
	 * @param body
	 */
	public void setBody(String body)
	{
		_body = body;
	}

	/**
	 * Set body as an HTML (text)
	 * @param isHtml
	 */
	public void setIsHTMLBody(boolean isHtml)
	{
		_isHTMLBody = isHtml;
	}

	/**
	 * Set recipients of the mail
	 * @param recipients
	 */
	public void setRecipients(String[] recipients)
	{
		_recipients = recipients;
	}

	/**
	 * Set Bcc recipients of the mail
	 * @param recipients
	 */
	public void setBCCRecipients(String[] recipients)
	{
		_bccRecipients = recipients;
	}

	/**
	 * Set the title in the dialog selecting the email client
	 * @param title
	 */
	public void setTitleDialog(String title)
	{
		_titleDialog = title;
	}

	/**
	 * Set the flag checked when an OutOfMemory error is caught
	 * @param bool
	 */
	public void setKillAppAfterOOM(boolean bool)
	{
		killAppAfterOOM = bool;
	}

}
