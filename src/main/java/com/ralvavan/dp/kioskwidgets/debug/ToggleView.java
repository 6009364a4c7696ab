package com.ralvavan.dp.kioskwidgets.debug;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Synchronizes the view according to its header.
 * '@param <T>' must be an Enum type.<br/>
 * <br/>
 * USAGE :
 * <ul>
 * <li>extends the abstract method bindHeaderToView()
 * <li>simply in this method add this line  : _headerToViewId.put(YourColumnEnum, R.your_id_of_views_list.your_list);
 * </ul>
 * <br/>
 * FINAL USAGE :
 * <ul>
 * <li>Declare a field instance of your ToggleView subclass : new Class<your_column_enum>(your_view);
 * <li>Simply call listType.toggleView(your_column_list) to toggle your desired views
 * </ul>  
 *
 * @param <T> The column enum
 */
public abstract class ToggleView<T extends Enum<?>> {
    
    /**
     * Held weakly so this helper never keeps the view alive. Once it is collected, toggleView does
     * nothing.
     */
    protected WeakReference<View> _view = null;
    
    protected Map<T, Integer> _headerToViewId = new HashMap<T, Integer>();
    
    /**
     * Binding header to view : T = Enum Header / Integer = ID of view handling the header 
     */
    protected abstract void bindHeaderToView();
    
    public ToggleView(View view) {
        _view = new WeakReference<View>(view);
        
        // Runs before any subclass field is initialised, so bindHeaderToView may only rely on
        // _headerToViewId, whose initializer has already run.
        bindHeaderToView();
    }
    
    private View getView(T column) {
        if (_headerToViewId.containsKey(column)) {
            View view = _view.get();
            if (view == null) {
                return null;
            }
            
            // Looked up on each toggle rather than cached, so views re-created under the root are
            // still found.
            return view.findViewById(_headerToViewId.get(column));
        } else {
            return null;
        }
    }
    
    /**
     * Toggle visibility to View regarding its column list
     * 
     * @param visibleColumns
     *                   : A list of columns the user want to SHOW in its View
    */
    public void toggleView(final List<T> visibleColumns) {
        // Only registered columns are touched. Unregistered columns in visibleColumns are ignored,
        // and an empty list hides every registered view.
        for (final T column : _headerToViewId.keySet()) {
            View view = getView(column);
            if (view == null) {
                continue;
            }
            // GONE rather than INVISIBLE, so hidden columns take no layout space.
            view.setVisibility(visibleColumns.contains(column) ? View.VISIBLE : View.GONE);
        }
    }

}
