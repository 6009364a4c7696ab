/*
 * Works out which player should open a document folder and builds the Intent that launches it.
 * Callers first add options through the putExtra methods, which all write into one shared Intent,
 * then call start. Start runs detection on a new thread, picks the activity class from the
 * detected Reader and hands the finished Intent to the listener. Detection looks for description
 * files in the folder and, for comics, parses the comic description with a SAX handler to list
 * compatible devices.
 */
package com.ralvavan.dp.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.reader.engine.DocumentHistoryEntry;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.stats.StatOperationFactory;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.playeranime.MainPlayerGL;
import com.ralvavan.playerscreen.PlayerScreenActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The implementation IReaderFactory to get the corresponding intent class to read a document.
 */
public class ReaderFactory extends IReaderFactory
{
	/**
	 * Single Intent that every putExtra method writes into and that start completes and hands out,
	 * so a second start call works on this same object.
	 */
	private Intent _intent;
	/**
	 * Merged into the Intent after the reader-specific extras, so any of its keys that collide
	 * with AvePath or ExtraDocumentPath replace them.
	 */
	private Bundle _extras;
	private Context _context;
	private String _docPath;

	/**
	 * @param context Needed to get reader.
	 * @param docPath Needed to get reader. 
	 */
	public ReaderFactory(Context context, String docPath)
	{
		_intent = new Intent();
		_context = context;
		_docPath = docPath;
		_extras = new Bundle();
	}

	/**
	 * Ensures we display the glasspane in the following reading session.
	 */
	@Override
	public void enableGlasspane()
	{
		_intent.putExtra("ExtraGlasspaneBars", Glasspane.defaultBars);
	}

