/*
 * Collects the settings needed to open a quiz session and turns them into one query string for a
 * quiz web page. Setters fill the fields in any order, and getQuizzConnectionParams() reads them
 * all at call time. The query holds the book details, a JSON actor object, the web server endpoint
 * and the credentials. Only `_webServerEndpoint` has a default value; every other field starts as
 * null.
 */
package com.ralvavan.dp.reader.model.layoutelements.quizz;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Serializable;

public class QuizzConnectionData implements Serializable
{
	protected String _userName;
	protected String _password;
	/**
	 * Sent as the `endpoint` parameter. `_endPoint` is a separate field that the query builder
	 * does not read.
	 */
	protected String _webServerEndpoint = "http://localhost:1510/";
	protected String _appId;
	protected String _book;
	protected String _bookId;
	protected String _bookVersion;
	protected String _course;
	protected String _actorName;
	protected String _actorMail;
	protected String _endPoint;
	protected String _accountName;
	protected String _accountHomePage;
	
	public String getAccountHomePage()
	{
		return _accountHomePage;
	}
	
	public String getAccountName()
	{
		return _accountName;
	}
	
	public String getActorMail()
	{
		return _actorMail;
	}
	
	public String getActorName()
	{
		return _actorName;
	}
	
	public String getAppId()
	{
		return _appId;
	}
	
	public String getBook()
	{
		return _book;
	}
	
	public String getBookId()
	{
		return _bookId;
	}
	
	public String getBookVersion()
	{
		return _bookVersion;
	}
	
	public String getCourse()
	{
		return _course;
	}
	
	public String getEndPoint()
	{
		return _endPoint;
	}
	
	public String getPassword()
	{
		return _password;
	}
	
	/**
	 * Optional parameters are added only when non-empty, and the first one added gets "?" while
	 * later ones get "&". `actor`, `endpoint` and `auth` are always added, so the result is never
	 * empty. For example, with appId "a1", book "My Book" and the other book fields empty, it
	 * starts "?appId=a1&book=My%20Book&actor=".
	 */
	public String getQuizzConnectionParams()
	{
		String parameters = "";
	
		String concatenationLetter = "?";
		if (false == TextUtils.isEmpty(_appId))
		{
			// Unlike the other values, `appId` is appended without `Uri.encode`.
			parameters += concatenationLetter + "appId=" + _appId;
			concatenationLetter = "&";
		}
		
		if (false == TextUtils.isEmpty(_book))
		{
			parameters += concatenationLetter + "book=" + Uri.encode(_book);
			concatenationLetter = "&";
		}
		
		if (false == TextUtils.isEmpty(_bookVersion))
		{
			parameters += concatenationLetter + "book-version=" + Uri.encode(_bookVersion);
			concatenationLetter = "&";
		}

		if (false == TextUtils.isEmpty(_course))
		{
			parameters += concatenationLetter + "course=" + Uri.encode(_course);
			concatenationLetter = "&";
		}
		
		if (false == TextUtils.isEmpty(_bookId))
		{
			parameters += concatenationLetter + "book-id=" + Uri.encode(_bookId);
			concatenationLetter = "&";
		}
		
		String actorParam = "";
		// The `account` block is included when either the home page or the account name is
		// non-empty, so the other of the two may still be null. A null value comes back from
		// jsonEscape as null and is written into the JSON as the text null.
		if (false == TextUtils.isEmpty(_accountHomePage) || false == TextUtils.isEmpty(_accountName))
		{
			actorParam = "{ \"name\" : [\"" + jsonEscape(_actorName) + "\"], \"mbox\" : [\"mailto:" + jsonEscape(_actorMail) + "\"], \"account\" : { \"homePage\" : [\"" + jsonEscape(_accountHomePage) + "\"], \"name\" : [\"" + jsonEscape(_accountName) + "\"] } }";
		}
		else
		{
			actorParam = "{ \"name\" : [\"" + jsonEscape(_actorName) + "\"], \"mbox\" : [\"mailto:" + jsonEscape(_actorMail) + "\"] }";
		}
		
		parameters += concatenationLetter + "actor=" + Uri.encode(actorParam);
		concatenationLetter = "&";
		
		parameters += concatenationLetter + "endpoint=" + Uri.encode(_webServerEndpoint);
		concatenationLetter = "&";
		
		// Builds "user:password", turns it into bytes with the platform default charset, and
		// Base64-encodes the result. NO_WRAP keeps line breaks out of the value before it is
		// URL-encoded.
		String credentials = _userName + ":" + _password;
		String base64Encoded = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		parameters += concatenationLetter + "auth=" + Uri.encode(base64Encoded);
		
		return parameters;
	}
	
	/**
	 * Escapes only backslashes and double quotes so that a value stays inside its JSON string.
	 * Backslashes must be escaped first. Otherwise the backslash added before a quote would be
	 * doubled, and a"b would become a\\"b instead of a\"b.
	 */
	private static String jsonEscape(String value)
	{
		if (value == null)
		{
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	public String getUserName()
	{
		return _userName;
	}
	
	public String getWebServerEndpoint()
	{
		return _webServerEndpoint;
	}
	
	public void setAccountHomePage(String accountHomePage)
	{
		_accountHomePage = accountHomePage;
	}
	
	public void setAccountName(String accountName)
	{
		_accountName = accountName;
	}
	
	public void setActorMail(String actorMail)
	{
		_actorMail = actorMail;
	}
	
	public void setActorName(String actorName)
	{
		_actorName = actorName;
	}
	
	public void setAppId(String appId)
	{
		_appId = appId;
	}
	
	public void setBook(String book)
	{
		_book = book;
	}
	
	public void setBookId(String bookId)
	{
		_bookId = bookId;
	}
	
	public void setBookVersion(String bookVersion)
	{
		_bookVersion = bookVersion;
	}
	
	public void setCourse(String course)
	{
		_course = course;
	}
	
	public void setEndPoint(String endPoint)
	{
		_endPoint = endPoint;
	}
	
	public void setPassword(String password)
	{
		_password = password;
	}
	
	public void setUserName(String userName)
	{
		_userName = userName;
	}
	
	public void setWebServerEndpoint(String webServerEndpoint)
	{
		_webServerEndpoint = webServerEndpoint;
	}
}
