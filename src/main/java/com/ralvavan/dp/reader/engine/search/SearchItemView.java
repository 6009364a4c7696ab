/*
 * List item view that shows one SearchResult: a page title, the highlighted snippet and a preview
 * image loaded from a local file. The constructor inflates the layout and looks up the three child
 * views once. updateModel fills them for each bound result, and setColors replaces the white text
 * colours set at construction.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.adapter.AFItem;
import com.ralvavan.utils.os.Task;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class SearchItemView extends AFItem<SearchResult> {

	private LinearLayout _root;
	TextView _textView;
	SimpleDraweeView _preview;
	TextView _titleTextView;
    Task<String, Bitmap> _task = null;

	public SearchItemView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is passed, so the layout_ attributes on the XML root are not applied when it
		// is added.
		_root = (LinearLayout) inflater.inflate(R.layout.afdpreaderengine_search_item_view, null);

		addView(_root);
		_preview = (SimpleDraweeView) _root.findViewById(R.id.afdpreaderengine_search_item_view_preview);
		_textView = (TextView) _root.findViewById(R.id.afdpreaderengine_search_item_view_text);
		_titleTextView = (TextView) _root.findViewById(R.id.afdpreaderengine_search_item_view_title_text);
        _titleTextView.setTextColor(Color.WHITE);
		_textView.setTextColor(Color.WHITE);
	}

	public void setColors(@ColorInt int titleColor, @ColorInt int textColor) {
		_titleTextView.setTextColor(titleColor);
		_textView.setTextColor(textColor);
	}


	@Override
	public void updateModel(SearchResult model) {
        // The string resource is used as a format pattern, with the page name as its only
        // argument.
        _titleTextView.setText(String.format(getResources().getString(R.string.afdpreader_search_view_item_page_label), model.getPageName()));
        // The snippet holds the bold and font tags produced by the search query; CRLF pairs become
        // spaces so the text reads as one run.
        _textView.setText(Html.fromHtml(model.getSnippet().replaceAll("\\r\\n", " ")));
        // The preview path is an absolute file path, built in LocalIndexDB by joining the document
        // folder and the stored relative path.
        _preview.setImageURI(Uri.fromFile(new File(model.getPreviewPath())));
	}

}
