/*
 * Hands out the store's data access objects, each built lazily on first request over the
 * connection source of the single DatabaseHelper this factory creates. Repeated calls on the same
 * factory return the same DAO instance, so every caller shares it. getStoreElementDaoList gathers
 * the nine element DAOs into one cached list, creating any that do not exist yet. The store model
 * DAO is obtained separately and is not in that list.
 */
package com.ralvavan.storekit.dao;

import android.content.Context;

import com.ralvavan.storekit.dao.implement.StoreElementBannerDaoImpl;
import com.ralvavan.storekit.dao.implement.StoreElementCardDaoImpl;
import com.ralvavan.storekit.dao.implement.StoreElementGridDaoImpl;
import com.ralvavan.storekit.dao.implement.StoreElementListDaoImpl;
import com.ralvavan.storekit.dao.implement.StoreElementMediaDaoImpl;
import com.ralvavan.storekit.dao.implement.StoreElementNativeViewDaoImpl;
import com.ralvavan.storekit.dao.implement.StoreElementPagerDaoImpl;
import com.ralvavan.storekit.dao.implement.StoreElementSubscriptionDaoImpl;
import com.ralvavan.storekit.dao.implement.StoreElementVideoDaoImpl;
import com.ralvavan.storekit.dao.implement.StoreModelDaoImpl;
import com.ralvavan.storekit.dao.interfaces.StoreElementBannerDaoInterface;
import com.ralvavan.storekit.dao.interfaces.StoreElementCardDaoInterface;
import com.ralvavan.storekit.dao.interfaces.StoreElementDaoInterface;
import com.ralvavan.storekit.dao.interfaces.StoreElementGridDaoInterface;
import com.ralvavan.storekit.dao.interfaces.StoreElementListDaoInterface;
import com.ralvavan.storekit.dao.interfaces.StoreElementMediaDaoInterface;
import com.ralvavan.storekit.dao.interfaces.StoreElementNativeViewDaoInterface;
import com.ralvavan.storekit.dao.interfaces.StoreElementPagerDaoInterface;
import com.ralvavan.storekit.dao.interfaces.StoreElementSubscriptionDaoInterface;
import com.ralvavan.storekit.dao.interfaces.StoreElementVideoDaoInterface;
import com.ralvavan.storekit.dao.interfaces.StoreModelDaoInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StoreKitDaoFactory {

    /**
     * Each DAO field stays null until its getter first runs, then holds that DAO for the factory's
     * lifetime.
     */
    private StoreModelDaoInterface _storeModelDaoInterface;
    private StoreElementBannerDaoInterface _storeElementBannerDaoInterface;
    private StoreElementCardDaoInterface _storeElementCardDaoInterface;
    private StoreElementListDaoInterface _storeElementListDaoInterface;
    /**
     * Typed as the pager DAO and filled only by getStoreElementFeaturedItemDao.
     */
    private StoreElementPagerDaoInterface _storeElementFeaturedItemDaoInterface;
    private StoreElementNativeViewDaoInterface _storeElementNativeViewDaoInterface;
    private StoreElementVideoDaoInterface _storeElementVideoDaoInterface;
    private StoreElementSubscriptionDaoInterface _storeElementSubscriptionDaoInterface;
    /**
     * Typed as the media DAO and filled only by getStoreElementHtmlWebDao.
     */
    private StoreElementMediaDaoInterface _storeElementHtmlWebDaoInterface;
    private StoreElementGridDaoInterface _storeElementGridDaoInterface;
    /**
     * Every DAO is built over this helper's connection source, so all of them work on the same
     * database.
     */
    private DatabaseHelper _databaseHelper;

    /**
     * Built once by getStoreElementDaoList; the same list instance is returned on every later
     * call.
     */
    private List<StoreElementDaoInterface> _storeElementDaoInterfaceList;

    public StoreKitDaoFactory(Context context) {
        // Only the helper is created here; no DAO exists until its getter is called.
        _databaseHelper = new DatabaseHelper(context);
    }

    public StoreElementBannerDaoInterface getStoreElementBannerDao() {
        // The null check makes each DAO a single instance per factory, and every getter in this
        // class follows the same pattern.
        if (_storeElementBannerDaoInterface == null) {
            _storeElementBannerDaoInterface = new StoreElementBannerDaoImpl(_databaseHelper.getConnectionSource());
        }

        return _storeElementBannerDaoInterface;
    }

    public StoreElementCardDaoInterface getStoreElementCardDao() {
        if (_storeElementCardDaoInterface == null) {
            _storeElementCardDaoInterface = new StoreElementCardDaoImpl(_databaseHelper.getConnectionSource());
        }

        return _storeElementCardDaoInterface;
    }

    public List<StoreElementDaoInterface> getStoreElementDaoList() {
        if (_storeElementDaoInterfaceList == null) {
            // A CopyOnWriteArrayList lets callers iterate the shared list while it is being
            // modified without a ConcurrentModificationException.
            _storeElementDaoInterfaceList = new CopyOnWriteArrayList<StoreElementDaoInterface>();
            // Each add calls a lazy getter, so building the list creates all nine element DAOs.
            // Iteration follows this order: subscription, banner, list, pager, native view, video,
            // media, grid, card.
            _storeElementDaoInterfaceList.add(getStoreElementSubscriptionDao());
            _storeElementDaoInterfaceList.add(getStoreElementBannerDao());
            _storeElementDaoInterfaceList.add(getStoreElementListDao());
            _storeElementDaoInterfaceList.add(getStoreElementFeaturedItemDao());
            _storeElementDaoInterfaceList.add(getStoreElementNativeViewDao());
            _storeElementDaoInterfaceList.add(getStoreElementVideoDao());
            _storeElementDaoInterfaceList.add(getStoreElementHtmlWebDao());
            _storeElementDaoInterfaceList.add(getStoreElementGridDao());
            _storeElementDaoInterfaceList.add(getStoreElementCardDao());
        }

        return _storeElementDaoInterfaceList;
    }

    /**
     * Builds a StoreElementPagerDaoImpl; this is the DAO the element list uses for the pager
     * entity.
     */
    public StoreElementPagerDaoInterface getStoreElementFeaturedItemDao() {
        if (_storeElementFeaturedItemDaoInterface == null) {
            _storeElementFeaturedItemDaoInterface = new StoreElementPagerDaoImpl(_databaseHelper.getConnectionSource());
        }

        return _storeElementFeaturedItemDaoInterface;
    }

    /**
     * The grid DAO is the eighth entry of the element list.
     */
    public StoreElementGridDaoInterface getStoreElementGridDao() {
        if (_storeElementGridDaoInterface == null) {
            _storeElementGridDaoInterface = new StoreElementGridDaoImpl(_databaseHelper.getConnectionSource());
        }

        return _storeElementGridDaoInterface;
    }


    /**
     * Builds a StoreElementMediaDaoImpl, which is the seventh entry of the element list.
     */
    public StoreElementMediaDaoInterface getStoreElementHtmlWebDao() {
        if (_storeElementHtmlWebDaoInterface == null) {
            _storeElementHtmlWebDaoInterface = new StoreElementMediaDaoImpl(_databaseHelper.getConnectionSource());
        }
        return _storeElementHtmlWebDaoInterface;
    }

    /**
     * The list DAO is the third entry of the element list.
     */
    public StoreElementListDaoInterface getStoreElementListDao() {
        if (_storeElementListDaoInterface == null) {
            _storeElementListDaoInterface = new StoreElementListDaoImpl(_databaseHelper.getConnectionSource());
        }

        return _storeElementListDaoInterface;
    }

    /**
     * The native view DAO is the fifth entry of the element list.
     */
    public StoreElementNativeViewDaoInterface getStoreElementNativeViewDao() {
        if (_storeElementNativeViewDaoInterface == null) {
            _storeElementNativeViewDaoInterface = new StoreElementNativeViewDaoImpl(_databaseHelper.getConnectionSource());
        }

        return _storeElementNativeViewDaoInterface;
    }

    /**
     * The subscription DAO is created first whenever getStoreElementDaoList builds the list,
     * because it is added before the others.
     */
    public StoreElementSubscriptionDaoInterface getStoreElementSubscriptionDao() {
        if (_storeElementSubscriptionDaoInterface == null) {
            _storeElementSubscriptionDaoInterface = new StoreElementSubscriptionDaoImpl(_databaseHelper.getConnectionSource());
        }

        return _storeElementSubscriptionDaoInterface;
    }

    /**
     * The video DAO is the sixth entry of the element list.
     */
    public StoreElementVideoDaoInterface getStoreElementVideoDao() {
        if (_storeElementVideoDaoInterface == null) {
            _storeElementVideoDaoInterface = new StoreElementVideoDaoImpl(_databaseHelper.getConnectionSource());
        }

        return _storeElementVideoDaoInterface;
    }

    /**
     * Built lazily like the others but left out of getStoreElementDaoList, so code that iterates
     * that list never touches the store model table.
     */
    public StoreModelDaoInterface getStoreModelDao() {
        if (_storeModelDaoInterface == null) {
            _storeModelDaoInterface = new StoreModelDaoImpl(_databaseHelper.getConnectionSource());
        }

        return _storeModelDaoInterface;
    }
}
