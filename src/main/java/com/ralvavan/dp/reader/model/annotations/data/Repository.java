/*
 * Generic SQLite repository: a TableDescription supplies the table name, column map, id column and
 * primary key column, and an ISqlMapper turns cursor rows into objects and objects into
 * ContentValues. The three nested subclasses only fix the type parameter and the description, and
 * each description also renders the create statement that AnnotationDataBridge runs. Reads select
 * every column in the description's map and convert row by row. Writes replace any row with the
 * same primary key, and deletes match the primary key using the mapper's internal id.
 */
package com.ralvavan.dp.reader.model.annotations.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.IApplicationCaches;
import com.ralvavan.dp.reader.model.annotations.IReferenceCaches;
import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge.TableDescription;
import com.ralvavan.utils.dao.IRepository;
import com.ralvavan.utils.dao.ISqlMapper;
import com.ralvavan.utils.dao.ObjectCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Repository<A> implements IRepository<A> {
	
	/**
	 * Converts rows and objects for this table and builds new instances for create.
	 */
	public ISqlMapper<A> _mapper;
	/**
	 * A separate instance from the one AnnotationDataBridge keeps, built by the same constructor,
	 * so both list the same columns.
	 */
	private TableDescription description;
	private AnnotationDataBridge _database;
	
	/**
	 * The database is opened through getReadableDatabase or getWritableDatabase on each call, not
	 * here.
	 */
	public Repository(AnnotationDataBridge database, ISqlMapper<A> mapper, TableDescription description)
	{
		this._database = database;
		this.description = description;
		_mapper = mapper;
	}
	
	public static class AnnotationRepository extends Repository<IAnnotation>
	{

		public AnnotationRepository(AnnotationDataBridge database, ISqlMapper<IAnnotation> mapper) {
			super(database, mapper, new AnnotationTableDescription());
		}
	}
	
	/**
	 * Rows are keyed by the internalId primary key, with id kept as an ordinary text column beside
	 * it.
	 */
	public static class AnnotationTableDescription implements TableDescription
	{
		public static final String TABLE_NAME = "annotations";
		
		/** Column start_x **/
		public static final String COLUMN_START_X = "start_x";
		
		/** Column start_y **/
		public static final String COLUMN_START_Y = "start_y";
		
		/** Column end_x **/
		public static final String COLUMN_END_X = "end_x";
		
		/** Column end_y **/
		public static final String COLUMN_END_Y = "end_y";
		
		/** Column excerpt **/
		public static final String COLUMN_EXCERPT = "excerpt";
		
		/** Column pdfpath */
		public static final String COLUMN_PDF_PATH = "pdf_path";
		
		/** Column color */
		public static final String COLUMN_COLOR = "color";
		
		/** Column creation date */
		public static final String COLUMN_CREATION_DATE = "creation_date";
		
		/** Column modification date */
		public static final String COLUMN_MODIF_DATE = "modification_date";
		
		/** Column selection mode */
		public static final String COLUMN_SELECTION_MODE = "selection_mode";
		
		/** Column user ID */
		public static final String COLUMN_USER_ID = "user_id";
		
		/** Column ref ID */
		public static final String COLUMN_REF_ID = "ref_id";
		
		/** Column deleted */
		public static final String COLUMN_DELETED = "deleted";
		
		/** Column path */
		public static final String COLUMN_PATH = "path";
		
		/** Column location id */
		public static final String COLUMN_LOCATION_ID = "location_id";
		
		/** Column location type */
		public static final String COLUMN_LOCATION_TYPE = "location_type";
		
		/** Column reader id */
		public static final String COLUMN_READER_ID= "readerId";
		
		
		public static final String COLUMN_TEXT = "text";
		public static final String COLUMN_TITLE = "title";
		public static final String COLUMN_NOTE = "note";
		
		public static final String COLUMN_METADATA = "metadata";
		

		public final static String COLUMN_ID="id";
		
		public final static String COLUMN_INTERNAL_ID = "internalId";
		
		private Map<String, String> columns;
		
		/**
		 * Maps column names to SQL type declarations; the four coordinate columns are the only
		 * ones declared not null.
		 */
		public AnnotationTableDescription()
		{
			columns = new HashMap<String, String>();
			columns.put(getPrimaryKeyColumnName(), "text primary key");
			columns.put(AnnotationTableDescription.COLUMN_ID, "text");
			columns.put(COLUMN_START_X, "real not null");
			columns.put(COLUMN_START_Y, "real not null");
			columns.put(COLUMN_END_X, "real not null");
			columns.put(COLUMN_END_Y, "real not null");
			columns.put(COLUMN_EXCERPT, "text");
			columns.put(COLUMN_PDF_PATH, "text");
			columns.put(COLUMN_COLOR, "integer");
			columns.put(COLUMN_CREATION_DATE, "integer");
			columns.put(COLUMN_MODIF_DATE, "integer");
			columns.put(COLUMN_SELECTION_MODE, "integer");
			columns.put(COLUMN_USER_ID, "text");
			columns.put(COLUMN_REF_ID, "text");
			columns.put(COLUMN_DELETED, "integer");
			columns.put(COLUMN_PATH, "text");
			columns.put(COLUMN_LOCATION_ID, "text");
			columns.put(COLUMN_LOCATION_TYPE, "text");
			columns.put(COLUMN_READER_ID, "text");
			columns.put(COLUMN_TEXT, "text");
			columns.put(COLUMN_TITLE, "text");
			columns.put(COLUMN_NOTE, "text");
			columns.put(COLUMN_METADATA, "text");
		}

		@Override
		public String getTableName() {
			
			return TABLE_NAME;
		}

		@Override
		public String getIdColumnName() {
			
			return COLUMN_ID;
		}

		@Override
		public Map<String, String> getColumns() {
			
			return columns;
		}

		@Override
		public String getPrimaryKeyColumnName() {
			
			return COLUMN_INTERNAL_ID;
		}

		@Override
		public String getCreateStatement() {
			// Returns the table statement and the index statement in one string, separated by a
			// newline.
			return AnnotationDataBridge.renderCreateTableStatement(this) + "\n" + getCreateIndexStatement();
		}
		
		/**
		 * Index on user id, reference id and path
		 * @return the index creation statement
		 */
		private String getCreateIndexStatement()
		{
			// Renders as "CREATE INDEX annotations_idx ON annotations (user_id,ref_id,path);".
			return "CREATE INDEX "+getTableName()+"_idx ON "+getTableName()+" ("+COLUMN_USER_ID+","+COLUMN_REF_ID+","+COLUMN_PATH+");";
		}
		
	}
	
	public static class ReferenceCachesRepository extends Repository<IReferenceCaches>
	{

		public ReferenceCachesRepository(AnnotationDataBridge database, ISqlMapper<IReferenceCaches> mapper) {
			super(database, mapper, new ReferenceCachesTableDescription());
		}
		
	}
	
	public static class ReferenceCachesTableDescription implements TableDescription
	{
		public static final String TABLE_NAME = "referencecaches";
		
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_APP_ID = "app_id";
		public static final String COLUMN_USER_ID = "user_id";
		public static final String COLUMN_REF_ID = "ref_id";
		public static final String COLUMN_MODIF_DATE = "modification_date";
		
		public static final String COLUMN_INTERNAL_ID = "internalId";
		
		private Map<String, String> columns;
		
		public ReferenceCachesTableDescription()
		{
			columns = new HashMap<String, String>();
			// Same layout as annotations: internalId is the primary key and id is a separate text
			// column.
			columns.put(getPrimaryKeyColumnName(), "text primary key");
			columns.put(COLUMN_ID, "text");
			columns.put(COLUMN_APP_ID, "text");
			columns.put(COLUMN_USER_ID, "text");
			columns.put(COLUMN_REF_ID, "text");
			columns.put(COLUMN_MODIF_DATE, "number");
		}

		@Override
		public String getTableName() {
			return TABLE_NAME;
		}

		@Override
		public String getIdColumnName() {
			return COLUMN_ID;
		}

		@Override
		public Map<String, String> getColumns() {
			return columns;
		}

		@Override
		public String getPrimaryKeyColumnName() {
			return COLUMN_INTERNAL_ID;
		}

		@Override
		public String getCreateStatement() {
			return AnnotationDataBridge.renderCreateTableStatement(this);
		}
	}
	
	public static class ApplicationCachesRepository extends Repository<IApplicationCaches>
	{

		public ApplicationCachesRepository(AnnotationDataBridge database, ISqlMapper<IApplicationCaches> mapper) {
			super(database, mapper, new ApplicationCachesTableDescription());
		}
		
	}
	
	/**
	 * Here id is both the lookup column and the primary key, so findOneById and delete use the
	 * same column; only id and synchronization_date are stored.
	 */
	public static class ApplicationCachesTableDescription implements TableDescription
	{
		public static final String TABLE_NAME = "applicationcaches";
		
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_SYNC_DATE = "synchronization_date";
		
		private Map<String, String> columns;
		
		public ApplicationCachesTableDescription()
		{
			columns = new HashMap<String, String>();
			columns.put(getPrimaryKeyColumnName(), "text primary key");
			columns.put(COLUMN_SYNC_DATE, "number");
		}

		@Override
		public String getTableName() {
			return TABLE_NAME;
		}

		@Override
		public String getIdColumnName() {
			return COLUMN_ID;
		}

		@Override
		public Map<String, String> getColumns() {
			return columns;
		}

		@Override
		public String getPrimaryKeyColumnName() {
			return COLUMN_ID;
		}

		@Override
		public String getCreateStatement() {
			return AnnotationDataBridge.renderCreateTableStatement(this);
		}
	}

	@Override
	public A create() {
		return _mapper.create();
	}

	@Override
	public boolean delete(A object) {
		// Null is rejected without touching the database; otherwise the result is true when at
		// least one row with the mapper's internal id was removed.
		if (object==null)
			return false;
		
		SQLiteDatabase database = _database.getWritableDatabase();
		int deleted = database.delete(description.getTableName(), description.getPrimaryKeyColumnName()+"= ?", new String[]{_mapper.getInternalId(object)});
		return deleted>0;
	}
	
	@Override
	public List<A> find(ObjectCriteria objectCriteria) {
		
		// Column order follows the key set of the description's HashMap; the mapper reads values
		// from the cursor.
		Collection<String> allColumns = description.getColumns().keySet();
		
		String[] allColumnsArray = new String[allColumns.size()];
		allColumnsArray = allColumns.toArray(allColumnsArray);
		
		SQLiteDatabase database = _database.getReadableDatabase();
		// Conditions and parameters come from the criteria as given, so callers may bind values or
		// write them into the condition text.
		Cursor cursor = database.query(description.getTableName(), allColumnsArray, objectCriteria.getStringConditions(), objectCriteria.getParams(), null, null, null);

		if (cursor==null)
			return null;
		
		List<A> annotations = new ArrayList<A>();
		// On an empty result moveToFirst fails and isAfterLast is already true, so an empty list
		// is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
			A annotation = _mapper.convert(cursor);
			annotations.add(annotation);
			cursor.moveToNext();
		}
		cursor.close();	
		
		
		return annotations;
	}
	
	@Override
	public A findOneById(final String internalId) {
		// Matches the id column, not the primary key; for annotations and reference caches these
		// differ. Zero or several matches both give null.
		List<A> items = find(new ObjectCriteria() {
			@Override
			public String getStringConditions() {
				return Repository.this.description.getIdColumnName() + "= ?";
			}
			
			@Override
			public String[] getParams() {
				return new String[]{internalId};
			}
		});
		
		if (items==null || items.size()!=1)
			return null;
		
		return items.get(0);
	}


	@Override
	public List<A> getAll() {
		// Same read loop as find with no condition, returning every row.
		Collection<String> allColumns = description.getColumns().keySet();
		
		String[] allColumnsArray = new String[allColumns.size()];
		allColumnsArray = allColumns.toArray(allColumnsArray);
		
		SQLiteDatabase database = _database.getReadableDatabase();
		Cursor cursor = database.query(description.getTableName(), allColumnsArray, null, null, null, null, null);

		if (cursor==null)
			return null;
		
		List<A> annotations = new ArrayList<A>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
			A annotation = _mapper.convert(cursor);
			annotations.add(annotation);
			cursor.moveToNext();
		}
		cursor.close();	
		
		
		return annotations;
	}


	@Override
	public boolean save(A object) {
		if (object==null)
			return false;
		
		long inserted = -1;
		try
		{
			ContentValues values = _mapper.createSaveValues(object);
			
			SQLiteDatabase sqlDb = _database.getWritableDatabase();

			
			// CONFLICT_REPLACE makes this an upsert: a conflicting row is removed and the new
			// values inserted. insertWithOnConflict returns -1 on failure, so the result is true
			// only for a real row id.
			inserted = sqlDb.insertWithOnConflict(description.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return inserted >= 0;
	}

}
