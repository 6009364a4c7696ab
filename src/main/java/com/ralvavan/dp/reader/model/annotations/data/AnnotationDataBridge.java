/*
 * Owns the SQLite database file for annotations, reference caches and application caches. The
 * constructor builds the three table descriptions, onCreate runs each description's create
 * statement, and any version change drops all three tables and recreates them empty. One shared
 * instance is handed out through getInstance.
 */
package com.ralvavan.dp.reader.model.annotations.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnnotationDataBridge extends SQLiteOpenHelper {
	
	/**
	 * Database name
	 */
	public final static String DATABASE_NAME = "ralvavan_pdf_text_annotation.db";
	
	
	
	protected List<TableDescription> _tables;
	
	private Context _context;
	
	private static AnnotationDataBridge _sInstance;
	
	/**
	 * Constructor, also used by the singleton accessor
	 * @param context context
	 */
	public AnnotationDataBridge(Context context)
	{
		// Schema version 29; changing it triggers onUpgrade, which discards all stored rows.
		super(context.getApplicationContext(), DATABASE_NAME, null, 29);
		_context = context.getApplicationContext();
		
		initDescriptions();
	}
	
	/**
	 * Synchronized so concurrent first calls build only one instance; later calls ignore the
	 * context passed in.
	 */
	public static synchronized AnnotationDataBridge getInstance(Context context)
	{
		if (_sInstance==null)
			_sInstance = new AnnotationDataBridge(context.getApplicationContext());
		
		return _sInstance;
	}
	
	private void initDescriptions()
	{
		_tables = new ArrayList<TableDescription>();
		
		_tables.add(new Repository.AnnotationTableDescription());
		_tables.add(new Repository.ReferenceCachesTableDescription());
		_tables.add(new Repository.ApplicationCachesTableDescription());
	}
	
	/**
	 * Joins each column as "name type," in the map's iteration order, then strips the trailing
	 * comma. For example, a table t with one column id of type text renders as "create table t (
	 * id text );".
	 */
	public static String renderCreateTableStatement(TableDescription description)
	{
		StringBuilder statement = new StringBuilder();
		statement.append("create table ").append(description.getTableName())
	    .append(" ( ");

		for (Map.Entry<String, String> column : description.getColumns().entrySet()) {
			statement.append(column.getKey()).append(" ").append(column.getValue())
				.append(",");
		}
		
		if ((statement.length() > 0 ) && ((statement.deleteCharAt(statement.length() - 1)).equals(',')))
			statement.deleteCharAt(statement.length() - 1);
		
		statement.append(" );");
		return statement.toString();
	}
	
	public void deleteDatabase()
	{
		_context.deleteDatabase(DATABASE_NAME);
	}
	
	private static final int VERSION = 29;
	
	
	
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (TableDescription description : _tables)
		{
			db.execSQL(description.getCreateStatement());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		for (TableDescription description : _tables)
		{
			// Every table is dropped whatever oldVersion is, so an upgrade loses all local
			// annotations and synchronization dates.
			db.execSQL("drop table if exists "+description.getTableName());
		}
		onCreate(db);
	}
	
	
	/**
	 * Table description interface for SQL support
	 */
	public interface TableDescription 
	{
	    public String getTableName();
	    /**
	     * The id column is what findOneById searches; the primary key column is what delete
	     * matches and what carries the primary key declaration.
	     */
	    public String getIdColumnName();
	    public Map<String, String> getColumns();
	    public String getPrimaryKeyColumnName();
	    public String getCreateStatement();
	}
	
	public interface QueryCallback<T>
	{
		public void onResult(T result);
	}

}
