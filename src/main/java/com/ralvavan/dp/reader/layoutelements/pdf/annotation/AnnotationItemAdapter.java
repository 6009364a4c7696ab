package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Case-insensitive search over each annotation's text, title and note. _originalList keeps the
 * list given at construction, so the items can be restored when the query is cleared or shortened.
 */
public class AnnotationItemAdapter extends AFGenAdapter<AnnotationItem> implements Filterable {

    private String _lastConstraint = "";
	private AnnotationItemFilter _annotationItemFilter;
    private List<AnnotationItem> _originalList;

    public class AnnotationItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            List<AnnotationItem> filteredList;
            // With no data, the results carry null values, and publishResults then sets the shown
            // list to null.
            if (_dataItems == null) {
                // If data items is null no filter can be performed
                return filterResults;
            }
            if (constraint == null || constraint.length() == 0) {
                // If no constraint precised then all data items are returned
                filterResults.values = _originalList;
                filteredList = _originalList;
            } else {
                // A query that does not contain the last one restarts from the full list. Otherwise the
                // items currently shown, which are already filtered, are searched again.
                List<AnnotationItem> sourceList = _dataItems;
                if (!TextUtils.isEmpty(_lastConstraint) && !constraint.toString().toUpperCase().contains(_lastConstraint.toUpperCase()) && _originalList != null) {
                    // If a filter has already been applied and the current constraint does not
                    // refine the previous one, then the original List must be used
                    sourceList = _originalList;
                }
                filteredList = new ArrayList<AnnotationItem>();
                for (AnnotationItem annotationItem : sourceList) {
                    // Every item must hold a non-null annotation.
                    IAnnotation annotation = annotationItem.getAnnotation();
                    // To filter the different data item of the adapter text, title and note are
                    // checked. If the annotationItem contains at least one of these different elements
                    // then it is added to the filterList
                    String text = annotation.getText();
                    String title = annotation.getTitle();
                    String note = annotation.getNote();
                    // Both sides are upper-cased in the default locale, which makes the match
                    // case-insensitive.
                    String filter = constraint.toString().toUpperCase();

                    boolean textMatchesFilter = !TextUtils.isEmpty(text) && text.toUpperCase().contains(filter);
                    boolean titleMatchesFilter = !TextUtils.isEmpty(title) && title.toUpperCase().contains(filter);
                    boolean noteMatchesFilter = !TextUtils.isEmpty(note) && note.toUpperCase().contains(filter);

                    if (textMatchesFilter || titleMatchesFilter || noteMatchesFilter) {
                        filteredList.add(annotationItem);
                    }
                }
                filterResults.values = filteredList;
            }
            filterResults.count = filteredList.size();
            // Remembered so the next call can tell whether the query refines it.
            _lastConstraint = constraint != null ? constraint.toString() : "";
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter delivers results on the UI thread. For an empty query, the shown list becomes
            // _originalList itself rather than a copy.
            _dataItems = (List<AnnotationItem>) results.values;
            notifyDataSetChanged();
        }
    }

    public AnnotationItemAdapter(Context context, List<AnnotationItem> dataItems,
            Class<?> viewClass) {
        super(context, dataItems, viewClass);
        _originalList = dataItems;
    }

    @Override
	public Filter getFilter() {
        if (_annotationItemFilter == null) {
            _annotationItemFilter = new AnnotationItemFilter();
        }
		return _annotationItemFilter;
	}

    @Override
    public boolean isEmpty() {
    	return super.isEmpty();
    }
}
