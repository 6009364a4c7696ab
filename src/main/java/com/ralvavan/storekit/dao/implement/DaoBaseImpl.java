/*
 * Wraps one ORMLite Dao per entity class behind the generic DaoBaseInterface operations, with V as
 * the id type. The constructor builds the Dao from the ConnectionSource, and every later method
 * here and in subclasses goes through the shared _dao field. Most operations first call
 * checkUiThread, then run the ORMLite call and print any SQLException instead of rethrowing it. A
 * failure therefore reaches the caller only as null, an empty list or -1 from delete, and the void
 * methods return normally.
 */
package com.ralvavan.storekit.dao.implement;

import com.ralvavan.storekit.dao.interfaces.DaoBaseInterface;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

public abstract class DaoBaseImpl<T, V> implements DaoBaseInterface<T, V> {

    /**
     * Assigned once in the constructor and read by all operations, including the inner builder in
     * StoreModelDaoImpl.
     */
    protected Dao<T, V> _dao;

    /**
     * The clazz must be an ORMLite-mapped entity. The SQLException is wrapped in an unchecked
     * IllegalStateException, so subclass constructors need no throws clause.
     */
    public DaoBaseImpl(ConnectionSource connectionSource, Class<T> clazz) {
        try {
            // If creation fails, the object cannot be used, so construction fails.
            _dao = DaoManager.createDao(connectionSource, clazz);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The test is by thread name only, so any thread named main triggers it. The printed trace
     * shows which caller made the request, and execution continues.
     */
    @Override
    public void checkUiThread() {
        // Only reports database access from the main thread, does not block it
        if (Thread.currentThread().getName().contentEquals("main"))
            new RuntimeException("DataBase request on UI Thread !").printStackTrace();
    }

    /**
     * Inserts t as a new row. A SQLException is printed and the method still returns normally.
     */
    @Override
    public void create(T t) {

        checkUiThread();
        try {
            _dao.create(t);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns what ORMLite hands back: the existing stored row or the newly inserted t. It returns
     * null if the call threw.
     */
    @Override
    public T createIfNotExists(T t) {
        checkUiThread();
        T result = null;
        try {
            result = _dao.createIfNotExists(t);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * ORMLite picks insert or update from t's id.
     */
    @Override
    public void createOrUpdate(T t) {
        checkUiThread();
        try {
            _dao.createOrUpdate(t);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes all elements inside one savepoint on a connection held for this thread, so the whole
     * batch is committed together or rolled back together. An empty list still opens and commits
     * the savepoint.
     */
    @Override
    public void createOrUpdate(List<T> list) {
        checkUiThread();
        try {
            DatabaseConnection _connection = _dao.startThreadConnection();
            try {
                Savepoint state = _connection.setSavePoint(null);
                try {
                    for (T val : list)
                        _dao.createOrUpdate(val);
                    _connection.commit(state);
                } catch (SQLException e) {
                    // The rollback undoes the writes already made in this batch. The rethrow skips
                    // the commit and lands in the outer catch, which only prints it.
                    _connection.rollback(state);
                    throw e;
                }
            } finally {
                // Releases the thread connection whether the batch committed or rolled back.
                _dao.endThreadConnection(_connection);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands a fresh builder to callers, who fill in its where clause and pass it to
     * queryEqual(QueryBuilder). Nothing touches the database until it is prepared.
     */
    @Override
    public QueryBuilder<T, V> createQueryBuilder() {
        return _dao.queryBuilder();
    }

    /**
     * Returns the number of rows removed. It returns 0 when no row matched and -1 when building or
     * running the delete threw.
     */
    @Override
    public int delete(String columnId, Object idValue) {
        checkUiThread();
        int res = -1;
        try {
            DeleteBuilder<T, V> db = _dao.deleteBuilder();
            // Exact equality, with idValue bound as a parameter.
            db.where().eq(columnId, new SelectArg(idValue));
            res = _dao.delete(db.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The prepared query has no where clause, so it reads every row of the table. If it fails, the
     * empty list made first is returned, the same result as an empty table.
     */
    @Override
    public List<T> fetchAll() {
        checkUiThread();
        List<T> entities = new ArrayList<>();
        try {
            PreparedQuery<T> query = _dao.queryBuilder().prepare();
            entities = _dao.query(query);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entities;
    }

    /**
     * Looks up the row by primary key. Returns null when no row has that id or when the lookup
     * threw.
     */
    @Override
    public T findById(V id) {
        T item = null;
        try {
            item = _dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Runs whatever where clause the caller set on the builder, not only equality, and copies
     * results one at a time from a closeable iterator. If iteration throws partway, the rows read
     * so far are still returned.
     */
    @Override
    public List<T> queryEqual(QueryBuilder<T, V> queryBuilder) {
        checkUiThread();
        List<T> entities = new ArrayList<>();
        CloseableIterator<T> iterator = null;
        try {
            PreparedQuery<T> query = queryBuilder.prepare();
            iterator = _dao.iterator(query);
            while (iterator.hasNext()) {
                T t = iterator.next();
                entities.add(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The iterator holds an open database cursor, so it is closed here even when reading
            // failed. It is null only if prepare or the iterator call threw.
            if (iterator != null) {
                try {
                    iterator.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return entities;
    }

    @Override
    public List<T> queryEqual(String columnId, Object idValue) {
        checkUiThread();
        List<T> entities = new ArrayList<>();
        CloseableIterator<T> iterator = null;
        try {
            // Builds a single column = value test, then reads rows as the builder overload does,
            // including returning partial results when iteration fails.
            QueryBuilder<T, V> queryBuilder = _dao.queryBuilder();
            // Exact equality, as in delete.
            queryBuilder.where().eq(columnId, idValue);
            PreparedQuery<T> query = queryBuilder.prepare();
            iterator = _dao.iterator(query);
            while (iterator.hasNext()) {
                T t = iterator.next();
                entities.add(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (iterator != null) {
                try {
                    iterator.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return entities;
    }


}
