/*
 * Renders one gallery group header as a horizontal row holding a separator image followed by a
 * bold title, keyed by the group's name. The constructor calls buildUI so both child views exist
 * before updateModel runs. updateModel looks the key up in the GalleryControler singleton to get
 * the group's images, colors and width, and the shared group height. It then styles and sizes this
 * row from those values.
 */
package com.ralvavan.dp.reader.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.model.gallery.AVEGalleryGroup;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.adapter.AFIGenItem;

public class GroupGalleryItem extends LinearLayout implements AFIGenItem<String> {

	private TextView _textView;
	private ImageView imageViewSeparator;

	private String _model;
	
	private int _imageWidth;

	public GroupGalleryItem(Context context) {
		super(context);

		buildUI();
	}

	/** Builds the separator image and the group title */
	public void buildUI() {

		// Instanciate the image of the separation between two groups
		imageViewSeparator = new ImageView(getContext());
		// Default separator is a 5dp strip spanning the row height; it is replaced only when both
		// the background and separator images decode.
		imageViewSeparator.setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(5),
				LayoutParams.MATCH_PARENT));

		// Instanciate the text, size 26, and bold
		_textView = new TextView(getContext());
		_textView.setTextSize(26);
		_textView.setTypeface(null, Typeface.BOLD);

		// Add the two views to the linear layout
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setOrientation(HORIZONTAL);

		this.addView(imageViewSeparator);
		this.addView(_textView);
	}

	/** @return The size of the element and his separator */
	public float getTextViewSize() {
		// Both widths are 0 until the views have been laid out, so call this after layout.
		return _textView.getWidth() + imageViewSeparator.getWidth();
	}

	/** @see com.ralvavan.utils.adapter.AFIGenItem#updateModel(java.lang.Object) */
	@Override
	public void updateModel(String model) {
		_model = model;
		AVEGalleryGroup aveGalleryGroup = GalleryControler.getInstance().getGroupOfKey(_model);
		_imageWidth = GalleryControler.getInstance().getSizeOfGroup(_model);

		_textView.setText(_model);
		// on instancie l'image de fond
		Bitmap backBitmap = BitmapFactory.decodeFile(aveGalleryGroup.getImage());
		// decodeFile yields null for a missing or unreadable file, in which case the row falls
		// back to the plain group color and keeps its current separator.
		if (backBitmap != null) {
			BitmapDrawable backDrawable = new BitmapDrawable(getContext().getResources(), backBitmap);
			// Change the image of the separation between two groups
			Bitmap separatorBitmap = BitmapFactory.decodeFile(aveGalleryGroup.getSeparator());
			if (separatorBitmap != null) {
				imageViewSeparator.setImageBitmap(separatorBitmap);
				imageViewSeparator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						GalleryControler.getInstance().getGroupHeight()));
			}

			AQViewUtils.setBackgroundDrawable(this, backDrawable);
		} else
			this.setBackgroundColor(aveGalleryGroup.getColor());

		// Both branches above set a background, so getBackground is non-null here; DST_OVER paints
		// the group color behind the existing pixels, filling transparent areas of the image.
		getBackground().setColorFilter(aveGalleryGroup.getColor(), PorterDuff.Mode.DST_OVER);
		_textView.setTextColor(aveGalleryGroup.getTextColor());
		_textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// The row's size comes from the controller's per-group width and shared height, not from
		// the title's length.
		this.setLayoutParams(new ViewGroup.LayoutParams(_imageWidth, GalleryControler.getInstance().getGroupHeight()));
		this.invalidate();
	}

}
