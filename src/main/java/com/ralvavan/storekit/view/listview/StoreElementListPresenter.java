/*
 * Loads a store element's container and its items through the list controller from the
 * StoreKitApplication factory, turns the raw items into cell DTOs, and reports them to a listener.
 * It remembers the current element, and both callbacks drop results for any other element, so a
 * late response for an element the view has left does not overwrite newer content. Items are
 * converted by ItemTransformerTask, which runs synchronously inside the controller callback. A
 * task sits in the task list only while it runs.
 */
package com.ralvavan.storekit.view.listview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitListControllerInterface;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementListInterface;
import com.ralvavan.storekit.util.StoreKitViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StoreElementListPresenter {

    protected Context _context;

    protected StoreKitCellViewDTOBuilder _dtoBuilder;
    /**
     * Copy-on-write, so the list can be changed while it is being read without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ItemTransformerTask> _taskList;
    /**
     * Compared with equals against each element whose results come back; set through
     * setCurrentStoreElement.
     */
    protected StoreElementInterface _currentSE;

    protected StoreKitListControllerInterface<StoreElementInterface, Object, Pair<Object, List>> _controller;

    public StoreElementListPresenter(Context context) {
        _context = context;
        // Subclasses can supply a different builder by overriding getNewDTOBuilder.
        _dtoBuilder = getNewDTOBuilder();
        // The field has no initializer and is still null here, so the controller is always fetched
        // from the factory.
        if (_controller == null) {
            _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreKitSEListController();
        }
        _taskList = new CopyOnWriteArrayList<ItemTransformerTask>();
    }

    public StoreKitCellViewDTOBuilder getDTOBuilder() {
        return _dtoBuilder;
    }

    protected StoreKitCellViewDTOBuilder getNewDTOBuilder() {
        return new StoreKitCellViewDTOBuilder(_context);
    }

    /**
     * Only reports when seList equals the current element. The ratio comes from the metadata of a
     * Category or Title result; any other result type, including null, reports a ratio of 0.
     */
    public void loadContainer(final StoreElementInterface seList, final OnStoreElementListLoadedListener storeElementListLoadedListener) {

        _controller.loadDataContainer(seList, new StoreKitListControllerInterface.StoreKitSEListContainerControllerListener<StoreElementInterface, Object>() {
            @Override
            public void onContainerLoaded(StoreElementInterface storeElement, Object result, @NonNull ConnectionError error) {
                if (seList.equals(_currentSE)) {
                    float ratio = 0;
                    if (result instanceof Category) {
                        ratio = StoreKitViewUtil.getRatioDimensions(((Category) result).getMetaDatas());
                    } else if (result instanceof Title) {
                        ratio = StoreKitViewUtil.getRatioDimensions(((Title) result).getMetaDatas());
                    }
                    storeElementListLoadedListener.onStoreElementContainerLoaded(seList, result, ratio, error);
                }
            }
        });
    }

    /**
     * Load the elements list
     *
     * @param storeElementList                 StoreElementList to load
     * @param limit                            Limit of the loaded elements
     * @param storeElementListLoadedListener   listeners
     */
    public void loadItemList(final StoreElementInterface storeElementList, final int limit, final List<StoreKitCellViewDTO> dataAdapter, final OnStoreElementListLoadedListener storeElementListLoadedListener) {
        // A null element starts no load, so the listener is never called.
        if (storeElementList != null) {
            _controller.loadData(storeElementList, limit, new StoreKitListControllerInterface.StoreKitSEListControllerListener<StoreElementInterface, Pair<Object, List>>() {

                @Override
                public void onItemLoaded(StoreElementInterface storeElement, Pair<Object, List> result, @NonNull ConnectionError error) {
                    onItemLoadedPrivate(storeElementList, result, storeElementListLoadedListener, error);
                }
            });
        }

    }

    /**
     * Load the elements list
     *
     * @param storeElementList                 StoreElementList to load
     * @param storeElementListLoadedListener   listeners
     */
    public void loadItemList(final StoreElementListInterface storeElementList, final List<StoreKitCellViewDTO> dataAdapter, final OnStoreElementListLoadedListener storeElementListLoadedListener) {
        // Uses the element's own limit as the maximum number of items to load.
        loadItemList(storeElementList, storeElementList.getLimit(), dataAdapter, storeElementListLoadedListener);
    }

    /**
     * The ratio is set on the shared DTO builder before the task runs, so it applies to every DTO
     * built afterwards until another result changes it.
     */
    protected void onItemLoadedPrivate(StoreElementInterface storeElement, Pair<Object, List> result, OnStoreElementListLoadedListener storeElementListLoadedListener, @NonNull ConnectionError error) {
        ItemTransformerTask task = new ItemTransformerTask();
        _taskList.add(task);
        task._elementInterface = storeElement;
        task._storeElementListLoadedListener = storeElementListLoadedListener;
        task._error = error;

        // Retrieve the list of item to display and their parent title
        if (result.first instanceof Category) {
            _dtoBuilder.setRatio(StoreKitViewUtil.getRatioDimensions(((Category) result.first).getMetaDatas()));
            task._items = result.second;
            task._title = ((Category) result.first).getName();
        } else if (result.first instanceof Title) {
            _dtoBuilder.setRatio(StoreKitViewUtil.getRatioDimensions(((Title) result.first).getMetaDatas()));
            task._items = result.second;
            task._title = ((Title) result.first).getName();
        } else {
            task._items = new ArrayList<Object>();
            task._title = result.first != null ? result.first.toString() : null;
        }

        // Runs on the current thread rather than a background executor, so the listener is called
        // before this method returns.
        task.run();
        _taskList.remove(task);
    }

    /**
     * Does nothing here; callers still call it before switching elements.
     */
    public void stopLoading() {
    }

    public void setCurrentStoreElement(StoreElementInterface currentSE) {
        _currentSE = currentSE;
    }

    private class ItemTransformerTask implements Runnable {

        StoreElementInterface _elementInterface;

        OnStoreElementListLoadedListener<StoreKitCellViewDTO> _storeElementListLoadedListener;

        ConnectionError _error;

        private String _title;
        private List _items;

        @Override
        public void run() {
            // Creating the StoreKitCellViewDTO with the items to display
            int count = _items != null ? _items.size() : 0;
            List<StoreKitCellViewDTO> dataAdapter = new ArrayList<>(count);
            if (_items != null) {
                for (Object item : _items) {
                    dataAdapter.add(_dtoBuilder.builStoreKitCellViewDTO(item));
                }
            }

            if (_elementInterface.equals(_currentSE)) {
                _storeElementListLoadedListener.onStoreElementListLoaded(_elementInterface, _title, dataAdapter, _error);
            }
        }
    }

    public interface OnStoreElementListLoadedListener<DTO extends StoreKitCellViewDTO> {
        void onStoreElementContainerLoaded(StoreElementInterface storeElement, Object item, float ratio, @NonNull ConnectionError error);

        void onStoreElementListLoaded(StoreElementInterface storeElement, String title, @NonNull List<DTO> dataAdapter, @NonNull ConnectionError error);
    }

}
