/*
 * Gathers the parts of a mail action: a subject and a body set through setters, and to, cc and bcc
 * address lists that start empty and, being final, are never replaced.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.ArrayList;
import java.util.List;

public class AveActionSendMail extends AveActionDescription
{
	private String _subject;
	private String _body;
	private final List<String> _to = new ArrayList<String>();
	private final List<String> _cc = new ArrayList<String>();
	private final List<String> _bcc = new ArrayList<String>();

	public String getSubject()
	{
		return _subject;
	}

	public void setSubject(String subject)
	{
		_subject = subject;
	}

	public String getBody()
	{
		return _body;
	}

	public void setBody(String body)
	{
		_body = body;
	}

	/** The lists are filled in place by the parser. */
	public List<String> getTo()
	{
		// Returns the held list itself rather than a copy, so adding to it or clearing it changes
		// this action's recipients.
		return _to;
	}

	public List<String> getCC()
	{
		return _cc;
	}

	public List<String> getBCC()
	{
		return _bcc;
	}

	public AveActionSendMail()
	{
		super(ACTION_TYPE_SENDMAIL);
	}

	private static final long serialVersionUID = 1L;
}
