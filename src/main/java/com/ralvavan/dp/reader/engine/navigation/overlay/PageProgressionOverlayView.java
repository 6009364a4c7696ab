/*
 * A frame overlay that dims a page with translucent black and shows a circular progress bar, or a
 * no-connection icon when offline, while the page's resources load, then clears itself. updateUI
 * stores the page and picks one of three paths: stay visible while resources are missing, show
 * briefly and hide after the reader settings' timeout when they are present, or hide at once. Page
 * status property listeners drive later changes: download progress and availability while
 * resources are missing, and the loaded element count once they are present. A connectivity
 * listener is registered only while the view is attached to a window. setModel unbinds the
 * listeners from the current page before updateUI switches to the new page.
 */
package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.connection.ConnectivityListener;
import com.ralvavan.utils.widgets.spinner.CycleProgressBar;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

@SuppressLint("ViewConstructor")
public class PageProgressionOverlayView extends FrameLayout
{
	private ImageView _noConnectionImageView;
	private CycleProgressBar _resourcesProgressBar;
	private Page _model;

	/**
	 * Runs the delayed hide scheduled by updateUI.
	 */
	private Handler _handler = SafeHandler.getInstance().createHandler();

	/**
	 * When false, updateUI hides the overlay at once for pages whose resources are already
	 * available.
	 */
	private boolean _shouldShowProgress = true;

