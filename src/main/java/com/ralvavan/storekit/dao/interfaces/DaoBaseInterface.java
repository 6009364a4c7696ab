package com.ralvavan.storekit.dao.interfaces;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

/**
 * Base DAO of the StoreKit database
 *
 * @param <T> the entity type
 * @param <V> the id type
 */
public interface DaoBaseInterface<T, V> {

    void checkUiThread();

    void create(T t);

    T createIfNotExists(T t);

    void createOrUpdate(T t);

    void createOrUpdate(List<T> list);

    QueryBuilder<T, V> createQueryBuilder();

    int delete(String columnId, Object idValue);

    List<T> fetchAll();

    T findById(V id);

    List<T> queryEqual(QueryBuilder<T, V> queryBuilder);

    List<T> queryEqual(String columnId, Object idValue);
}
