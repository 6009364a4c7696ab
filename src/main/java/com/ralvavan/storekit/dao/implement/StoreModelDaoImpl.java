/*
 * Stores StoreModel rows with String ids and adds operations that act on all rows sharing one key
 * across locales. A single DifferenceBuilder kept in a field selects or deletes the rows of a key
 * whose locale is absent from a given list. Callers must call set before delete or queryResult,
 * and the key and list stay in that one shared instance until the next set.
 */
package com.ralvavan.storekit.dao.implement;

import com.ralvavan.storekit.dao.interfaces.StoreModelDaoInterface;
import com.ralvavan.storekit.entity.StoreModel;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class StoreModelDaoImpl extends DaoBaseImpl<StoreModel, String> implements StoreModelDaoInterface {

    public StoreModelDaoImpl(ConnectionSource connectionSource) {
        super(connectionSource, StoreModel.class);
    }

    /**
     * An anonymous inner class, so it can call checkUiThread and read _dao of the enclosing DAO.
     */
    private final DifferenceBuilder _differenceBuilder = new DifferenceBuilder() {

        private String _storeModelKey;
        private List<String> _updatedLocalList;

        // Matches the store models with the given key whose locale is not in the updated list
        private void fillWhereDifference(Where<StoreModel, String> where, String storeModelKey, List<String> updatedLocalList) {
            // Example: key "home" with list ["en","fr"] gives locale NOT IN ('en','fr') AND key =
            // 'home'.
            try {
                where.notIn("locale", updatedLocalList);
                where.and().eq("key", storeModelKey);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void set(String storeModelKey, List<String> updatedLocalList) {
            _storeModelKey = storeModelKey;
            _updatedLocalList = updatedLocalList;

        }

        // Returns the count of removed rows. It returns 0 both when none matched and when the
        // delete threw.
        @Override
        public int delete() {
            checkUiThread();
            int result = 0;
            try {
                DeleteBuilder<StoreModel, String> deleteBuilder = _dao.deleteBuilder();
                fillWhereDifference(deleteBuilder.where(), _storeModelKey, _updatedLocalList);
                result = deleteBuilder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return result;
        }

        // Returns null, not an empty list, when the query throws.
        @Override
        public List<StoreModel> queryResult() {
            checkUiThread();
            List<StoreModel> result = null;
            try {
                QueryBuilder<StoreModel, String> queryBuilder = _dao.queryBuilder();
                fillWhereDifference(queryBuilder.where(), _storeModelKey, _updatedLocalList);
                result = queryBuilder.query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return result;
        }
    };

    @Override
    public DifferenceBuilder getDifferenceBuilder() {
        return _differenceBuilder;
    }

    /**
     * Updates every row of the key except the one whose locale is localekey, giving them
     * displayName and the switch flag. When isDefaultLocale is true it also sets isDefault false
     * on those rows, which leaves a default flag only on the localekey row, if that row has one.
     * Returns the number of rows changed, or 0 on failure.
     */
    @Override
    public int updateStoreModelSettings(String storeModelKey, String localekey, boolean isDefaultLocale, String displayName, boolean hasSwitch) {
        checkUiThread();
        UpdateBuilder<StoreModel, String> ub = _dao.updateBuilder();
        int res = 0;
        try {
            ub.where().eq("key", storeModelKey).and().not().eq("locale", localekey);
            ub.updateColumnValue("displayName", displayName);
            ub.updateColumnValue("hasLocalisationsSwitch", hasSwitch);
            if (isDefaultLocale) {
                ub.updateColumnValue("isDefault", Boolean.FALSE);
            }
            res = ub.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return res;
    }

}