	/**
	 * Both listener callbacks arrive on the new thread, not the caller's; any exception from
	 * detection, checked or unchecked, goes to onDocTypeDeterminationException.
	 */
	@Override
	public void getReaderForDocumentPath(final Context context, final String docPath, final EventsListener<Reader> listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					listener.onDocTypeDetermined(getReaderForDocumentPathSynchronous(context, docPath));
				}
				catch (Exception e)
				{
					listener.onDocTypeDeterminationException(e);
				}
			}
		}).start();
	}

	@Override
	protected Reader getReaderForDocumentPathSynchronous(Context context, String docPath)
		throws FileNotFoundException
	{
		// A missing path or a plain file fails with IllegalArgumentException before any
		// description file is looked up.
		File rootDir = new File(docPath);
		if (!rootDir.exists() || !rootDir.isDirectory())
		{
			throw new IllegalArgumentException(context.getString(R.string.afdpreaderengine_fatal_error_cant_find_document));
		}

		File projFile = new File(docPath, "documentInfo.proj");
		File zipXmlFile = new File(docPath, "documentInfo.xml");
		// Either magazine file is enough for MAGAZINES, and they are checked before the comic
		// files, so a folder holding both kinds opens as a magazine.
		if (projFile.exists() || zipXmlFile.exists())
		{
			return Reader.MAGAZINES;
		}

		// The .proj comic description is preferred; comicInfo.xml is read only when it is absent,
		// and with neither file the folder is rejected.
		File comicProjFile = new File(docPath, "comicInfo.proj");
		if (!comicProjFile.exists())
		{
			comicProjFile = new File(docPath, "comicInfo.xml");
			if (!comicProjFile.exists())
			{
				throw new FileNotFoundException(context.getString(R.string.afdpreaderengine_fatal_error_cant_parse_document) + " " + docPath);
			}
		}

		ComicInfoParser comicInfo = new ComicInfoParser();
		try
		{
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// The handler matches element names on localName, which only a namespace-aware parser
			// fills in.
			parserFactory.setNamespaceAware(true);
			XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
			try
			{
				// Do not resolve external entities while parsing the comic description
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e)
			{
				// Parser does not support these features
			}
			xmlReader.setContentHandler(comicInfo);
			xmlReader.parse(new InputSource("file://" + comicProjFile.getAbsolutePath()));
		}
		catch (Exception e)
		{
			// Parse failures are only logged; detection goes on with whatever devices were read
			// before the error, and with none read the result is COMICS_SCREEN.
			e.printStackTrace();
		}

		// No listed device, or exactly one named Screen, gives COMICS_SCREEN; anything else gives
		// COMICS_ANIME. For example [Screen] gives screen, while [Screen, GL] or [GL] gives anime.
		Reader reader = Reader.COMICS_ANIME;
		if (comicInfo.getCompatibleDevices().size() == 0)
		{
			reader = Reader.COMICS_SCREEN;
		}
		if (comicInfo.getCompatibleDevices().size() == 1)
		{
			if (comicInfo.getCompatibleDevices().get(0).equals("Screen"))
			{
				reader = Reader.COMICS_SCREEN;
			}
		}

		return reader;
	}

	@Override
	public void putExtra(String key, double value)
	{
		_intent.putExtra(key, value);
	}

	@Override
	public void putExtra(String key, int value)
	{
		_intent.putExtra(key, value);
	}

	@Override
	public void putExtra(String key, long value)
	{
		_intent.putExtra(key, value);
	}

	@Override
	public void putExtra(String key, Parcelable value)
	{
		_intent.putExtra(key, value);
	}

	@Override
	public void putExtra(String key, Serializable value)
	{
		_intent.putExtra(key, value);
	}

	@Override
	public void putExtra(String key, String value)
	{
		_intent.putExtra(key, value);
	}

	@Override
	public void putExtra(String key, boolean value)
	{
		_intent.putExtra(key, value);
	}

	@Override
	public void putExtraDebug(String logFile)
	{
		_intent.putExtra("ExtraOptionLogEnable", true);
		_intent.putExtra("ExtraOptionLogFile", logFile);
	}

	@Override
	public void putExtraHistoryEntry(DocumentHistoryEntry entry)
	{
		_intent.putExtra("ExtraHistoryEntry", entry);
	}

	@Override
	public void putExtraIntegrityInfo(String androidHash, String issueID)
	{
		_intent.putExtra("ExtraAndroidHash", androidHash);
		_intent.putExtra("ExtraIssueID", issueID);
	}

	@Override
	public void putExtraLocation(ReaderLocation location)
	{
		_intent.putExtra("readerLocation", location);
	}

	@Override
	public void putReadingHistoryData(@NonNull ReadingHistoryData readingHistoryData) {
		_intent.putExtra("ExtraOptionReadingHistoryData", readingHistoryData);
		// The readerLocation extra is read back so that a location set earlier through
		// putExtraLocation takes precedence over the one in the history.
		ReaderLocation readerLocation = (_intent.getExtras() != null ? (ReaderLocation) _intent.getExtras().get("readerLocation") : null);
		// Only a history location of type position, in any case, with a non-empty value is
		// converted into a PagePositionLocation; other types add the history data alone.
		if (readingHistoryData.getLocation() != null
				&& readerLocation == null
				&& !TextUtils.isEmpty(readingHistoryData.getLocation()._location)
				&& readingHistoryData.getLocation()._type != null
				&& readingHistoryData.getLocation()._type.equalsIgnoreCase("position"))
			putExtraLocation(new PagePositionLocation(readingHistoryData.getLocation()._reader, readingHistoryData.getLocation()._location));
	}

	@Override
	public void registerCustomStats(StatOperationFactory statFactory, StatSettings statSettings)
	{
		_intent.putExtra("ExtraStatsFactory", statFactory);
		_intent.putExtra("ExtraStatsSettings", statSettings);
	}

	@Override
	public void start(final EventsListener<Intent> listener)
	{
		// The target class is set inside the detection callback, so the Intent is complete only
		// when the listener receives it.
		getReaderForDocumentPath(_context, _docPath, new EventsListener<Reader>()
		{
			@Override
			public void onDocTypeDeterminationException(Exception e)
			{
				listener.onDocTypeDeterminationException(e);
			}

			@Override
			public void onDocTypeDetermined(Reader reader)
			{
				// With no reader the Intent is passed on without a target class or path extra.
				if (reader != null)
				{
					switch (reader)
					{
						case COMICS_SCREEN:
							_intent.setClass(_context, PlayerScreenActivity.class);
							_intent.putExtra("AvePath", _docPath);
							_intent.putExtra("UserID", "reader@mail.example");
							break;
						case COMICS_ANIME:
							_intent.setClass(_context, MainPlayerGL.class);
							_intent.putExtra("AvePath", _docPath);
							_intent.putExtra("UserID", "reader@mail.example");
							break;
						case MAGAZINES:
							try
							{
								// The magazine activity is loaded by name at run time; if loading
								// fails the class stays unset but the document path is still
								// added.
								_intent.setClass(_context, Class.forName("com.ralvavan.dp.reader.ReaderActivity"));
							}
							catch (Exception e)
							{
								// NOTHING INTERESTING TO HANDLE
							}
							_intent.putExtra("ExtraDocumentPath", _docPath);
							break;
					}

					_intent.putExtras(_extras);
				}

				listener.onDocTypeDetermined(_intent);
			}
		});
	}

	/**
	 * Collects the type attribute of each device element met while inside a devices element;
	 * device elements outside it and those lacking a type are skipped.
	 */
	private static class ComicInfoParser extends DefaultHandler
	{
		private List<String> _devices;
		/**
		 * A single flag, so a nested devices element stops collection at its first closing tag.
		 */
		private boolean _inDevices;

		public ComicInfoParser()
		{
			_devices = new ArrayList<String>();
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		{
			if (localName.equals("devices"))
			{
				_inDevices = false;
			}
		}

		public List<String> getCompatibleDevices()
		{
			return _devices;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			if (localName.equals("devices"))
			{
				_inDevices = true;
			}
			else if (_inDevices)
			{
				if (localName.equals("device"))
				{
					if (attributes.getValue("type") != null)
					{
						_devices.add(attributes.getValue("type"));
					}
				}
			}
		}
	}
}
