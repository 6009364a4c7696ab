/*
 * Carries a Fresco scale type across a shared-element transition and applies it while the
 * transition runs. When a snapshot is captured from a TransformDraweeView, the parent's parcel is
 * wrapped in a Bundle together with the scale type's name. onCreateSnapshotView unwraps the Bundle
 * and tags the snapshot view with the ScaleType. onSharedElementStart saves each receiving view's
 * own scale type into endScaleType and applies the snapshot's. onSharedElementEnd puts the saved
 * types back, matching them to views by position.
 */
package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.transition;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.facebook.drawee.drawable.ScalingUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Deprecated
public class TransformSharedElementCallback extends RejectSharedElementCallback {

    /**
     * Gives each listed Fresco scale type a name that can be stored in a Bundle and turned back
     * into the same ScaleType with valueOf.
     */
    private enum EnumScaleType {
        FIT_XY(ScalingUtils.ScaleType.FIT_XY),
        FIT_START(ScalingUtils.ScaleType.FIT_START),
        FIT_CENTER(ScalingUtils.ScaleType.FIT_CENTER),
        FIT_END(ScalingUtils.ScaleType.FIT_END),
        CENTER(ScalingUtils.ScaleType.CENTER),
        CENTER_INSIDE(ScalingUtils.ScaleType.CENTER_INSIDE),
        CENTER_CROP(ScalingUtils.ScaleType.CENTER_CROP),
        FOCUS_CROP(ScalingUtils.ScaleType.FOCUS_CROP);

        private final ScalingUtils.ScaleType _scaleType;

        EnumScaleType(ScalingUtils.ScaleType scaleType) {
            _scaleType = scaleType;
        }

        public static EnumScaleType getEnumScaleType(ScalingUtils.ScaleType scaleType) {
            if (scaleType == ScalingUtils.ScaleType.FIT_XY) {
                return FIT_XY;
            } else if (scaleType == ScalingUtils.ScaleType.FIT_START) {
                return FIT_START;
            } else if (scaleType == ScalingUtils.ScaleType.FIT_CENTER) {
                return FIT_CENTER;
            } else if (scaleType == ScalingUtils.ScaleType.FIT_END) {
                return FIT_END;
            } else if (scaleType == ScalingUtils.ScaleType.CENTER) {
                return CENTER;
            } else if (scaleType == ScalingUtils.ScaleType.CENTER_INSIDE) {
                return CENTER_INSIDE;
            } else if (scaleType == ScalingUtils.ScaleType.CENTER_CROP) {
                return CENTER_CROP;
            } else if (scaleType == ScalingUtils.ScaleType.FOCUS_CROP) {
                return FOCUS_CROP;
            }

            // Null and any scale type not listed above fall back to FIT_CENTER.
            return FIT_CENTER;
        }

        public ScalingUtils.ScaleType getScaleType() {
            return _scaleType;
        }
    }

    private final static String BUNDLE_SNAPSHOT_FRESCO_SCALE_TYPE = "sharedElement:snapshot:frescoScaleType";
    private final static String BUNDLE_SNAPSHOT_SUPER_PARCEL = "sharedElement:snapshot:superParcel";

    /**
     * Holds one entry per processed shared element, in the same order. Each entry is the view's
     * own scale type saved by onSharedElementStart, or null where nothing was replaced;
     * onSharedElementEnd reads them back.
     */
    private List<ScalingUtils.ScaleType> endScaleType = new ArrayList<>();

    @Override
    public Parcelable onCaptureSharedElementSnapshot(View sharedElement, Matrix viewToGlobalMatrix, RectF screenBounds) {
        // Any other element gets the parent's snapshot as it is.
        Parcelable superParcel = super.onCaptureSharedElementSnapshot(sharedElement, viewToGlobalMatrix, screenBounds);
        if (!(sharedElement instanceof TransformDraweeView)) {
            return superParcel;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_SNAPSHOT_SUPER_PARCEL, superParcel);
        bundle.putString(BUNDLE_SNAPSHOT_FRESCO_SCALE_TYPE, EnumScaleType.getEnumScaleType(((TransformDraweeView) sharedElement).getFrescoScaleType()).name());

        return bundle;
    }

    @Override
    public View onCreateSnapshotView(Context context, Parcelable snapshot) {
        View ret;
        // A Bundle without the wrapped parent parcel goes whole to the parent, so Bundles lacking
        // that key are handled as before.
        if (!(snapshot instanceof  Bundle)) {
            return super.onCreateSnapshotView(context, snapshot);
        }

        Bundle bundle = (Bundle) snapshot;
        Parcelable superParcel = bundle.getParcelable(BUNDLE_SNAPSHOT_SUPER_PARCEL);
        if (superParcel == null) {
            return super.onCreateSnapshotView(context, snapshot);
        }

        ret = super.onCreateSnapshotView(context, superParcel);

        String scalePropBuf = bundle.getString(BUNDLE_SNAPSHOT_FRESCO_SCALE_TYPE);
        if (scalePropBuf != null) {
            // The stored name comes from an EnumScaleType constant, so valueOf maps it back.
            // onSharedElementStart looks for this tag.
            ret.setTag(EnumScaleType.valueOf(scalePropBuf).getScaleType());
        }

        return ret;
    }

    @Override
    public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
        super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots);

        if (sharedElementNames == null || sharedElements == null || sharedElementSnapshots == null) {
            return;
        }

        // Walks the elements and the saved types together and stops at the shorter list; a null
        // entry leaves its view as it is.
        Iterator<View> it = sharedElements.iterator();
        Iterator<ScalingUtils.ScaleType> itScaleType = endScaleType.iterator();
        while (it.hasNext() && itScaleType.hasNext()) {
            View view = it.next();
            ScalingUtils.ScaleType scaleType = itScaleType.next();
            if (view instanceof TransformDraweeView && scaleType != null) {
                ((TransformDraweeView) view).setFrescoScaleType(scaleType);
            }
        }

    }

    @Override
    public void onSharedElementStart(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
        super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots);
        // Cleared before the null check so that values from an earlier transition are never
        // restored.
        endScaleType.clear();

        if (sharedElementNames == null || sharedElements == null || sharedElementSnapshots == null) {
            return;
        }

        // Pairs each element with its snapshot by position. Only a drawee whose snapshot is tagged
        // with a ScaleType has its current type saved and replaced.
        Iterator<View> it = sharedElements.iterator();
        Iterator<View> itSnapshot = sharedElementSnapshots.iterator();
        while (it.hasNext() && itSnapshot.hasNext()) {
            View view = it.next();
            View snapshot = itSnapshot.next();
            if (snapshot == null) {
                // A null entry keeps endScaleType aligned with sharedElements.
                endScaleType.add(null);
                continue;
            }

            Object tag = snapshot.getTag();
            if (tag != null && tag instanceof ScalingUtils.ScaleType && view instanceof TransformDraweeView) {
                TransformDraweeView draweeView = (TransformDraweeView) view;
                ScalingUtils.ScaleType scaleType = (ScalingUtils.ScaleType) tag;
                endScaleType.add(draweeView.getFrescoScaleType());
                draweeView.setFrescoScaleType(scaleType);
            } else {
                // keep endScaleType aligned with sharedElements
                endScaleType.add(null);
            }
        }
    }
}
