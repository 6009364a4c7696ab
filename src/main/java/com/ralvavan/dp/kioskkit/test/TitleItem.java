/*
 * Row view for one Title: the constructor adds a single full-width TextView, and updateModel
 * writes the title's name into it.
 */
package com.ralvavan.dp.kioskkit.test;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.adapter.AFIGenItem;

public class TitleItem extends LinearLayout implements AFIGenItem<Title>
{
	
	private TextView _issueTextView;
	
	public TitleItem(final Context context)
	{
		super(context);
		buildUI();
	}
	
	protected void buildUI()
	{
		_issueTextView = new TextView(getContext());
		_issueTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(_issueTextView);
	}
	
	@Override
	public void updateModel(final Title item)
	{
		// A null item leaves the text already shown unchanged rather than clearing it.
		if (item != null)
		{
			_issueTextView.setText(item.getName());
		}
	}
	
}
