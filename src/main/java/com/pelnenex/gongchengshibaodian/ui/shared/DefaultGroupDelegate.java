/*
 * Expands, collapses and opens catalog categories held in a shared CategoryData model, and reports
 * results to a GroupDelegateView. Categories whose content is already loaded (leaf or flat) are
 * handled at once; others get a CatalogRequestQueue request whose listener later fills the
 * category and model. parentCategory marks the expand the user is waiting on, and selectedCategory
 * the group shown expanded. Callbacks compare parentCategory with their own category, so a result
 * arriving after the user moved on is not shown.
 */
package com.pelnenex.gongchengshibaodian.ui.shared;

import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.cc.queue.CCRequestOp;
import com.pelnenex.gongchengshibaodian.ui.model.CategoryData;
import com.pelnenex.gongchengshibaodian.ui.model.EBCategory;

import java.util.List;

import app.kiosk.catalog.CatalogRequest;
import app.kiosk.catalog.CatalogRequestQueue;
import app.kiosk.catalog.EmptyCatalogListener;
import app.ui.holder.CategoryViewHolder;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class DefaultGroupDelegate implements GroupDelegate {

	@App
	EBApp _app;
	/**
	 * Used without a null check, so setUIDelegate must run before any click is handled.
	 */
	private GroupDelegateView _delegate;

	@StringRes(R.string.err_failed_to_get_category_items)
	String _err_failed_to_get_category_items;

	/**
	 * Opens a subcategory picked inside an expanded group. Loaded content opens its fragment
	 * directly. Otherwise issues or titles are fetched behind the global progress indicator, and
	 * any other type, including CATEGORY, returns without a request.
	 */
	@Override
	public void onSubClicked(final CategoryData categoryData, final EBCategory category)
	{
		if (category.isLeaf() || category.isFlat())
		{
			if (category.getItemsType() == CategoryTypeOfItems.TITLE)
			{
				_delegate.showTitlesFragment(categoryData, category);
			}
			else if (category.getItemsType() == CategoryTypeOfItems.ISSUE)
			{
				_delegate.showIssuesFragment(categoryData, category);
			}
			else
			{
				// Nothing to open for this item type, so drop any pending expand.
				categoryData.parentCategory = null;
			}
		}
		else
		{
			EmptyCatalogListener listener;
			CatalogRequestQueue queue;
			CCRequestOp op;
			switch (category.getItemsType())
			{
				case ISSUE:
					_delegate.showProgress();
					queue = CatalogRequestQueue.getInstance(_app);
					op = CCRequestOp.FETCH_ISSUES;
					listener = new EmptyCatalogListener()
					{
						@Override
						public void onIssues(List<Issue> issueList)
						{
							// Caching the issues and marking the category flat sends the next
							// click through the direct branch above instead of refetching.
							category.addIssues(issueList);
							category.setFlat(true);
							categoryData.issues.addAll(issueList);
							_delegate.showIssuesFragment(categoryData, category);
							_delegate.hideProgress();
						}

						@Override
						public void onError(ConnectionError error)
						{
							_delegate.showErrorMessage(_err_failed_to_get_category_items);
							_delegate.hideProgress();
						}
					};
					break;
				case TITLE:
					_delegate.showProgress();
					queue = CatalogRequestQueue.getInstance(_app);
					op = CCRequestOp.FETCH_TITLES;
					listener = new EmptyCatalogListener()
					{
						@Override
						public void onTitles(List<Title> titleList)
						{
							_delegate.showTitlesFragment(categoryData, category);
							_delegate.hideProgress();
						}

						@Override
						public void onError(ConnectionError error)
						{
							_delegate.showErrorMessage(_err_failed_to_get_category_items);
							_delegate.hideProgress();
						}
					};
					break;
				// Returning here also keeps queue, op and listener definitely assigned for the
				// enqueue below.
				default:
					return;
			}
			queue.enqueue(CatalogRequest.create(category, op, listener));
		}
	}

	@Override
	public void setUIDelegate(GroupDelegateView delegate)
	{
		_delegate = delegate;
	}


	/**
	 * Collapses only when root is the current selection: clears its highlight, refreshes it in
	 * config and empties the selection. A null selection does nothing, and a different selection
	 * is only logged and left as is.
	 */
	@Override
	public void tryCollapse(CategoryData model, EBCategory root)
	{
		if (model.selectedCategory != null)
		{
			if (model.selectedCategory == root)
			{
				model.selectedCategory.getLoader().setSelectedState(false);
				model.config.updateCategory(root);
				model.selectedCategory = null;
			}
			else
			{
				Log.e("EngineerBible", "model.expandedRoot != root!! This is not impossible to go here!!");
			}
		}

	}

	/**
	 * Expands a group on click. It first cancels any other pending expand and collapses any other
	 * selected group, then expands from loaded subcategories, opens a fragment, or starts a fetch.
	 * Example: with A selected and B pending, clicking C un-highlights B, collapses A and makes C
	 * pending.
	 */
	@Override
	public void tryExpand(final CategoryData categoryData, final EBCategory category)
	{
		// there is a pending category
		if (categoryData.parentCategory == category)
		{
			// if clicked this category
			// let it be
			return;
		}
		else if (categoryData.parentCategory != null)
		{
			// there is a expanding category
			// cancel the expand action
			categoryData.parentCategory.getLoader().setSelectedState(false);
			categoryData.parentCategory = null;
		}

		// Record this click as the awaited expand; callbacks check it before touching the UI.
		categoryData.parentCategory = category;

		if (categoryData.selectedCategory != null)
		{
			// clicked the already selected one
			if (categoryData.selectedCategory == category)
			{
				Log.e("EngineerBible", "model.expandedRoot == root!! This is not impossible to go here!!");
			}
			else
			{
				categoryData.selectedCategory.getLoader().setSelectedState(false);
				categoryData.config.updateCategory(categoryData.selectedCategory);
				categoryData.selectedCategory = null;
			}
		}


		final CategoryViewHolder holder = category.getLoader();
		// isSelected is the in-flight flag set below. A repeat click while loading only re-shows
		// the spinner; since parentCategory points here again, the earlier request's callback will
		// still show its result.
		if (category.isSelected())
		{
			// it's already requesting, just show loading
			holder.showLoading();
			return;
		}
		else if (category.isLeaf() || category.isFlat())
		{
			// Subcategories already loaded: expand immediately and end the pending state.
			if (category.getSubCategoryCount() > 0)
			{
				holder.setSelectedState(true);
				// clear this
				categoryData.parentCategory = null;

				categoryData.selectedCategory = category;
				categoryData.config.updateCategory(category);
			}
			else if (category.getItemsType() == CategoryTypeOfItems.TITLE)
			{
				_delegate.showTitlesFragment(categoryData, category);
			}
			else if (category.getItemsType() == CategoryTypeOfItems.ISSUE)
			{
				_delegate.showIssuesFragment(categoryData, category);
			}
			else
			{
				categoryData.parentCategory = null;
			}
		}
		else
		{
			holder.showLoading();

			// Mark the request in flight and pin the view holder so RecyclerView does not rebind
			// it while callbacks still hold it. Every callback and the default case undo both.
			category.setSelected(true);
			holder.setIsRecyclable(false);
			CatalogRequestQueue queue;
			CCRequestOp op;
			EmptyCatalogListener listener;
			switch (category.getItemsType())
			{
				case ISSUE:
					queue = CatalogRequestQueue.getInstance(_app);
					op = CCRequestOp.FETCH_ISSUES;
					listener = new EmptyCatalogListener()
					{
						@Override
						public void onIssues(List<Issue> issueList)
						{
							holder.setIsRecyclable(true);
							holder.setSelectedState(false);
							category.setSelected(false);
							category.addIssues(issueList);
							category.setFlat(true);
							categoryData.issues.addAll(issueList);
							// Issues are cached even if the user has moved on; the fragment opens
							// only for a still-pending expand.
							if (categoryData.parentCategory == category)
							{
								categoryData.parentCategory = null;
								_delegate.showIssuesFragment(categoryData, category);
							}
						}

						@Override
						public void onCategories(List<Category> categoryList)
						{
							// An issue fetch may answer with subcategories. They are added and the
							// group shown expanded only if this is still the pending expand and
							// the list is non-empty; otherwise the list is dropped and the
							// highlight cleared.
							if (categoryData.parentCategory == category && categoryList != null && !categoryList.isEmpty())
							{
								category.setFlat(true);
								for (Category subCategory : categoryList)
								{
									EBCategory ebCategory = new EBCategory(subCategory);

									category.addSubCategory(ebCategory);
									categoryData.subCategories.add(ebCategory);
								}
								holder.setSelectedState(true);
								categoryData.selectedCategory = category;
								if (!categoryData.config.containsCategory(categoryData.selectedCategory))
								{
									categoryData.config.updateCategory(category);
								}
							}
							else
							{
								holder.setSelectedState(false);
							}
							// Clear pending only if it is still ours, since a newer click may own
							// it.
							if (categoryData.parentCategory == category)
							{
								categoryData.parentCategory = null;
							}
							category.setSelected(false);
							holder.setIsRecyclable(true);
						}

						@Override
						public void onError(ConnectionError error)
						{
							if (categoryData.parentCategory == category)
							{
								categoryData.parentCategory = null;
							}
							category.setSelected(false);
							holder.setIsRecyclable(true);
							holder.setSelectedState(false);
							_delegate.showErrorMessage(_err_failed_to_get_category_items);
							_delegate.hideProgress();
						}
					};
					break;
				case TITLE:
					queue = CatalogRequestQueue.getInstance(_app);
					op = CCRequestOp.FETCH_TITLES;
					listener = new EmptyCatalogListener()
					{
						@Override
						public void onTitles(List<Title> titleList)
						{
							category.setSelected(false);
							holder.setIsRecyclable(true);
							holder.setSelectedState(false);
							// Titles are not stored; only a still-pending expand opens the titles
							// fragment.
							if (categoryData.parentCategory == category)
							{
								categoryData.parentCategory = null;
								_delegate.showTitlesFragment(categoryData, category);
							}
						}

						@Override
						public void onError(ConnectionError error)
						{
							if (categoryData.parentCategory == category)
							{
								categoryData.parentCategory = null;
							}
							category.setSelected(false);
							holder.setIsRecyclable(true);
							holder.setSelectedState(false);
							_delegate.showErrorMessage(_err_failed_to_get_category_items);
							_delegate.hideProgress();
						}
					};
					break;
				// Subcategory results get the same handling as the issue fetch's onCategories.
				case CATEGORY:
					queue = CatalogRequestQueue.getInstance(_app);
					op = CCRequestOp.FETCH_SUB_CATS;
					listener = new EmptyCatalogListener()
					{
						@Override
						public void onCategories(List<Category> categoryList)
						{
							if (categoryData.parentCategory == category && categoryList != null && !categoryList.isEmpty())
							{
								category.setFlat(true);
								for (Category subCategory : categoryList)
								{
									EBCategory ebCategory = new EBCategory(subCategory);

									category.addSubCategory(ebCategory);
									categoryData.subCategories.add(ebCategory);
								}
								holder.setSelectedState(true);
								categoryData.selectedCategory = category;
								if (!categoryData.config.containsCategory(categoryData.selectedCategory))
								{
									categoryData.config.updateCategory(category);
								}
							}
							else
							{
								holder.setSelectedState(false);
							}
							if (categoryData.parentCategory == category)
							{
								categoryData.parentCategory = null;
							}
							category.setSelected(false);
							holder.setIsRecyclable(true);
						}

						@Override
						public void onError(ConnectionError error)
						{
							if (categoryData.parentCategory == category)
							{
								categoryData.parentCategory = null;
							}
							category.setSelected(false);
							holder.setIsRecyclable(true);
							holder.setSelectedState(false);
							_delegate.showErrorMessage(_err_failed_to_get_category_items);
							_delegate.hideProgress();
						}
					};
					break;
				// No fetch for this type: undo the in-flight marks and return.
				default:
					categoryData.parentCategory = null;
					category.setSelected(false);
					holder.setIsRecyclable(true);
					holder.setSelectedState(false);
					return;
			}
			// Until a callback arrives, the category stays in flight and its holder pinned.
			queue.enqueue(CatalogRequest.create(category, op, listener));
		}
	}
}
