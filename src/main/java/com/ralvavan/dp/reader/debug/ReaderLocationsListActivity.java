/*
 * Takes all its data from static fields, which the caller must set before starting it. The
 * document supplies thumbnails, the location list supplies the rows and their count, and the
 * reader view receives the chosen location. onCreate builds a RecyclerView in code with a linear
 * layout manager and a LocationsAdapter. Each row is a LocationItemView that shows a thumbnail and
 * the location's text.
 */
package com.ralvavan.dp.reader.debug;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Debug activity listing reader locations; selecting one closes the list
 * and moves the reader view to that location.
 */

public class ReaderLocationsListActivity extends AppCompatActivity {


	/**
	 * Every row asks this document for its thumbnail file, so it must be set before the list lays
	 * out.
	 */
	public static AVEDocument sDocument;
	/**
	 * The order of this list gives the row order, and it must be non-null because getItemCount
	 * calls size on it.
	 */
	public static List<ReaderLocation> sLocations;
	/**
	 * Receives goToLocation when a row is tapped.
	 */
	public static ReaderView sReaderView;
	public static final String EXTRA_LOCATIONS = "ExtraLocations";

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Intent intent = getIntent();
		Collection locations = (Collection) intent.getSerializableExtra(EXTRA_LOCATIONS);


		// The instance initializer of this anonymous subclass sets the layout manager and adapter
		// while the view is being constructed.
		RecyclerView recyclerView = new RecyclerView(this) {
			{
				LayoutManager lMgr = new LinearLayoutManager(ReaderLocationsListActivity.this);
				setLayoutManager(lMgr);
				setAdapter(new LocationsAdapter(ReaderLocationsListActivity.this));
			}

		};



		setContentView(recyclerView);

	}



	static class LocationItemView extends LinearLayout {

		SimpleDraweeView _cover;
		TextView _title;
		public LocationItemView(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// The cover is 200 px wide with an aspect ratio of 0.75 (width over height), so it is
			// about 200 / 0.75 ≈ 267 px tall.
			_cover = new SimpleDraweeView(context) {
				{
					this.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
					setAspectRatio(0.75f);
				}
			};

			_title = new TextView(context);

			addView(_cover);
			addView(_title);

		}

		/**
		 * Called on every bind, so a reused view gets the new image, text and click listener; the
		 * listener captures this loc.
		 */
		public void recycle(final ReaderLocation loc){

			File thumbnail = sDocument.getThumbnailForLocation(getContext(), loc);
			Uri thumbnailUri = Uri.fromFile(thumbnail);
			_cover.setImageURI(thumbnailUri);
			_title.setText(loc.toString());
			// The cast works because the adapter builds rows with this activity as their context.
			// The list closes before the reader moves.
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ReaderLocationsListActivity) getContext()).finish();
					sReaderView.goToLocation(loc);
				}
			});
		}
	}

	/**
	 * A plain holder; all binding happens in LocationItemView.recycle.
	 */
	static class LocationItemViewHolder extends RecyclerView.ViewHolder {

		public LocationItemViewHolder(View itemView) {
			super(itemView);
		}
	}

	static class LocationsAdapter extends RecyclerView.Adapter<LocationItemViewHolder> {

		/**
		 * This context is the activity, so each row's context can be cast back to it on click.
		 */
		Context _context;

		LocationsAdapter(Context c) {
			this._context = c;
		}

		@Override
		public LocationItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LocationItemView view = new LocationItemView(_context);
			return new LocationItemViewHolder(view);
		}

		@Override
		public void onBindViewHolder(LocationItemViewHolder holder, int position) {
			LocationItemView itemView = (LocationItemView) holder.itemView;
			// The position indexes straight into sLocations, matching the count from getItemCount.
			itemView.recycle(sLocations.get(position));
		}

		@Override
		public int getItemCount() {
			return sLocations.size();
		}
	}

}
