/*
 * Carries a GradientOverlayDraweeView's overlay alpha through an activity shared element
 * transition. When a snapshot is captured, the alpha is packed with the normal snapshot into a
 * Bundle, and when the snapshot view is rebuilt the alpha becomes that view's tag.
 * onSharedElementStart sets each matching view to its snapshot's alpha and remembers the view's
 * own value. onSharedElementEnd then restores those values, so the two calls share endOverlayAlpha
 * and must come in start-then-end order.
 */
package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.transition;

import android.annotation.TargetApi;
import android.app.SharedElementCallback;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.GradientOverlayDraweeView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class that provides some additional support for the overlay transition
 * 
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class OverlaySharedElementCallback extends SharedElementCallback
{
	private static final String							BUNDLE_SNAPSHOT_OVERLAY_ALPHA	= "sharedElement:snapshot:overlayalpha";
	private static final String							BUNDLE_SNAPSHOT_SUPER_PARCEL	= "sharedElement:snapshot:superparcel";

	/**
	 * One entry per shared element in list order, null where no alpha was changed, so positions
	 * line up with sharedElements at the end.
	 */
	private List<Integer /* overlayAlpha */>	endOverlayAlpha									= new ArrayList<Integer>();

	@Override
	public Parcelable onCaptureSharedElementSnapshot(View sharedElement, Matrix viewToGlobalMatrix, RectF screenBounds)
	{
		Parcelable parcelable = super.onCaptureSharedElementSnapshot(sharedElement,viewToGlobalMatrix,screenBounds);



		// Other views keep the plain super snapshot.
		if (sharedElement instanceof GradientOverlayDraweeView)
		{
			Bundle bundle = new Bundle();
			bundle.putParcelable(BUNDLE_SNAPSHOT_SUPER_PARCEL,parcelable);
			bundle.putInt(BUNDLE_SNAPSHOT_OVERLAY_ALPHA,((GradientOverlayDraweeView) sharedElement).getOverlayAlpha());
			parcelable = bundle;
		}


		return parcelable;

	}

	@Override
	public View onCreateSnapshotView(Context context, Parcelable snapshot)
	{
		if (!(snapshot instanceof Bundle))
		{
			return super.onCreateSnapshotView(context,snapshot);
		}
		else
		{
			Bundle bundle = (Bundle) snapshot;
			Parcelable superParcel = bundle.getParcelable(BUNDLE_SNAPSHOT_SUPER_PARCEL);

			// A Bundle without the wrapped parcel was not built by this class and goes to super
			// unchanged.
			if (superParcel == null)
			{
				return super.onCreateSnapshotView(context, snapshot);
			}
			else
			{
				View createdView = super.onCreateSnapshotView(context,superParcel);
				// -1 marks an absent alpha, and then no tag is set.
				final int alpha = bundle.getInt(BUNDLE_SNAPSHOT_OVERLAY_ALPHA,-1);

				if (alpha != -1)
				{
					// Read back as the snapshot's tag in onSharedElementStart.
					createdView.setTag(alpha);
				}
				return createdView;
			}

		}
	}

	@Override
	public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots)
	{
		super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots);

		if (sharedElementNames != null && sharedElements != null && sharedElementSnapshots != null)
		{

			Iterator<View> viewIterator = sharedElements.iterator();
			Iterator<Integer /* overlay alpha */> overlayIterator = endOverlayAlpha.iterator();

			// Stops at the shorter list, pairing view i with saved alpha i.
			while(viewIterator.hasNext() && overlayIterator.hasNext())
			{
				View view = viewIterator.next();
				Integer overlayAlpha = overlayIterator.next();


				if (view instanceof GradientOverlayDraweeView && overlayAlpha != null)
				{
					((GradientOverlayDraweeView) view).setOverlayAlpha(overlayAlpha);
				}
			}



		}
	}

	@Override
	public void onSharedElementStart(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots)
	{
		super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots);

		// Drops values from any earlier transition so the positions match this one.
		endOverlayAlpha.clear();

		if (sharedElementNames != null && sharedElements != null && sharedElementSnapshots != null)
		{



			Iterator<View> viewIterator = sharedElements.iterator();
			Iterator<View> snapshotIterator = sharedElementSnapshots.iterator();

			while(viewIterator.hasNext() && snapshotIterator.hasNext())
			{
				View view = viewIterator.next();
				View snapshot = snapshotIterator.next();

				boolean overlayUpdated = false;
				if (snapshot != null)
				{
					Object tag = snapshot.getTag();
					// Only snapshots rebuilt through the bundle path above carry an Integer tag.
					if (tag != null && tag instanceof Integer)
					{


						if (view instanceof GradientOverlayDraweeView)
						{
							GradientOverlayDraweeView gradientOverlayDraweeView = (GradientOverlayDraweeView) view;
							int initialOverlay = gradientOverlayDraweeView.getOverlayAlpha();
							endOverlayAlpha.add(initialOverlay);

							int overlayAlpha = (int) tag;
							gradientOverlayDraweeView.setOverlayAlpha(overlayAlpha);
							overlayUpdated = true;
						}
					}
				}

				if (!overlayUpdated)
				{

					// The placeholder keeps the list aligned; onSharedElementEnd skips null
					// entries.
					endOverlayAlpha.add(null);
				}
			}
		}

	}

}
