package com.ralvavan.storekit.dao.interfaces;

import com.ralvavan.storekit.entity.StoreModel;

import java.util.List;

/**
 * DAO of the store models
 */
public interface StoreModelDaoInterface extends DaoBaseInterface<StoreModel, String> {

    DifferenceBuilder getDifferenceBuilder();

    int updateStoreModelSettings(String storeModelKey, String localekey, boolean isDefaultLocale, String displayName, boolean hasSwitch);

    /**
     * Selects the store models of a key whose locale is not in an updated locale list
     */
    interface DifferenceBuilder {
        void set(String storeModelKey, List<String> updatedLocalList);

        int delete();

        List<StoreModel> queryResult();
    }
}
