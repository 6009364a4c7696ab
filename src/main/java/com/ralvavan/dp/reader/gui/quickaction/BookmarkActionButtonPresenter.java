/*
 * Drives a single bookmark toggle button and a dialog that lists all bookmarks. The constructor
 * registers anonymous listeners. A glasspane feature request builds bookmark items on a background
 * task and shows them in a grid dialog whose items navigate to their location. Annotation changes,
 * page jumps, layout animation ends and configuration changes each refresh the checked state
 * through isBookmarked. Bookmark additions and deletions also show a toast.
 */
package com.ralvavan.dp.reader.gui.quickaction;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.annotations.BookmarkItemView;
import com.ralvavan.dp.reader.engine.OnGlasspaneChangeRequest;
import com.ralvavan.dp.reader.engine.ReaderGlobalListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItemFactory;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.IItems;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.util.BookmarkUtil;
import com.ralvavan.events.DispatchListenersManager;

import java.util.ArrayList;
import java.util.List;

public class BookmarkActionButtonPresenter {


	private AnnotationsManager _manager;
	private AVEReaderContext _context;
	private ReaderView _readerView;
	private IActionButtonView _view;
	/**
	 * Non-null while a bookmark list load is running; it is reset to null in onPostExecute once
	 * the dialog is shown.
	 */
	private AsyncTask<Object, Object, List<AnnotationItem>> _bookmarkTask = null;

	/**
	 * Construct a new BookmarkActionButtonPresenter. Listen to UI events and dispatch
	 * it to the associated presenter.
	 *
	 */
	public BookmarkActionButtonPresenter(AVEReaderContext context,
			AnnotationsManager manager, ReaderView readerView, IActionButtonView view) {

		_context = context;
		_view = view;
		_readerView = readerView;
		_manager = manager;

		DispatchListenersManager.getInstance().addListener(OnGlasspaneChangeRequest.class, new OnGlasspaneChangeRequest() {
			@Override
			public void requestFeatureVisibility(int feature, boolean shouldBeVisible, boolean animate, Object withParameters) {

				// Runs only for feature 6, whatever the
				// visibility flag says.
				if(feature == 6){

					// A request that arrives while a load is still running is ignored, so only one
					// dialog load runs at a time.
					if (_bookmarkTask == null) {
						_bookmarkTask = new AsyncTask<Object, Object, List<AnnotationItem>>() {

							@Override
							protected List<AnnotationItem> doInBackground(Object... objects) {

								List<AnnotationItem> result = new ArrayList<AnnotationItem>();
								for (IAnnotation bookmark : _manager.getBookmarks()) {
									result.add(AnnotationItemFactory.create(_readerView.getContext(), _readerView.getAveDocument(), bookmark));
								}

								return result;
							}

							protected void onPostExecute(
									List<AnnotationItem> result) {

								// onPostExecute runs on the UI thread; the captured constructor
								// parameters context and readerView are used here alongside the
								// fields.
								BaseAdapter adapter = new BookmarkItemViewAdapter(context, _manager, result , BookmarkItemView.class);

								View bookarkDialogLayout = View.inflate(context, R.layout.afdpreader_layout_bookmarks_dialog, null);
								final GridView bookmarkList = (GridView) bookarkDialogLayout.findViewById(R.id.list_bookmarks);
								// With zero bookmarks the grid shows the empty-bookmarks layout
								// instead of items.
								bookmarkList.setEmptyView(bookarkDialogLayout.findViewById(R.id.empty_bookmarks_layout));

								AlertDialog.Builder builder = new AlertDialog.Builder(_context);
								builder.setView(bookarkDialogLayout);

								// The dialog is created before the item listener is attached, so
								// the listener can capture it and dismiss it after navigating.
								final AlertDialog alertDialog = builder.create();

								bookmarkList
										.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											@Override
											public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

												AnnotationItem annotationItem = (AnnotationItem) adapter.getAdapter().getItem(position);
												IItems annotation = annotationItem.getAnnotation();

												readerView.goToLocation(annotation.getLocation());
												alertDialog.dismiss();
											}
										});
								bookmarkList.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								alertDialog.show();

								_bookmarkTask = null;
							}
						};

						_bookmarkTask.execute();

					}
				}
			}

			@Override
			public void requestDesiredGroup(int group) {

			}

			@Override
			public void requestToggleFeatureWithAnimation(int group, Object withParameters) {


			}
		});

		_manager.addModificationListener(new AnnotationsManager.AnnotationsModificationListener() {

			@Override
			public void onAnnotationUpdated(final IAnnotation annotation,
					final AnnotationsManager.ModificationType type) {

				int toastResId = -1;
				// Only bookmark changes update the toggle and raise a toast: Deleted shows the
				// unbookmark text and New shows the bookmark text.
				if (annotation.getType() == AnnotationTypeEnum.BOOKMARK) {
					_view.checked(isBookmarked());
					_view.show();
					if (type == AnnotationsManager.ModificationType.Deleted) {
						toastResId = R.string.afdpreader_unbookmark_this_page;
					} else if (type == AnnotationsManager.ModificationType.New) {
						toastResId = R.string.afdpreader_bookmark_this_page;
					}
				}
				if (toastResId != -1) {
					Toast.makeText(_readerView.getContext(), toastResId,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onLoaded() {

				_view.checked(isBookmarked());
			}
		});

		_readerView.getGlobalListener()
				.addOnGoToPageInArticleListener(new ReaderGlobalListener.OnGoToPageInArticleListener() {

					@Override
					public void onGoToPageInArticle(LayoutContainer layout,
							int articleIndex, int pageIndex) {

						// The button is shown only when the new page is bookmarked, so
						// unbookmarked pages do not bring it back into view.
						boolean alreadyBookmarked = isBookmarked();
						_view.checked(isBookmarked());
						if (alreadyBookmarked) {
							_view.show();
						}
					}
				});

		_readerView.getGlobalListener()
				.addOnLayoutContainerAnimationEnded(new ReaderGlobalListener.OnLayoutContainerAnimationEndedListener() {
					@Override
					public void onAnimationEnded(LayoutContainer container) {
						_view.checked(isBookmarked());
					}
				});

		_view.addInteractionListener(new IActionButtonView.InteractionListener() {
			@Override
			public void onToggle() {

				BookmarkUtil.toogleBookmarks(_manager, _readerView
						.getCurrentPage().getLocationList(), _context,
						_readerView);
			}

			@Override
			public void onConfigurationChanged() {

				// The bookmark check is deferred by 500 ms on the reader view's message queue
				// instead of running right away.
				_readerView.postDelayed(new Runnable() {

					@Override
					public void run() {
						boolean bookmarked = isBookmarked();
						_view.checked(bookmarked);
						if (bookmarked) {
							_view.show();
						}
					}
				}, 500l);
			}
		});
	}

	/**
	 * Reads the current page without a null check, so every caller relies on the reader view
	 * having a current page.
	 */
	public boolean isBookmarked() {

		return _manager.isBookmarkedLocations(_readerView.getCurrentPage()
				.getLocations());
	}
}
