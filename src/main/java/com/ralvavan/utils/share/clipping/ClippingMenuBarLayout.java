/*
 * Lays out a row of save and share buttons for a clipped picture and keeps _viewKeys, one string
 * key per child in child order, so buttons can be removed by key or by DefaultButtonType. On a
 * click, each ShareButton asks the OnShareButtonListener for a picture on a background thread. It
 * then either shows a saved toast or posts the picture through a DefaultShare aimed at one
 * service, and re-enables itself on the UI thread. The overridden add and remove methods update
 * _viewKeys together with the children, so index i in both refers to the same view. The color
 * filter and listener are read when each button is created.
 */
package com.ralvavan.utils.share.clipping;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralvavan.framework.R;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.share.DefaultShare;
import com.ralvavan.utils.share.IShare;
import com.ralvavan.utils.share.ShareServiceFactory;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Default clipping view menu bar.
 * 
 */
public class ClippingMenuBarLayout extends LinearLayout
{
	public OnShareButtonListener				_shareButtonsListener;
	public ColorFilter							_colorFilter;

	/**
	 * Tag key under which each child stores its string key; the addView overrides read it to fill
	 * _viewKeys.
	 */
	public static final int						SHAREVIEW_TAG_KEY	= R.id.afau_clipping_menubar_element_tag;

	public static enum DefaultButtonType
	{
		TYPE_SHARE_FACEBOOK, TYPE_SHARE_TWITTER, TYPE_SHARE_MAIL, TYPE_SAVE_FILE, TYPE_SHARE_ALL;

		/**
		 * Maps each button type to its built-in icon; every constant has a case, so -1 is never
		 * returned for a non-null type. ShareButton treats -1 as "use this default".
		 */
		public static int getDefaultIconeRessource(DefaultButtonType type)
		{
			int result = -1;
			switch (type)
			{
			case TYPE_SAVE_FILE:
				result = R.drawable.afau_clipping_save_button;
				break;

			case TYPE_SHARE_FACEBOOK:
				result = R.drawable.afau_clipping_share_facebook_button;
				break;

			case TYPE_SHARE_TWITTER:
				result = R.drawable.afau_clipping_share_twitter_button;
				break;

			case TYPE_SHARE_MAIL:
				result = R.drawable.afau_clipping_share_mail_button;
				break;

			case TYPE_SHARE_ALL:
				result = R.drawable.ic_share_white_24dp;
				break;
			}

			return result;
		}
	}

	/**
	 * Supplies what a button click needs, always called on a background thread: onTakePicture runs
	 * first, and the other three are used only by share buttons, and only when it returned a file.
	 */
	public static interface OnShareButtonListener
	{
		File onTakePicture(DefaultButtonType type);

		String getShareURL(DefaultButtonType type);

		String getShareBody(DefaultButtonType type);

		String getShareSubject(DefaultButtonType type);
	}

	public static ClippingMenuBarLayout createDefaultMenuBar(@NonNull Context context,
	                                                         @Nullable OnShareButtonListener shareButtonsListener)
	{
		return createDefaultMenuBar(context, null, shareButtonsListener);
	}

	/**
	 * The filter and listener are set before any button is added because each ShareButton takes
	 * them when it is built; the default order is save, mail, Facebook, Twitter, then all.
	 */
	public static ClippingMenuBarLayout createDefaultMenuBar(@NonNull Context context,
	                                                         @Nullable ColorFilter shareButtonsColorFilter,
	                                                         @Nullable OnShareButtonListener shareButtonsListener)
	{
		ClippingMenuBarLayout menuBar = new ClippingMenuBarLayout(context);
		menuBar.setColorFilter(shareButtonsColorFilter);
		menuBar.setShareButtonsListener(shareButtonsListener);
		menuBar.addView(DefaultButtonType.TYPE_SAVE_FILE);
		menuBar.addView(DefaultButtonType.TYPE_SHARE_MAIL);
		menuBar.addView(DefaultButtonType.TYPE_SHARE_FACEBOOK);
		menuBar.addView(DefaultButtonType.TYPE_SHARE_TWITTER);
		menuBar.addView(DefaultButtonType.TYPE_SHARE_ALL);

		return menuBar;
	}

	class ShareButton extends ImageView
	{
		OnShareButtonListener	_listener;
		DefaultButtonType		_service;
		IShare					_share;

