/*
 * A sliding panel holding an animated tree list of TOC entries, together with the row view used
 * for each entry. Clicking a row whose entry has no children passes that entry's location to the
 * TocBarImplementation given at construction; clicks on rows with children don't navigate.
 * TocEntryView is an inner class, so reuse reads this view's color fields and the list's current
 * adapter. Each time a row is restyled, it picks the arrow, background and text colors from
 * whether the entry has children and is expanded.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.framework.utils.widgets.treelist.AnimatedTreeListView;
import com.ralvavan.framework.utils.widgets.treelist.TreeGlueAdapter;
import com.ralvavan.framework.utils.widgets.treelist.TreeListView;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.crypto.AESSimpleDraweeView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class TocView extends SlidingView {
    protected TreeListView _listView;
    protected int _itemTextColor = Color.LTGRAY;
    /**
     * Pressed and expanded text uses the item color with its luminosity scaled by 0.8.
     */
    protected int _activeTextColor = AQColorUtils.scaleLuminosity(_itemTextColor, 0.8f);
    /**
     * Black with alpha 0x80, about half opacity.
     */
    protected int _itemBackground = 0x80000000;
    /**
     * Background for pressed and expanded rows: the item background with its luminosity scaled by
     * 0.8.
     */
    protected int _activeBackground = AQColorUtils.scaleLuminosity(_itemBackground, 0.8f);
    protected TocBar.TocBarImplementation _impl;

    public TocView (Context ctx, TocBar.TocBarImplementation impl) {
        super(ctx);
        _impl = impl;
        buildUI();
    }

    private void buildUI () {
        // The list gets a 15 dip left padding, no dividers, a 16 dip vertical fading edge and a
        // transparent selector, so press feedback comes only from the row backgrounds.
        setContentView(_listView = new AnimatedTreeListView(getContext()){{
            setPadding(Pixels.convertDipsToPixels(15), 0, 0, 0);
            setDividerHeight(0);
            setFadingEdgeLength(Pixels.convertDipsToPixels(16));
            setVerticalFadingEdgeEnabled(true);
            setSelector(android.R.color.transparent);

            setOnItemClickListener (new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked item is cast to TocContent; only entries with an empty child
                    // list navigate, so tapping a parent does not jump, and a null item is
                    // ignored.
                    TocContent item = (TocContent) _listView.getAdapter().getItem(position);
                    if (item != null && item.getChildren().size() == 0)
                        _impl.goToLocation(item.getLocation());
                }
            });
        }});
    }

    public class TocEntryView extends LinearLayout {
        protected ImageView _handle;
        protected SimpleDraweeView _preview;
        protected TextView _title;
        protected TextView _subtitle;
        protected LinearLayout _contents;
        protected Drawable _backgroundDrawable;

        public TocEntryView (Context ctx) {
            super(ctx);
            final int PADDING = Pixels.convertDipsToPixels(8);
            // The thumbnail is 48 dips wide on phones and 64 otherwise; the same value is the
            // row's minimum height.
            final int THUMB_WIDTH = Pixels.convertDipsToPixels(DeviceUtils.getDeviceType(ctx) == DeviceUtils.DeviceType.PHONE ? 48 : 64);
            // StateListDrawable uses the first state that matches, so the pressed entry must come
            // before the wildcard, which covers every other state.
            _backgroundDrawable = new StateListDrawable() {{
                addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(_activeBackground));
                addState(StateSet.WILD_CARD, new ColorDrawable(_itemBackground));
            }};

            addView(_contents = new LinearLayout(ctx) {{
                setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // PADDING is split between top and bottom, for example 8 dips gives 4 above and 4
                // below.
                setPadding(0, PADDING / 2, 0, PADDING / 2);
                setMinimumHeight(THUMB_WIDTH);
                
                addView(_handle = new ImageView(ctx) {{
                    setImageResource(R.drawable.afau_popup_arrow_right);
                    // The handle is four times PADDING wide (32 dips), with PADDING on each side
                    // and the arrow centered.
                    setLayoutParams(new LayoutParams(PADDING*4, LayoutParams.MATCH_PARENT));
                    setScaleType(ScaleType.CENTER);
                    setPadding(PADDING, 0, PADDING, 0);
                    setColorFilter(_itemTextColor);
                }});

                // The preview is capped at THUMB_WIDTH, and adjustViewBounds keeps the image's
                // aspect ratio.
                addView(_preview = new AESSimpleDraweeView(ctx){{
                    setAdjustViewBounds(true);
                    setMaxWidth(THUMB_WIDTH);
                    setLayoutParams(new LayoutParams(THUMB_WIDTH, LayoutParams.MATCH_PARENT));
                }});

                    // Text column filling the rest of the row, with its title and subtitle
                    // centered vertically.
                    addView(new LinearLayout(getContext()) {{
                        setOrientation(LinearLayout.VERTICAL);
                        setGravity(Gravity.CENTER_VERTICAL);
                        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        setPadding(PADDING, 0, PADDING, 0);

                        addView(_title = new TextView(ctx) {{
                            setSingleLine();
                            setEllipsize(TextUtils.TruncateAt.END);
                        }});
                        
                        addView(_subtitle = new TextView(ctx) {{
                            setSingleLine();
                            setEllipsize(TextUtils.TruncateAt.END);
                            // The subtitle is indented by PADDING and placed PADDING below the
                            // title.
                            setPadding(PADDING, PADDING, 0, 0);
                        }});
                    }});
                }
            });
        }

        /**
         * Restyles a recycled row for content at absolute list position pos; every branch sets the
         * handle visibility, background and both text colors, so no styling from the previous
         * entry survives.
         */
        public void reuse(TocContent content, int pos) {
            // Drawable & colors
            if (content.getChildren().size() > 0) {
                    _handle.setVisibility(View.VISIBLE);

                // Expanded colors
                if (((TreeGlueAdapter)_listView.getAdapter()).isExpanded(pos)) {
                    _handle.setImageResource(R.drawable.afau_popup_arrow_down);
                    _contents.setBackgroundColor(_activeBackground);
                    _title.setTextColor(_activeTextColor);
                    _subtitle.setTextColor(_activeTextColor);
                    _handle.setColorFilter(_activeTextColor); 
                } 
                // Collapsed colors
                else {
                    _handle.setImageResource(R.drawable.afau_popup_arrow_right);
                    AQViewUtils.setBackgroundDrawable(_contents, _backgroundDrawable);
                    _title.setTextColor(_itemTextColor);
                    _subtitle.setTextColor(_itemTextColor);
                    _handle.setColorFilter(_itemTextColor);
                }
            } else {
                // Non-expandable items use the default look
                _handle.setVisibility(View.INVISIBLE);
                AQViewUtils.setBackgroundDrawable(_contents, _backgroundDrawable);
                _title.setTextColor(_itemTextColor);
                _subtitle.setTextColor(_itemTextColor);
                _handle.setColorFilter(_itemTextColor);
            }

            // Preview
            if (!TextUtils.isEmpty(content.getPreview())) {
                _preview.setVisibility(VISIBLE);
                _preview.setImageURI(Uri.fromFile(new File(content.getPreview())));
            } else
                _preview.setVisibility(GONE);

            // Texts
            _title.setText(content.getTitle());
            // A null or empty subtitle is GONE, leaving the title alone in the vertically centered
            // column.
            if (TextUtils.isEmpty(content.getSubTitle()))
                _subtitle.setVisibility(GONE);
            else {
                _subtitle.setVisibility(VISIBLE);
                _subtitle.setText(content.getSubTitle());
            }
        }

        @Override
        public String toString () {
            return _title.getText().toString();
        }
    }
}
