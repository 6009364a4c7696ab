/*
 * Wraps an OrmLite Dao for one entity class and turns failures into printed stack traces and
 * fallback values instead of exceptions. List queries return an empty list on failure, except
 * fetchAll, which returns null. Single-row lookups, foreign collections and raw queries return
 * null, and countQuery returns 0. Equality filters passed as maps are joined with AND in the map's
 * iteration order. Write methods give no sign of whether the row was written.
 */
package com.ralvavan.dp.reader.annotations.oldbookmarks.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SuperDao<T, V> {
    /**
     * Stays null when creation fails in the constructor.
     */
    private Dao<T, V> dao;

    public SuperDao(ConnectionSource connectionSource, Class<T> clazz) {
        try {
            this.dao = DaoManager.createDao(connectionSource, clazz);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * With keys a and b, this counts rows where a = value AND b = value; an empty map counts every
     * row. Any error, including a null map, yields 0, the same value as no matching rows.
     */
    public long countQuery(HashMap<String, String> fieldNameValueHashMap) {
        long nb = 0;
        try {
            QueryBuilder<T, V> queryBuilder = this.dao.queryBuilder();
            if (!fieldNameValueHashMap.isEmpty()) {
                Where<T, V> where = queryBuilder.where();
                for (Iterator<String> it = fieldNameValueHashMap.keySet().iterator(); it.hasNext(); ) {
                    String key = it.next();
                    where.eq(key, fieldNameValueHashMap.get(key));
                    // and() is placed only between terms, so the chain reads eq, and, eq and never
                    // ends with a dangling AND.
                    if (it.hasNext()) {
                        where.and();
                    }
                }
            }
            PreparedQuery<T> preparedQuery = queryBuilder.prepare();
            nb = this.dao.countOf(preparedQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nb;
    }

    /**
     * Failures are printed and swallowed here and in the other write methods, so callers cannot
     * tell whether the row was stored.
     */
    public void create(T data) {
        try {
            this.dao.create(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void createOrUpdate(T data) {
        try {
            // OrmLite inserts the row when its id is not yet stored and updates it otherwise.
            this.dao.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void delete(T data) {
        try {
            this.dao.delete(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the query fails, so a failure is not taken for no rows.
     */
    public List<T> fetchAll() {
        List<T> results = null;
        try {
            results = this.dao.queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    public ForeignCollection<?> getEmptyForeignCollection(String fieldName) {
        // Null when the foreign collection cannot be built.
        ForeignCollection<?> result = null;
        try {
            result = this.dao.getEmptyForeignCollection(fieldName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public T getItemWithId(V id) {
        // Null both when no row has this id and when the query fails.
        T data = null;
        try {
            data = dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return data;
    }

    public List<T> query(HashMap<String, Object> fieldNameValueHashMap) {
        // A null order and a limit of -1 mean no ordering and no limit.
        return query(fieldNameValueHashMap, null, false, -1l);
    }

    public List<T> query(HashMap<String, Object> fieldNameValueHashMap, String orderBy, boolean ascending, Long limit) {
        // A null map or any query error lands in the catch block below, and the empty list is
        // returned.
        List<T> results = new ArrayList<T>();

        try {
            QueryBuilder<T, V> queryBuilder = this.dao.queryBuilder();
            if (!fieldNameValueHashMap.isEmpty()) {
                Where<T, V> where = queryBuilder.where();
                for (Iterator<String> it = fieldNameValueHashMap.keySet().iterator(); it.hasNext(); ) {
                    String key = it.next();
                    where.eq(key, fieldNameValueHashMap.get(key));
                    if (it.hasNext()) {
                        where.and();
                    }
                }
            }

            if (orderBy != null) {
                queryBuilder.orderBy(orderBy, ascending);
            }

            // Only positive limits are applied; 0, negative or null means no limit.
            if (limit != null && limit > 0) {
                queryBuilder.limit(limit);
            }

            PreparedQuery<T> preparedQuery = queryBuilder.prepare();
            results = this.dao.query(preparedQuery);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    public List<T> queryBetween(String key, Object value1, Object value2, String orderBy, boolean ascending, Long limit) {
        List<T> results = new ArrayList<T>();

        try {
            QueryBuilder<T, V> queryBuilder = this.dao.queryBuilder();

            // SQL BETWEEN includes both bounds, so values equal to value1 or value2 match.
            queryBuilder.where().between(key, value1, value2);

            if (orderBy != null) {
                queryBuilder.orderBy(orderBy, ascending);
            }

            if (limit != null && limit > 0) {
                queryBuilder.limit(limit);
            }

            PreparedQuery<T> preparedQuery = queryBuilder.prepare();
            results = this.dao.query(preparedQuery);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    public List<T> queryEqual(String key, Object value) {
        // A single equality filter, returning an empty list on failure.
        List<T> results = new ArrayList<T>();

        try {
            QueryBuilder<T, V> queryBuilder = this.dao.queryBuilder();

            queryBuilder.where().eq(key, value);

            PreparedQuery<T> preparedQuery = queryBuilder.prepare();
            results = this.dao.query(preparedQuery);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    public GenericRawResults<T> queryRaw(String query, RawRowMapper<T> rowMapper, String... arguments) {
        GenericRawResults<T> t = null;

        try {
            // The rowMapper turns each raw row into a T; the arguments fill the query's ?
            // placeholders in order.
            t = this.dao.queryRaw(query, rowMapper, arguments);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return t;
    }

    public GenericRawResults<Object[]> queryRaw(String query, DataType[] dataTypes, String... arguments) {
        GenericRawResults<Object[]> objectArray = null;

        try {
            // Each column is converted with the DataType at the same index in dataTypes.
            objectArray = this.dao.queryRaw(query, dataTypes, arguments);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return objectArray;
    }

    public GenericRawResults<String[]> queryRaw(String query, String... arguments) {
        GenericRawResults<String[]> stringArray = null;

        try {
            // Every column comes back as a string.
            stringArray = this.dao.queryRaw(query, arguments);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stringArray;
    }

    public void refresh(T data) {
        try {
            // Reloads the object's fields from the row that has the same id.
            this.dao.refresh(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(T data) {
        try {
            // Writes every field of the object to the row that has the same id.
            this.dao.update(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
