/*
 * Wraps one ORMLite Dao for a single entity type and turns list- and map-shaped criteria into
 * query, count, delete and update statements built with ORMLite's builders. The public list
 * lookups split their values into chunks and send each chunk through the private OR-query
 * builders. The map-based methods join equality and inequality terms with AND. Most methods catch
 * exceptions, print the stack trace and return a fallback (an empty list, -1, 0 or null), so an
 * empty list can mean either no rows or a failed call. The inner Deleter keeps one prepared delete
 * with a bound placeholder, and commit runs it once for each queued id inside a batch.
 */
package com.ralvavan.dp.kioskkit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

class SuperDao<T, V> {

	/**
	 * The ORMLite DAO that every method goes through; it is assigned only in the constructor and
	 * exposed by getDao.
	 */
	private Dao<T, V> dao;

	public SuperDao(ConnectionSource connectionSource, Class<T> archiveClass) {
		try {
			// If creation fails, the object cannot be used, so construction fails.
			dao = DaoManager.createDao(connectionSource,
					archiveClass);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private void checkUiThread() {
		// Checks for the main thread; the result is not used.
		Thread.currentThread().getName().contentEquals("main");
	}

	private List<T> orQuery(String columnName, List<? extends Object> args,
			HashMap<String, Boolean> orderby, Long limit) {
		// Passes -1 as the offset, which the builder treats as no offset because it only applies
		// positive offsets.
		return orQuery(columnName, args, orderby, limit, -1L);
	}

	/**
	 * Runs the OR query for one chunk of values and copies each row into a new list. An exception
	 * is only printed, and the list keeps whatever rows were read before it.
	 */
	private List<T> orQuery(String columnName, List<? extends Object> args,
			HashMap<String, Boolean> orderby, Long limit, Long offset) {
		checkUiThread();
		List<T> ret = new ArrayList<T>();

		try {
			PreparedQuery<T> ps = this.orQueryBuilder(columnName, args,
					orderby, limit, offset).prepare();

			// The iterator holds a database cursor, so it is closed in finally even when reading a
			// row throws.
			CloseableIterator<T> iter = this.dao.iterator(ps);
			try {
				while (iter.hasNext())
					ret.add(iter.next());
			} finally {
				iter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns null if building fails; orQueryWithProjection then hits a NullPointerException
	 * inside its own try, which yields an empty list.
	 */
	private QueryBuilder<T, V> orQueryBuilder(String columnName,
			List<? extends Object> args, HashMap<String, Boolean> orderby,
			Long limit) {
		QueryBuilder<T, V> qb = null;
		try {
			qb = this.orQueryBuilder(columnName, args, orderby, limit, -1L);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qb;
	}

	/**
	 * Builds "column = a OR column = b OR ..." over args; with empty args no WHERE is added and
	 * every row matches.
	 */
	private QueryBuilder<T, V> orQueryBuilder(String columnName,
			List<? extends Object> args, HashMap<String, Boolean> orderby,
			Long limit, Long offset) throws SQLException {
		checkUiThread();
		QueryBuilder<T, V> qb = null;
		qb = this.dao.queryBuilder();
		if (!args.isEmpty()) {
			Where<T, V> where = qb.where();
			for (int i = 0; i < args.size(); i++) {
				where.eq(columnName, args.get(i));
				// An OR goes only between terms and never after the last one, so n values give n-1
				// ORs. Example: [3,7] gives column = 3 OR column = 7.
				if (i<args.size()-1) {
					where.or();

				}
			}
		}

		// Each map entry adds an ORDER BY column, with true meaning ascending; when several are
		// given, HashMap iteration order decides which column sorts first.
		if (orderby != null) {
			Iterator<String> it = orderby.keySet().iterator();
			while (it.hasNext()) {
				String columnName2 = it.next();
				qb.orderBy(columnName2, orderby.get(columnName2));
			}
		}

		// The offset is applied only together with a positive limit; a null, zero or negative
		// limit returns all matches and ignores the offset.
		if (limit != null && limit > 0) {
			qb.limit(limit);
			if (offset != null && offset > 0) {
				qb.offset(offset);
			}
		}

		return qb;
	}

	/**
	 * Works like orQuery with an ORDER BY map, but reads only the projection columns and never
	 * applies an offset.
	 */
	private List<T> orQueryWithProjection(String columnName,
			List<? extends Object> args, HashMap<String, Boolean> orderby,
			Long limit, String... projection) {
		checkUiThread();
		List<T> ret = new ArrayList<T>();

		try {
			// selectColumns narrows the columns the query reads to the projection.
			PreparedQuery<T> ps = this
					.orQueryBuilder(columnName, args, orderby, limit)
					.selectColumns(projection).prepare();

			CloseableIterator<T> iter = this.dao.iterator(ps);
			try {
				while (iter.hasNext()) {
					ret.add(iter.next());
				}
			} finally {
				iter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Asks ORMLite to give parent an empty collection for the named foreign-collection field;
	 * failures are only printed.
	 */
	public void assignEmptyForeignCollection(T parent, String fieldName) {

		try {
			dao.assignEmptyForeignCollection(parent, fieldName);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prepares one DELETE with a SelectArg placeholder, comparing column with = when equal is true
	 * and <> otherwise. It hands the statement to a Deleter whose commit binds each queued id in
	 * turn, and returns null if preparing fails.
	 */
	public Deleter buildDeleter(String column, boolean equal) {
		checkUiThread();
		Deleter deleter = null;
		try {
			deleter = new Deleter();
			DeleteBuilder<T, V> deleteBuilder = this.dao.deleteBuilder();
			deleter.arg = new SelectArg();
			if (equal) {
				deleteBuilder.where().eq(column, deleter.arg);

			} else {
				deleteBuilder.where().ne(column, deleter.arg);
			}
			// Preparing once here lets commit reuse the same statement for every id, changing only
			// the bound value.
			deleter.stmnt = deleteBuilder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			deleter = null;
		}
		return deleter;
	}

	/**
	 * Counts rows that match all equal pairs and differ on all diff pairs. Null or empty maps add
	 * nothing, and if both are empty every row is counted. Returns -1 on failure.
	 */
	public long countQuery(HashMap<String, ? extends Object> equal,
			HashMap<String, ? extends Object> diff) {
		checkUiThread();
		long res = -1;
		try {
			QueryBuilder<T, V> queryBuilder = this.dao.queryBuilder();
			queryBuilder.setCountOf(true);
			if (equal != null && !equal.isEmpty() || (diff != null && !diff.isEmpty())) {
				Where<T, V> where = queryBuilder.where();
				if (equal != null && !equal.isEmpty()) {
					Iterator<String> it = equal.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						where.eq(key, equal.get(key));
						// An AND follows an equality term if another equality comes next or if
						// inequality terms follow. Example: equal {a:1} and diff {b:2} give a = 1
						// AND b <> 2.
						if (it.hasNext() || diff != null && !diff.isEmpty()) {
							where.and();
						}
					}
				}
				if (diff != null && !diff.isEmpty()) {
					Iterator<String> it = diff.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						where.ne(key, diff.get(key));
						if (it.hasNext()) {
							where.and();
						}
					}
				}
			}
			
			PreparedQuery<T> ps = queryBuilder.prepare();
			res = this.dao.countOf(ps);
		} catch (Exception e) {
			e.printStackTrace();
			res = -1;
		}
		return res;
	}

	/**
	 * Inserts one row; a SQLException is printed and not reported to the caller.
	 */
	public void create(T archive) {
		try {
			this.dao.create(archive);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts the object or updates it by id through ORMLite; errors are only printed.
	 */
	public void createOrUpdate(T object) {
		checkUiThread();
		try {
			dao.createOrUpdate(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createOrUpdate(Collection<T> archives) {
		checkUiThread();
		this.createOrUpdate(archives, null);
	}

	/**
	 * Writes every item under one savepoint on the DAO's thread connection. Either all rows
	 * commit, or on a SQLException all of them roll back.
	 */
	public void createOrUpdate(Collection<T> archives, Trigger trigger) {
		checkUiThread();
		try {
			DatabaseConnection connection = dao.startThreadConnection();
			Savepoint savePoint = null;
			try {
				savePoint = connection.setSavePoint(null);
				// With a trigger, its drop statement runs before its create statement, so the
				// create does not meet an earlier copy. The trigger is dropped again after the
				// items, so it is active only while this batch is written.
				if (trigger != null) {
					dao.executeRawNoArgs(trigger.getTriggerDrop());
					dao.executeRawNoArgs(trigger.getTriggerCreate());
				}
				Iterator<T> it = archives.iterator();
				while (it.hasNext()) {
					T item = it.next();
					dao.createOrUpdate(item);
				}
				if (trigger != null) {
					dao.executeRawNoArgs(trigger.getTriggerDrop());
				}
				connection.commit(savePoint);
			} catch (SQLException e) {
				// savePoint is null only if setting it failed, and then there is nothing to roll
				// back. The exception is rethrown so the outer catch prints it.
				if (savePoint != null) {
					connection.rollback(savePoint);
				}
				throw e;
			} finally {
				// Releases the thread connection on every path, whether the batch succeeds or
				// fails.
				dao.endThreadConnection(connection);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes with LIKE, not =, so % and _ in value act as wildcards, and deleteBeginWith relies
	 * on this. Returns the number of rows deleted, or -1 on failure.
	 */
	public int delete(String column, Object value) {
		checkUiThread();
		int res = -1;
		try {
			DeleteBuilder<T, V> deleteBuilder = this.dao.deleteBuilder();
			deleteBuilder.where().like(column, value);
			res = this.dao.delete(deleteBuilder.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Deletes rows whose equalColumn matches any of equalValues and whose notEqualColumn differs
	 * from every entry of notEqualValues. A side adds no terms if its column is empty or its list
	 * is null or empty.
	 */
	public int delete(@Nullable String equalColumn, @Nullable List<? extends Object> equalValues, @Nullable String notEqualColumn, @Nullable List<? extends Object> notEqualValues) {
		checkUiThread();
		int res = -1;
		try {
			DeleteBuilder<T, V> deleteBuilder = this.dao.deleteBuilder();
			// If both column names are null or empty, no WHERE is built and the delete covers
			// every row of the table.
			if (!TextUtils.isEmpty(equalColumn) || !TextUtils.isEmpty(notEqualColumn)) {
				Where<T, V> where = deleteBuilder.where();
				if (!TextUtils.isEmpty(equalColumn) && equalValues !=  null && !equalValues.isEmpty()) {
					Iterator<? extends Object> itEqualValues = equalValues.iterator();
					while(itEqualValues.hasNext()) {
						Object o = itEqualValues.next();

						// Values containing "%" are matched as patterns, others exactly.
						if(String.valueOf(o).contains("%")){
							where.like(equalColumn, o);
						}else {
							where.eq(equalColumn, o);
						}

						// Equal values are joined with OR: ["a%","b"] gives equalColumn LIKE 'a%'
						// OR equalColumn = 'b'.
						if (itEqualValues.hasNext()) {
							where.or();
						}
					}
				}

				if (!TextUtils.isEmpty(notEqualColumn) && notEqualValues != null && !notEqualValues.isEmpty()) {
					Iterator<? extends Object> itNotEqualValues = notEqualValues.iterator();
					while (itNotEqualValues.hasNext()) {
						Object next = itNotEqualValues.next();
						where.ne(notEqualColumn, next);
						// Not-equal values are joined with AND, because a row must differ from
						// each of them: [1,2] gives notEqualColumn <> 1 AND notEqualColumn <> 2.
						if (itNotEqualValues.hasNext()) {
							where.and();
						}
					}
				}

				if (!TextUtils.isEmpty(equalColumn) && equalValues !=  null && !equalValues.isEmpty() && !TextUtils.isEmpty(notEqualColumn) && notEqualValues != null && !notEqualValues.isEmpty()) {
					where.and(where, where);
				}
			}

			res = this.dao.delete(deleteBuilder.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Example: value "img_" becomes "img_%" and removes rows whose column starts with it; the _
	 * still acts as a single-character LIKE wildcard.
	 */
	public int deleteBeginWith(String column, String value) {
		checkUiThread();
		return this.delete(column, value + "%");
	}

	/**
	 * Deletes by primary key and returns ORMLite's count, or -1 on failure.
	 */
	public int deleteIds(Collection<V> ids) {
		int res = -1;
		try {
			res = dao.deleteIds(ids);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Runs a statement with no arguments and returns ORMLite's result; a failure returns 0, not
	 * the -1 used by the other methods.
	 */
	public int execRaw(String query) {
		checkUiThread();
		int r = 0;
		try {
			r = dao.executeRawNoArgs(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return r;
	}

	public List<T> fetchAll() {
		// -1 for both values means no limit and no offset.
		return fetchAll(-1L, -1L);
	}

	/**
	 * Both arguments must be non-null because they are unboxed. Unlike the other methods, this one
	 * applies the offset even without a limit.
	 */
	public List<T> fetchAll(Long limit, Long offset) {
		checkUiThread();
		List<T> ret = new ArrayList<T>();
		try {
			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();
			if (limit > 0) {
				queryBuilder.limit(limit);
			}

			if (offset > 0) {
				queryBuilder.offset(offset);
			}
			PreparedQuery<T> ps = queryBuilder.prepare();
			// On failure, ret keeps the empty list created above.
			ret = this.dao.query(ps);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public Dao<T, V> getDao() {
		return this.dao;
	}

	/**
	 * Returns null if ORMLite cannot create the collection.
	 */
	public ForeignCollection<?> getEmptyForeignCollection(String field) {

		ForeignCollection<?> fc = null;
		try {
			fc = dao.getEmptyForeignCollection(field);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return fc;
	}

	/**
	 * Finds rows whose columnName equals any value in args, sorted by a single column and queried
	 * in OR chunks.
	 */
	public List<T> query(String columnName, List<? extends Object> args,
			String orderby, boolean ascending, Long limit) {

		checkUiThread();
		HashMap<String, Boolean> ob = new HashMap<String, Boolean>();
		ob.put(orderby, ascending);
		// Values are sent in chunks so that no single statement carries too many OR terms. A chunk
		// is flushed at i = 25, 50, 75 and so on, and at the last index, so the first chunk holds
		// 26 values and later ones 25. Example: 60 values run as chunks of 26, 25 and 9.
		final int CHUNK_SIZE = 25;
		ArrayList<T> ret = new ArrayList<T>();
		ArrayList<Object> args2 = new ArrayList<Object>();
		for (int i = 0; i < args.size(); i++) {
			args2.add(args.get(i));
			if (i != 0 && i % CHUNK_SIZE == 0 || i == args.size() - 1) {
				// Ordering and limit apply within each chunk, so the combined list is not sorted
				// as a whole and can hold more than limit rows. Empty args run no query and return
				// an empty list.
				ret.addAll(this.orQuery(columnName, args2, ob, limit));
				args2 = new ArrayList<Object>();
			}
		}
		return ret;
	}

	/**
	 * @param columnName
	 *            column for 'in'
	 * @param args
	 *            values for 'in'
	 * @param orderby
	 *            order by with group parameters
	 */
	public List<T> query(String columnName, List<? extends Object> args,
			HashMap<String, Boolean> orderby, Long limit) {
		return query(columnName, args, orderby, limit, -1L);
	}

	/**
	 * 
	 * @param columnName
	 *            column for 'in'
	 * @param args
	 *            values for 'in'
	 * @param orderby
	 *            order by with group parameters
	 */
	public List<T> query(String columnName, List<? extends Object> args,
			HashMap<String, Boolean> orderby, Long limit, Long offset) {
		checkUiThread();
		final int CHUNK_SIZE = 25;
		ArrayList<T> ret = new ArrayList<T>();
		ArrayList<Object> args2 = new ArrayList<Object>();
		for (int i = 0; i < args.size(); i++) {
			args2.add(args.get(i));
			// Chunks as in the method above; the offset, like the limit, is applied to each chunk
			// separately.
			if (i != 0 && i % CHUNK_SIZE == 0 || i == args.size() - 1) {
				ret.addAll(this.orQuery(columnName, args2, orderby, limit,
						offset));
				args2 = new ArrayList<Object>();
			}
		}
		return ret;
	}

	@NonNull
	public List<T> query(@Nullable HashMap<String, ? extends Object> args,
			@Nullable String orderby, boolean ascending, @Nullable Long limit,
			@Nullable Long offset) {
		checkUiThread();
		// Equality-only form; the null inequality map adds no <> terms.
		return query(args, null, orderby, ascending, limit, offset);
	}

	/**
	 * Builds the same AND-joined equality and inequality WHERE as countQuery, then adds one
	 * optional ORDER BY and the limit and offset. Any failure returns the rows read so far.
	 */
	@NonNull
	public List<T> query(@Nullable HashMap<String, ? extends Object> equal,
			@Nullable HashMap<String, Object> other, @Nullable String orderby,
			boolean ascending, @Nullable Long limit, @Nullable Long offset) {
		checkUiThread();
		List<T> ret = new ArrayList<T>();

		try {
			QueryBuilder<T, V> qb = this.dao.queryBuilder();
			if (equal != null && !equal.isEmpty() || (other != null && !other.isEmpty())) {
				Where<T, V> where = qb.where();
				if (equal != null && !equal.isEmpty()) {
					Iterator<String> it = equal.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						where.eq(key, equal.get(key));
						if (it.hasNext() || other != null && !other.isEmpty()) {
							where.and();
						}
					}
				}
				if (other != null && !other.isEmpty()) {
					Iterator<String> it = other.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						where.ne(key, other.get(key));
						if (it.hasNext()) {
							where.and();
						}
					}

				}
			}

			if (orderby != null) {
				qb.orderBy(orderby, ascending);
			}
			// The offset is used only with a positive limit.
			if (limit != null && limit > 0) {
				qb.limit(limit);
				if (offset != null && offset > 0) {
					qb.offset(offset);
				}

			}
			PreparedQuery<T> ps = qb.prepare();

			CloseableIterator<T> iter = this.dao.iterator(ps);
			try {
				while (iter.hasNext())
					ret.add(iter.next());
			} finally {
				iter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns rows with column between low and high, which SQL BETWEEN treats as inclusive of both
	 * bounds. There is no offset.
	 */
	public List<T> queryBetween(String column, Object low, Object high,
			String orberBy, boolean ascending, Long limit) {

		checkUiThread();
		List<T> result = new ArrayList<T>();

		try {
			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();
			queryBuilder.where().between(column, low, high);

			if (orberBy != null) {
				queryBuilder.orderBy(orberBy, ascending);
			}
			if (limit != null && limit > 0) {
				queryBuilder.limit(limit);
			}

			PreparedQuery<T> preparedQuery = queryBuilder.prepare();
			CloseableIterator<T> iterator = dao.iterator(preparedQuery);
			try {
				while (iterator.hasNext()) {
					result.add(iterator.next());
				}
			} finally {
				iterator.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public QueryBuilder<T, V> queryBuilder() {
		return this.dao.queryBuilder();
	}

	public List<T> queryEqual(String field, Object value) {
		// 0L means no limit, since only positive limits are applied.
		return this.queryEqualWithProjection(field, value, 0L);
	}

	public List<T> queryEqual(String field, Object value, Long limit) {
		return this.queryEqualWithProjection(field, value, limit);
	}

	/**
	 * limit must be non-null because it is unboxed in the comparison; an empty projection reads
	 * all columns.
	 */
	public List<T> queryEqualWithProjection(String field, Object value,
			Long limit, String... projection) {
		checkUiThread();
		List<T> ret = new ArrayList<T>();

		try {
			QueryBuilder<T, V> qb = this.dao.queryBuilder();
			qb.where().eq(field, value);
			if (limit > 0) {
				qb.limit(limit);
			}

			if (projection.length > 0) {
				qb.selectColumns(projection);
			}

			PreparedQuery<T> ps = qb.prepare();

			CloseableIterator<T> iter = this.dao.iterator(ps);
			try {
				while (iter.hasNext())
					ret.add(iter.next());
			} finally {
				iter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;

	}

	public List<T> queryEqualWithProjection(String field, Object value,
			String... projection) {
		return this.queryEqualWithProjection(field, value, 0L, projection);
	}

	public List<T> queryIn(String field, Collection<String> values) {
		checkUiThread();
		List<T> ret = null;
		try {
			// Runs field IN (values) as one statement, without the chunking that query uses. A
			// failure leaves ret null, and the check below replaces it with an empty list.
			ret = this.dao.queryBuilder().where().in(field, values).query();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (ret == null) {
			ret = new ArrayList<T>();
		}

		return ret;

	}

	public List<T> queryIsNull(String field, Long limit, Long offset) {
		return this.queryIsNullWithProjection(field, limit, offset);
	}

	/**
	 * limit and offset must be non-null; the offset is applied only with a positive limit.
	 */
	public List<T> queryIsNullWithProjection(String field, Long limit, Long offset,
			String... projection) {
		checkUiThread();
		List<T> ret = new ArrayList<T>();

		try {
			QueryBuilder<T, V> qb = this.dao.queryBuilder();

			if (projection.length > 0) {
				qb.selectColumns(projection);
			}

			qb.where().isNull(field);

			if (limit > 0) {
				qb.limit(limit);
				if (offset > 0) {
					qb.offset(offset);
				}
			}

			PreparedQuery<T> ps = qb.prepare();

			CloseableIterator<T> iter = this.dao.iterator(ps);
			try {
				while (iter.hasNext())
					ret.add(iter.next());
			} finally {
				iter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns distinct projections as raw strings, one String[] per row with entries in
	 * selectColumns order, filtered by column IN values.
	 */
	public List<String[]> querySelectDisctinctIn(
			@Nullable String[] selectColumns, String column,
			Collection<String> values, @Nullable String orderby,
			boolean ascending) {
		checkUiThread();
		List<String[]> ret = new ArrayList<>();
		try {
			QueryBuilder<T, V> qb = dao.queryBuilder().distinct()
					.selectColumns(selectColumns);
			qb.where().in(column, values);
			if (orderby != null) {
				qb.orderBy(orderby, ascending);
			}
			// The builder is turned into SQL text and run through queryRaw, so rows come back as
			// strings, not as mapped objects.
			ret = dao.queryRaw(qb.prepareStatementString()).getResults();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Single-column form: wraps the column in a one-element array and keeps entry 0 of each row.
	 * Example: rows ["x"] and ["y"] give ["x","y"].
	 */
	public List<String> querySelectDistinctRawAnd(
			@Nullable String orderedByColumn,
			@Nullable HashMap<String, ? extends Object> equalColumns,
			@Nullable String orderby, boolean ascending) {
		List<String> result = new ArrayList<>();
		List<String[]> results = this.querySelectDistinctRawAnd(
				new String[] { orderedByColumn }, equalColumns, orderby,
				ascending);
		for (String[] strings : results) {
			result.add(strings[0]);
		}
		return result;
	}

	/**
	 * Equality pairs are joined with AND; a null or empty equalColumns returns every distinct
	 * combination.
	 */
	public List<String[]> querySelectDistinctRawAnd(
			@Nullable String[] orderedByColumn,
			@Nullable HashMap<String, ? extends Object> equalColumns,
			@Nullable String orderby, boolean ascending) {
		checkUiThread();
		List<String[]> ret = new ArrayList<>();
		try {
			QueryBuilder<T, V> qb = dao.queryBuilder().distinct()
					.selectColumns(orderedByColumn);

			if (equalColumns != null && !equalColumns.isEmpty()) {

				Where<T, V> where = qb.where();
				Iterator<String> it = equalColumns.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					where.eq(key, equalColumns.get(key));
					if (it.hasNext()) {
						where.and();
					}
				}

			}

			if (orderby != null) {
				qb.orderBy(orderby, ascending);
			}
			ret = dao.queryRaw(qb.prepareStatementString()).getResults();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public List<String> querySelectDistinctRawAndAndIn(
			@Nullable String orderedByColumn,
			@Nullable HashMap<String, ? extends Object> equalColumns,
			String inColumn, Collection<String> values,
			@Nullable String orderby, boolean ascending) {
		List<String> result = new ArrayList<>();
		List<String[]> results = this.querySelectDistinctRawAndAndIn(
				new String[] { orderedByColumn }, equalColumns, inColumn,
				values, orderby, ascending);
		for (String[] strings : results) {
			result.add(strings[0]);
		}
		return result;
	}

	/**
	 * Equality pairs are joined with AND, then AND inColumn IN values is added if inColumn is set
	 * and values is non-empty.
	 */
	public List<String[]> querySelectDistinctRawAndAndIn(
			@Nullable String[] orderedByColumn,
			@Nullable HashMap<String, ? extends Object> equalColumns,
			String inColumn, Collection<String> values,
			@Nullable String orderby, boolean ascending) {
		checkUiThread();
		List<String[]> ret = new ArrayList<>();
		try {
			QueryBuilder<T, V> qb = dao.queryBuilder().distinct()
					.selectColumns(orderedByColumn);

			Where<T, V> where = qb.where();

			if (equalColumns != null && !equalColumns.isEmpty()) {

				Iterator<String> it = equalColumns.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					where.eq(key, equalColumns.get(key));
					if (it.hasNext()) {
						where.and();
					}
				}

			}

			if (!TextUtils.isEmpty(inColumn) && values != null && !values.isEmpty()) {
				// An AND is needed only when equality terms come before the IN; otherwise the IN
				// stands alone.
				if (equalColumns != null && !equalColumns.isEmpty()) {
					where.and();
				}
				where.in(inColumn, values);
			}

			if (orderby != null) {
				qb.orderBy(orderby, ascending);
			}
			ret = dao.queryRaw(qb.prepareStatementString()).getResults();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public List<String> querySelectDistinctRawOr(
			@Nullable String orderedByColumn,
			@Nullable HashMap<String, ? extends Object> equalColumns,
			@Nullable String orderby, boolean ascending) {
		List<String> result = new ArrayList<>();
		List<String[]> results = this.querySelectDistinctRawOr(
				new String[] { orderedByColumn }, equalColumns, orderby,
				ascending);
		for (String[] strings : results) {
			result.add(strings[0]);
		}
		return result;
	}

	/**
	 * Works like the AND form, but pairs are joined with OR, so a row matching any one pair is
	 * kept.
	 */
	public List<String[]> querySelectDistinctRawOr(
			@Nullable String[] orderedByColumn,
			@Nullable HashMap<String, ? extends Object> equalColumns,
			@Nullable String orderby, boolean ascending) {
		checkUiThread();
		List<String[]> ret = new ArrayList<>();
		try {
			QueryBuilder<T, V> qb = dao.queryBuilder().distinct()
					.selectColumns(orderedByColumn);

			if (equalColumns != null && !equalColumns.isEmpty()) {

				Where<T, V> where = qb.where();
				Iterator<String> it = equalColumns.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					where.eq(key, equalColumns.get(key));
					if (it.hasNext()) {
						where.or();
					}
				}

			}

			if (orderby != null) {
				qb.orderBy(orderby, ascending);
			}
			ret = dao.queryRaw(qb.prepareStatementString()).getResults();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public List<T> queryWithProjection(String columnName,
			List<? extends Object> args, Long limit, String... projection) {

		// Passes a null orderby, which leaves the ORDER BY map empty, so no sorting is applied.
		return this.queryWithProjection(columnName, args, null, false, limit,
				projection);
	}

	/**
	 * A chunked OR lookup like query that reads only the projection columns. It uses the same
	 * chunk sizes (26 first, then 25), and the limit applies to each chunk.
	 */
	public List<T> queryWithProjection(String columnName,
			List<? extends Object> args, String orderby, boolean ascending,
			Long limit, String... projection) {

		checkUiThread();

		HashMap<String, Boolean> ob = new HashMap<String, Boolean>();
		if (orderby != null) {
			ob.put(orderby, ascending);
		}
		final int CHUNK_SIZE = 25;
		ArrayList<T> ret = new ArrayList<T>();
		ArrayList<Object> args2 = new ArrayList<Object>();

		for (int i = 0; i < args.size(); i++) {
			args2.add(args.get(i));
			if (i != 0 && i % CHUNK_SIZE == 0 || i == args.size() - 1) {
				ret.addAll(this
						.orQueryWithProjection(columnName, args2, ob, limit,
								projection));
				args2 = new ArrayList<Object>();
			}
		}
		return ret;
	}

	/**
	 * Unlike most methods here, this one passes SQLException on to the caller.
	 */
	public void setObjectCache(ObjectCache cache) throws SQLException {
		this.dao.setObjectCache(cache);
	}

	/**
	 * Sets each column in updateValues on rows matching any wthereValues pair, since the pairs are
	 * joined with OR. An empty wthereValues updates every row. Both maps must be non-null. Returns
	 * ORMLite's count, or -1 on failure.
	 */
	public int updateAll(HashMap<String, ? extends Object> updateValues,
			HashMap<String, ? extends Object> wthereValues) {

		checkUiThread();
		int r = -1;
		try {
			UpdateBuilder<T, V> qb = this.dao.updateBuilder();
			if (!updateValues.isEmpty()) {
				Iterator<String> it = updateValues.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					qb.updateColumnValue(key, updateValues.get(key));
				}
			}

			if (!wthereValues.isEmpty()) {
				Where<T, V> where = qb.where();
				Iterator<String> it = wthereValues.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					where.eq(key, wthereValues.get(key));
					if (it.hasNext()) {
						where.or();
					}
				}
			}
			r = qb.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Queues ids and deletes them in one batch using the statement prepared by buildDeleter; arg
	 * is the placeholder bound inside stmnt.
	 */
	public class Deleter {

		SelectArg arg;

		PreparedDelete<T> stmnt;

		/**
		 * commit does not clear ids, so a second commit runs the same deletes again.
		 */
		Collection<V> ids = new ArrayList<V>();

		public void commit() throws SQLException {

			try {
			// callBatchTasks runs the loop as one batch. setValue rebinds the placeholder before
			// each execution, so one prepared statement serves every id.
			dao.callBatchTasks(new Callable<Object>() {

				@Override
				public Object call() throws SQLException {

					Iterator<V> it = ids.iterator();
					while (it.hasNext()) {
						V v = it.next();
						arg.setValue(v);
						dao.delete(stmnt);
					}
					return null;
				}
			});
			} catch (SQLException e) {
				throw e;
			} catch (Exception e) {
				throw new SQLException(e);
			}

		}

		/**
		 * Only queues the id; nothing is deleted until commit.
		 */
		public void delete(V id) {
			ids.add(id);
		}

		/**
		 * Returns the live queue, so changes the caller makes to it affect the next commit.
		 */
		public Collection<V> getIds() {
			return this.ids;
		}
	}
}
