package com.ralvavan.utils.dao;

import java.util.List;

/**
 * Store of objects of one type.
 */
public interface IRepository<T> {

    T create();

    boolean save(T object);

    boolean delete(T object);

    List<T> find(ObjectCriteria criteria);

    T findOneById(String id);

    List<T> getAll();
}