	PropertyChangeListener _leLoadedListener = new PropertyChangeListener()
	{
		@SuppressLint("NewApi")
		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			// Hides once more than 80% of layout elements are loaded, then stops listening.
			// Example: 9 of 10 gives 0.9 and hides; 8 of 10 gives exactly 0.8 and does not.
			float numberOfLayoutElementsLoaded = (float) ((int) event.getNewValue());
			float percentageLEsLoaded = numberOfLayoutElementsLoaded / (_model.getLayoutElements().size() * 1.0f);

			if (percentageLEsLoaded > 0.8f)
			{
				hideView();
				_model.getStatus().removePropertyChangeListener(this);
			}
		}
	};

	PropertyChangeListener _resourcesProgressListener = new PropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			int resourcesProgress = (int) event.getNewValue();
			// The first progress event switches the bar from indeterminate to determinate.
			_resourcesProgressBar.setIndeterminateEnabled(false);
			_resourcesProgressBar.setProgress(resourcesProgress);
		}
	};

	PropertyChangeListener _resourcesAvailableListener = new PropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			if ((boolean) event.getNewValue())
				hideView();
			else
				showView();
		}
	};

	private ConnectivityListener.OnConnectivityChangedListener _connectionListener = new ConnectivityListener.OnConnectivityChangedListener()
	{
		@Override
		public void onConnectivityChanged(boolean isConnected)
		{
			// Connectivity changes re-evaluate the current page; showView then picks the icon or
			// the spinner.
			if(_model != null)
			{
				if (!_model.getStatus().isResourcesAvailable())
					showView();
				else
					hideView();
			}
		}
	};

	/**
	 * Runnable that hide the view
	 */
	protected Runnable _hideViewRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			hideView();
		}
	};


	public PageProgressionOverlayView(Context context)
	{
		super(context);
		buildUI();
	}

	/**
	 * Constructor
	 * 
	 * @param shouldShowProgress: Does the task must call hideView method once resources are available 
	 */
	public PageProgressionOverlayView(Context context, boolean shouldShowProgress)
	{
		super(context);
		_shouldShowProgress = shouldShowProgress;
		buildUI();
	}

	private void buildUI()
	{
		// Alpha 100 of 255 gives a partial black dim.
		setBackgroundColor(Color.argb(100, 0, 0, 0));

		_resourcesProgressBar = new CycleProgressBar(getContext());
		// Both children are 45 dp squares centred on top of each other; the show and hide methods
		// keep at most one visible.
		FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(45), Pixels.convertDipsToPixels(45), Gravity.CENTER);
		_resourcesProgressBar.setLayoutParams(progressBarParams);

		_noConnectionImageView = new ImageView(getContext());
		FrameLayout.LayoutParams noConnectionParams = new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(45), Pixels.convertDipsToPixels(45), Gravity.CENTER);
		_noConnectionImageView.setLayoutParams(noConnectionParams);
		_noConnectionImageView.setVisibility(View.GONE);
		_noConnectionImageView.setImageResource(R.drawable.afdpreaderengine_no_connection);

		addView(_resourcesProgressBar);
		addView(_noConnectionImageView);
	}

	@SuppressLint("NewApi")
	private void hideView()
	{
		_resourcesProgressBar.setVisibility(View.GONE);
		_noConnectionImageView.setVisibility(View.GONE);

		setBackgroundColor(Color.TRANSPARENT);
	}

	private boolean isConnected()
	{
		// True only when an active network exists and is both available and connected.
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return ((netInfo != null) && netInfo.isAvailable() && netInfo.isConnected());
	}

	@SuppressLint("NewApi")
	private void showView()
	{
		// The icon appears only when offline with a page whose resources are missing; in every
		// other case the spinner shows. The dim background is restored either way.
		if(!isConnected() && _model != null && !_model.getStatus().isResourcesAvailable())
		{
			_resourcesProgressBar.setVisibility(View.GONE);
			_noConnectionImageView.setVisibility(View.VISIBLE);
		}
		else
		{
			_resourcesProgressBar.setVisibility(View.VISIBLE);
			_noConnectionImageView.setVisibility(View.GONE);
		}

		this.setBackgroundColor(Color.argb(100, 0, 0, 0));
	}

	/**
	 * Which listeners are bound depends on resource availability at bind time.
	 * unbindPagePropertiesListener() removes every listener that may have been bound.
	 */
	public void bindPagePropertiesListener()
	{
		// Must run after _model is set, since the availability check picks which listeners to add.
		if (_model != null && _model.getStatus() != null)
		{
			if (!_model.getStatus().isResourcesAvailable())
			{
				_model.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESPROGRESS.toString(), _resourcesProgressListener);
				_model.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), _resourcesAvailableListener);
			}
			else
				_model.getStatus().addPropertyChangeListener(PageStatus.Properties.NBLELOADED.toString(), _leLoadedListener);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Registered only while attached, so a detached overlay gets no connectivity callbacks.
		DispatchListenersManager.getInstance().addListener(ConnectivityListener.OnConnectivityChangedListener.class, _connectionListener);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		DispatchListenersManager.getInstance().removeListener(ConnectivityListener.OnConnectivityChangedListener.class, _connectionListener);
	}

	public void removeIndeterminateState()
	{
		_resourcesProgressBar.removeIndeterminateState();
	}

	public void resetProgressBar()
	{
		// Resets to zero and back to the indeterminate state.
		if(_resourcesProgressBar != null)
		{
			_resourcesProgressBar.setProgress(0);
			_resourcesProgressBar.setIndeterminateEnabled(true);
		}
	}

	public void setModel(Page model)
	{
		// A null model is ignored, keeping the current page and its listeners. Unbinding comes
		// before updateUI because it works on the page that updateUI replaces.
		if (model != null)
		{
			resetProgressBar();

			unbindPagePropertiesListener();
			updateUI(model);
		}
	}

	public void unbindPagePropertiesListener()
	{
		if (_model != null && _model.getStatus() != null)
		{
			if (!_model.getStatus().isResourcesAvailable())
			{
				_model.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESPROGRESS.toString(), _resourcesProgressListener);
				_model.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), _resourcesAvailableListener);
			}
			else
			{
				_model.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESPROGRESS.toString(), _resourcesProgressListener);
				_model.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), _resourcesAvailableListener);
				_model.getStatus().removePropertyChangeListener(PageStatus.Properties.NBLELOADED.toString(), _leLoadedListener);
			}
		}
	}

	public void updateUI(Page model)
	{
		// Assigned before any checks; a null model falls through to the hide branch and binds
		// nothing.
		_model = model;

		if ((model != null) && !model.getStatus().isResourcesAvailable())
		{
			// Restores progress already made, so a rebound page does not restart from the
			// indeterminate state.
			if (_model.getStatus().getResourcesProgress() > 0)
			{
				_resourcesProgressBar.setIndeterminateEnabled(false);
				_resourcesProgressBar.setProgress(_model.getStatus().getResourcesProgress());
			}

			// Cancels a pending delayed hide so it cannot clear the overlay while resources are
			// still missing.
			_handler.removeCallbacks(_hideViewRunnable);
			showView();
		}
		else if ((_model != null) && _model.getStatus().isResourcesAvailable() && _shouldShowProgress)
		{
			// With elements, the overlay shows and a hide is scheduled after the reader settings'
			// timeout; the loaded-count listener may hide it sooner. Without elements, only the
			// spinner is hidden and no listener is bound.
			if (_model.getLayoutElements().size() > 0)
			{
				resetProgressBar();
				showView();
				_handler.removeCallbacks(_hideViewRunnable);
				_handler.postDelayed(_hideViewRunnable, _model.getReaderSettings().getGlassPanTimeOut());
			}
			else
			{
				_resourcesProgressBar.setVisibility(View.GONE);
				return;
			}
		}
		else
		{
			hideView();
			return;
		}

		// Reached only when resources are missing, or when they are present and the page has
		// layout elements.
		bindPagePropertiesListener();
	}
}