		public ShareButton(Context context, int iconRessource, final DefaultButtonType service,
		                   final OnShareButtonListener listener)
		{
			super(context);

			// -1 means no custom icon, so the type's default drawable is used.
			if (iconRessource == -1)
			{
				iconRessource = DefaultButtonType.getDefaultIconeRessource(service);
			}

			_listener = listener;
			_service = service;

			setImageResource(iconRessource);

			initializeIShare(service);

			setLayoutParams(createLayoutParams());
			
			setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (_listener != null)
					{
						// The button stays disabled until the background work finishes, so
						// repeated taps do not start parallel captures.
						setEnabled(false);
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								// Runs off the UI thread; for the save button the returned file is
								// not used, and the toast shows whatever is returned.
								File picture = _listener.onTakePicture(_service);

								if (DefaultButtonType.TYPE_SAVE_FILE == _service)
								{
									post(new Runnable()
									{
										@Override
										public void run()
										{
											// toast to inform of the result
											Toast.makeText(getContext(), R.string.afau_clipping_saved, Toast.LENGTH_SHORT)
													.show();
										}
									});
								} else if (_share != null && picture != null)
								{
									// Only share buttons that have a DefaultShare and a non-null
									// picture reach this point; the picture goes as a file URI
									// with the listener's body, subject and URL.
									Uri pictureUri = Uri.fromFile(picture);
									String shareBody = _listener.getShareBody(_service);
									String shareSubject = _listener.getShareSubject(_service);
									String shareURL = _listener.getShareURL(_service);

									_share.post(shareBody, shareSubject, shareURL, pictureUri, null);
								}

								// Re-enabling is posted back to the UI thread because View state
								// must be changed there.
								post(new Runnable()
								{
									@Override
									public void run()
									{
										setEnabled(true);
									}
								});
							}
						}).start();
					}
				}
			});
		}

		protected LinearLayout.LayoutParams createLayoutParams()
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(Pixels.convertDipsToPixels(15), 0, Pixels.convertDipsToPixels(15), 0);
			return params;
		}

		/**
		 * Needs an Activity context because of the cast. SAVE_FILE drops the share object, and
		 * Facebook, Twitter and mail each add one service. TYPE_SHARE_ALL adds none, so
		 * DefaultShare.post opens the generic send sheet.
		 */
		protected void initializeIShare(DefaultButtonType service)
		{
			// the clipping view activity is the current contextin the ShareButton
			_share = new DefaultShare((Activity) getContext());

			// if SAVE_FILE is selected
			if (DefaultButtonType.TYPE_SAVE_FILE == service)
			{
				_share = null;
			}
			// else, a share service may be selected
			else
			{
				// add the specific application to the share object
				switch (service)
				{
				case TYPE_SHARE_FACEBOOK:
					((DefaultShare) _share).addShareService(ShareServiceFactory.ShareServiceEnum.FACEBOOK);
					break;

				case TYPE_SHARE_TWITTER:
					((DefaultShare) _share).addShareService(ShareServiceFactory.ShareServiceEnum.TWITTER);
					break;

				case TYPE_SHARE_MAIL:
					((DefaultShare) _share).addShareService(ShareServiceFactory.ShareServiceEnum.GMAIL);
					break;
				}
			}
		}
	}

	public ClippingMenuBarLayout(Context context)
	{
		super(context);
	}

	public ClippingMenuBarLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public ClippingMenuBarLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * The listener applies only to buttons added after construction.
	 */
	public ClippingMenuBarLayout(Context context, OnShareButtonListener listener)
	{
		this(context);
		_shareButtonsListener = listener;
	}

	/**
	 * One key per child, kept in the same order as the children.
	 */
	List<String>	_viewKeys	= new LinkedList<String>();

	/**
	 * ViewGroup routes its other addView overloads through this one, so each key is recorded here
	 * from the child's tag.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		addView(child, index, params, (String) child.getTag(SHAREVIEW_TAG_KEY));
	}

	public void addView(View child, int index, ViewGroup.LayoutParams params, String viewKey)
	{
		super.addView(child, index, params);
		if (viewKey == null)
		{
			// Builds a fallback key from the index and the view ID: index 2 and ID 7 give "27".
			viewKey = "" + index + child.getId();
		}
		// A negative index means append, matching how ViewGroup treats it.
		_viewKeys.add(index < 0 ? _viewKeys.size() : index, viewKey);
	}

	public void addView(View child, String viewKey)
	{
		// The key travels on the tag because addView(child) reaches the override without a key
		// argument.
		child.setTag(SHAREVIEW_TAG_KEY, viewKey);
		addView(child);
	}

	public void addView(DefaultButtonType buttonType)
	{
		addView(buttonType, -1);
	}

	public void addView(DefaultButtonType buttonType, int iconeRessource)
	{
		ShareButton shareButton = new ShareButton(getContext(), iconeRessource, buttonType, _shareButtonsListener);
		// The enum name is the key, so removeView(DefaultButtonType) can find this button.
		shareButton.setTag(SHAREVIEW_TAG_KEY, buttonType.name());
		shareButton.setColorFilter(_colorFilter);
		addView(shareButton);
	}

	public void addView(DefaultButtonType buttonType, int iconeRessource, int index)
	{
		ShareButton shareButton = new ShareButton(getContext(), iconeRessource, buttonType, _shareButtonsListener);
		shareButton.setTag(SHAREVIEW_TAG_KEY, buttonType.name());
		shareButton.setColorFilter(_colorFilter);
		addView(shareButton, index);
	}

	public void addView(DefaultButtonType buttonType, int iconeRessource, int index,
	                    OnShareButtonListener shareButtonsListener)
	{
		ShareButton shareButton = new ShareButton(getContext(), iconeRessource, buttonType, shareButtonsListener);
		shareButton.setTag(SHAREVIEW_TAG_KEY, buttonType.name());
		shareButton.setColorFilter(_colorFilter);
		addView(shareButton, index);
	}

	public void addView(DefaultButtonType buttonType, int iconeRessource, OnShareButtonListener shareButtonsListener)
	{
		ShareButton shareButton = new ShareButton(getContext(), iconeRessource, buttonType, shareButtonsListener);
		shareButton.setTag(SHAREVIEW_TAG_KEY, buttonType.name());
		shareButton.setColorFilter(_colorFilter);
		addView(shareButton);
	}

	public void addView(DefaultButtonType buttonType, OnShareButtonListener shareButtonsListener)
	{
		addView(buttonType, -1, shareButtonsListener);
	}

	public void addViewAtPosition(DefaultButtonType buttonType, int index)
	{
		addView(buttonType, -1, index);
	}

	public void addViewAtPosition(DefaultButtonType buttonType, int index, OnShareButtonListener shareButtonsListener)
	{
		addView(buttonType, -1, index, shareButtonsListener);
	}

	public ColorFilter getColorFilter()
	{
		return _colorFilter;
	}

	public OnShareButtonListener getShareButtonsListener()
	{
		return _shareButtonsListener;
	}

	@Override
	public void removeAllViews()
	{
		super.removeAllViews();
		_viewKeys.clear();
	}

	@Override
	public void removeAllViewsInLayout()
	{
		super.removeAllViewsInLayout();
		_viewKeys.clear();
	}

	@Override
	public void removeView(View view)
	{
		// The index is read before removal, since the view is no longer a child afterwards.
		_viewKeys.remove(indexOfChild(view));
		super.removeView(view);
	}

	public void removeView(DefaultButtonType buttonType)
	{
		// Removes only the first child whose key equals the type's name.
		if (_viewKeys.contains(buttonType.name()))
		{
			removeViewAt(_viewKeys.indexOf(buttonType.name()));
		}
	}

	@Override
	public void removeViewAt(int index)
	{
		super.removeViewAt(index);
		_viewKeys.remove(index);
	}

	public void removeViewByKey(String key)
	{
		if (_viewKeys.contains(key))
		{
			removeViewAt(_viewKeys.indexOf(key));
		}
	}

	@Override
	public void removeViewInLayout(View view)
	{
		_viewKeys.remove(indexOfChild(view));
		super.removeViewInLayout(view);
	}

	@Override
	public void removeViews(int start, int count)
	{
		// Counts only the indexes that exist among the current children and removes at start each
		// time: start 1 and count 3 with three children remove two keys.
		for (int i = start; i >= 0 && i < (start + count) && i < getChildCount(); i++)
		{
			// keys shift down after each removal
			_viewKeys.remove(start);
		}
		super.removeViews(start, count);
	}

	@Override
	public void removeViewsInLayout(int start, int count)
	{
		for (int i = start; i >= 0 && i < (start + count) && i < getChildCount(); i++)
		{
			// keys shift down after each removal
			_viewKeys.remove(start);
		}
		super.removeViewsInLayout(start, count);
	}

	/**
	 * Affects only buttons added afterwards; existing buttons keep the filter they were given.
	 */
	public void setColorFilter(ColorFilter colorFilter)
	{
		_colorFilter = colorFilter;
	}

	/**
	 * Like the color filter, this is used only by buttons created after this call.
	 */
	public void setShareButtonsListener(OnShareButtonListener shareButtonsListener)
	{
		_shareButtonsListener = shareButtonsListener;
	}
}
