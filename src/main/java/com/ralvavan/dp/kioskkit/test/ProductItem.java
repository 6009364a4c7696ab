/*
 * Row view for one Product: the constructor adds a single full-width TextView, named
 * _issueTextView, and updateModel writes the product's label into it.
 */
package com.ralvavan.dp.kioskkit.test;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.utils.adapter.AFIGenItem;

public class ProductItem extends LinearLayout implements AFIGenItem<Product>
{
	
	private TextView _issueTextView;
	
	public ProductItem(final Context context)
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
	public void updateModel(final Product item)
	{
		// A null item leaves the text already shown unchanged rather than clearing it.
		if (item != null)
		{
			_issueTextView.setText(item.getLabel());
		}
	}
	
}
