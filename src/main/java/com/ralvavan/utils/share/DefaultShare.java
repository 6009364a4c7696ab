/*
 * Sends a share made of text, a subject and an optional image URI through ACTION_SEND, narrowed to
 * the services added with addShareService. With no services it opens the system send sheet for
 * plain text. With exactly one service that isInstalled reports missing, it passes that service's
 * package name to startMarket. Otherwise it matches the installed activities that accept
 * image/jpeg against the wanted services and shows them in a chooser. Launch failures and any
 * other exception are caught and logged here rather than thrown to the caller.
 */
package com.ralvavan.utils.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.utils.share.ShareServiceFactory.ShareServiceEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of IShare interface.
 * 
 */
public class DefaultShare extends AbstractShare
{
	/**
	 * Services to target, in the order added; an empty list means no filtering.
	 */
	private List<ShareServiceEnum>	_applications;

	/**
	 * Default constructor.
	 * 
	 * @param activity
	 *            activity
	 */
	public DefaultShare(Activity activity)
	{
		super(activity);
		_applications = new ArrayList<ShareServiceFactory.ShareServiceEnum>();
	}

	public void addShareService(ShareServiceEnum serviceEnum)
	{
		_applications.add(serviceEnum);
	}

	@Override
	public void post(CharSequence sharedMessage, CharSequence title, String url, Uri imagePath, IShare.IShareCallback callback)
	{
		try
		{
			if (_applications.size() == 0)
			{
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
				if (imagePath != null)
				{
					shareIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
				}
				shareIntent.setType("text/plain");

				_activity.startActivity(shareIntent);
			} else if (_applications.size() == 1 && !isInstalled(_applications.get(0)))
			{
				startMarket(_applications.get(0).getPackageName());
			} else
			{
				// Get list of apps
				final List<Intent> targetedShareIntents = new ArrayList<Intent>();

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");

				// Lists every activity that can receive an image/jpeg send; each one is kept only
				// if it matches a wanted service.
				List<ResolveInfo> listInfo = _activity.getPackageManager().queryIntentActivities(shareIntent, 0);
				if (!listInfo.isEmpty())
				{
					for (ResolveInfo info : listInfo)
					{
						for (ShareServiceEnum application : _applications)
						{
							// Build intent for each app found
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("image/jpeg");

							// On garde que les applications appartenant à celles qu'on souhaite
							// afficher
							if (info.activityInfo.packageName.toLowerCase().contains(application.getPackageName())
									|| info.activityInfo.name.toLowerCase().contains(application.getPackageName()))
							{
								CharSequence messageToSend = sharedMessage;
								// When a URL is given, Facebook receives the URL instead of the
								// message as its text, with a text/plain type.
								if (application == ShareServiceEnum.FACEBOOK && !TextUtils.isEmpty(url))
								{
									messageToSend = url;
									shareIntent.setType("text/plain");
								}
								shareIntent.putExtra(Intent.EXTRA_TEXT, messageToSend);
								shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);

								// The image is attached only when the URI's path names a file that
								// exists.
								if (imagePath != null && new File(imagePath.getPath()).exists())
								{
									shareIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
								}
								shareIntent.setPackage(info.activityInfo.packageName);

								targetedShareIntents.add(shareIntent);
							}
						}
					}

					// Create the chooser
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));

					_activity.startActivity(chooserIntent);
				}
			}
		} catch (ActivityNotFoundException e)
		{
			e.printStackTrace();

		} catch (Exception e)
		{
			Log.v("VM", "Exception while sharing object");
		}

	}
}
