package ru.ixrevia.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstraction over entities DAOs providing basic operations.
 * 
 * @param <T> entity type.
 */
public abstract class BaseDao<T extends IdHolder> {
	
	private SQLiteStatement m_insertStatement;
	/**
	 * Order matters. Index 0 must be the identifier column. Subclasses read cursor values and bind
	 * insert parameters by position in this array.
	 */
	private final String[] m_columns;
	
	/**
	 * Database table name
	 */
	private final String m_tableName;
	
	/**
	 * Database instance.
	 */
	protected SQLiteDatabase m_database;
	
	/**
	 * Protected constructor.
	 * @param database database
	 * @param table table name
	 * @param columns table columns to query
	 */
	protected BaseDao(SQLiteDatabase database, String table, String[] columns) {
		
		m_database = database;
		m_tableName = table;
		m_columns = columns;
		
		// The insert statement is compiled only on a writable database. On a read-only one
		// m_insertStatement stays null, so insert() needs a database that was writable when this
		// DAO was built.
		if( !database.isReadOnly() ) {
			m_insertStatement = compileInsertStatement();
		}
	}
	
	/**
	 * Set to null value if passed string reference is null.
	 * @param statement SQLiteStatement to write to.
	 * @param index index number (starts at 1).
	 * @param value string value to be set.
	 */
	protected static void bindNullableString(SQLiteStatement statement, int index, String value) {
		if( value == null ) {
			statement.bindNull(index);
		}
		else {
			statement.bindString(index, value);
		}
	}

	/**
	 * Bind all necessary properties of the given entity to the statement and returns it.
	 * @param entity source domain entity.
	 * @param statement {@link SQLiteStatement} prepared for inserting by {@link #compileInsertStatement()}.
	 * @return statement which is passed.
	 */
	protected abstract SQLiteStatement bindValues(T entity, SQLiteStatement statement);
	
	/**
	 * Reads a row from the database and assembles an entity out of it.
	 * @param cursor entity read cursor.
	 * @return new instance of a database entity.
	 */
	protected abstract T readEntity(Cursor cursor);
	
	/**
	 * Returns a {@link ContentValues} instance to be used with {@link SQLiteDatabase#update(String, ContentValues, String, String[])}.
	 * @param entity source domain entity.
	 * @return mapping of column names to their current values.
	 */
	protected abstract ContentValues toContentValues(T entity);
	
	/**
	 * Performs count SELECT with passed WHERE clause.
	 * @param where WHERE clause to be applied to the query
	 * @return rows found
	 */
	public int countWhere(String where) {
		
		// The query selects DISTINCT over the identifier column only. A null cursor is reported as
		// zero rows.
		Cursor cursor = m_database.query(true, m_tableName, new String[] {BaseColumns._ID}, where, null, null, null, null, null);
		if( cursor == null ) {
			return 0;
		}
		
		int count = cursor.getCount();
		cursor.close();

		return count;
	}
	
	/**
	 * Execute DELETE to remove event from database.
	 * @param id event identifier
	 */
	public void deleteById(int id) {
		// The id is an int, so it can be concatenated into the clause without quoting.
		m_database.delete(m_tableName, BaseColumns._ID + "=" + Integer.toString(id), null);
	}
	
	/**
	 * Execute DELETE to remove entities matching WHERE clause from database.
	 * @param where WHERE clause property
	 */
	protected void deleteWhere(String where) {
		
		m_database.delete(m_tableName, where, null);
	}
	
	/**
	 * Fetches all entities matching WHERE clause ordered by identifier.
	 * @param where WHERE clause to be applied to the query
	 * @return list of matching items or null if query failed
	 */
	protected List<T> findAllWhere(String where) {
		return queryList(where, BaseColumns._ID + " asc");
	}
	
	/**
	 * Queries given table with passed WHERE statement and ORDER BY statement.
	 * @param where optional WHERE statement
	 * @param order optional SQL order
	 * @return list of retrieved entities or null if query failed.
	 */
	protected List<T> queryList(String where, String order) {
		
		Cursor cursor = m_database.query(true, m_tableName, m_columns, where, null, null, null, order, null);
		// Callers get null here, which is not the same as the empty list returned when nothing
		// matches.
		if(cursor == null) {
			return null;
		}

		return cursorToList(cursor);
	}
	
	/**
	 * Queries given table with passed WHERE statement and ORDER BY statement.
	 * @param entityType entity type to be put into output array
	 * @param where optional WHERE statement
	 * @param order optional SQL order
	 * @return array of retrieved entities or null if query failed.
	 */
	protected T[] queryArray(Class<T> entityType, String where, String order) {
		
		Cursor cursor = m_database.query(true, m_tableName, m_columns, where, null, null, null, order, null);
		if(cursor == null) {
			return null;
		}

		return cursorToArray(cursor, entityType);
	}
	
	/**
	 * Use {@link #readEntity(Cursor)} to iterate through cursor and fill list with items.
	 * @param cursor cursor initialized from database query
	 * @return list of items
	 */
	protected List<T> cursorToList(Cursor cursor) {
			
		// On an empty cursor moveToFirst fails and the loop never runs, so an empty list is
		// returned. The cursor is always closed here and must not be used by the caller
		// afterwards.
		cursor.moveToFirst();
		List<T> result = new ArrayList<T>(cursor.getCount());
		for(int i = 0; i < cursor.getCount(); i++) {
			
			result.add( readEntity(cursor));
			cursor.moveToNext();
		}
		
		cursor.close();
		return result;
	}
	
	/**
	 * Use {@link #readEntity(Cursor)} to iterate through cursor and fill array with items.
	 * @param cursor cursor initialized from database query
	 * @param entityType entity type to be put into the array
	 * @return array of items
	 */
	@SuppressWarnings("unchecked")
	protected T[] cursorToArray(Cursor cursor, Class<T> entityType) {
			
		// Array.newInstance is needed because a generic T[] cannot be created directly. An empty
		// cursor yields a zero-length array.
		cursor.moveToFirst();
		T[] result = (T[]) Array.newInstance(entityType, cursor.getCount());
		for(int i = 0; i < cursor.getCount(); i++) {
			
			result[i] = readEntity(cursor);
			cursor.moveToNext();
		}
		
		cursor.close();
		return result;
	}

	/**
	 * Fetches entity from database and return first matching.
	 * @param where WHERE clause to be applied to the query
	 * @return first matching item
	 */
	protected T findFirst(String where) {
		
		// There is no LIMIT and no ORDER BY. Every matching row is fetched, and whichever row
		// SQLite returns first is used. findFirstLimited asks for a single row instead.
		Cursor cursor = m_database.query(true, m_tableName, m_columns, where, null, null, null, null, null);
		if( cursor == null ) {
			return null;
		}
		
		if( cursor.getCount() < 1 ) {
			cursor.close();
			return null;
		}

		cursor.moveToFirst();
		T result = readEntity(cursor);
		cursor.close();		
		
		return result;
	}
	
	/**
	 * Fetches entity from database using query limit to 1 item.
	 * @param where WHERE clause to be applied to the query
	 * @return first matching item
	 */
	protected T findFirstLimited(String where) {
		
		Cursor cursor = m_database.query(true, m_tableName, m_columns, where, null, null, null, null, "1");
		if( cursor == null ) {
			return null;
		}
		
		if( cursor.getCount() < 1 ) {
			cursor.close();
			return null;
		}

		cursor.moveToFirst();
		T result = readEntity(cursor);
		cursor.close();		
		
		return result;
	}
	
	/**
	 * Fetches entity from database using query limit to 1 item using passed WHERE clause and its arguments.
	 * @param where WHERE clause to be applied to the query
	 * @param args WHERE arguments
	 * @return first matching item
	 */
	protected T findFirstWithArgs(String where, String[] args) {
		
		Cursor cursor = m_database.query(true, m_tableName, m_columns, where, args, null, null, null, "1");
		if( cursor == null ) {
			return null;
		}
		
		if( cursor.getCount() < 1 ) {
			cursor.close();
			return null;
		}

		cursor.moveToFirst();
		T result = readEntity(cursor);
		cursor.close();		
		
		return result;
	}
	
	/**
	 * Inserts given entity into the set database table.
	 * @param entity entity to insert
	 * @return entity identifier or -1 on error
	 */
	public long insert(T entity) {
		
		// This resets every parameter to NULL, so a value from the previous insert cannot stay in
		// a parameter that bindValues leaves unset.
		m_insertStatement.clearBindings();
		final SQLiteStatement statement = bindValues(entity, m_insertStatement);
		
		// executeInsert returns the new row id, or -1 on failure. The value is stored on the
		// entity in either case.
		final int id = (int)statement.executeInsert();
		entity.setId(id);
		return (long)id;
	}
	
	/**
	 * Checks if entity with this identifier is present in database.
	 * @param id entity identifier
	 * @return <b>true</b> if an entity with this identifier exists in database.
	 */
	public boolean existsById(int id) {
		
		// Zero is the id of an entity that was never inserted, so the answer is given without a
		// query.
		if( id == 0) {
			return false;
		}
		
		boolean result;
		Cursor cursor = m_database.query(true, m_tableName, new String[] {BaseColumns._ID}, 
															BaseColumns._ID + "=" + Integer.toString(id), 
															null, null, null, null, null);
		if( cursor == null ) {
			return false;
		}
		result = cursor.getCount() > 0;	
		cursor.close();
		
		return result;
	}
	
	/**
	 * Get entity by its identifier.
	 * @param id entity identifier
	 * @return <b>T</b> instance with property values or null if there's no such record in database.
	 */
	public T findById(int id) {
		
		return findFirst(BaseColumns._ID + "=" + id);
	}
	
	/**
	 * Creates {@link SQLiteStatement} for insert operation.
	 * The first column (identifier) is skipped.
	 * @return prepared statement for execution.
	 */
	protected SQLiteStatement compileInsertStatement() {
		
		// Column 0 is skipped so SQLite assigns the identifier, and parameter n binds
		// m_columns[n]. For the six research file columns this builds INSERT INTO research_files
		// (research_id, file, start, channel, temp) values (?, ?, ?, ?, ?). At least two columns
		// are needed.
		StringBuilder builder = new StringBuilder();
		
		builder.append("INSERT INTO ").append(m_tableName).append(" (");
		
		for( int i = 1; i < m_columns.length - 1; i++ ) {
			builder.append(m_columns[i]).append(", ");
		}
			
		builder.append(m_columns[m_columns.length - 1]);
			
		builder.append(") values (");
			
		for( int i = 1; i < m_columns.length - 1; i++ ) {
			builder.append("?, ");
		}
		
		builder.append("?)");
			
		String sql = builder.toString();
		return m_database.compileStatement(sql);
	}

	/**
	 * Saves entity into database.
	 * <li>If there's entity with its identifier in database - updates it.
	 * <li>Otherwise inserts entity into database.
	 * 
	 * @param entity entity to be saved into database.
	 * @return inserted object id or zero if an existing entity was updated.
	 */
	public long save(T entity) {
		
		// The insert statement never carries the identifier. An entity whose nonzero id is absent
		// from the table therefore receives a new id instead of keeping its own.
		if( entity.getId() != 0 && existsById(entity.getId()) ) {
			update(entity);
			return 0;
		}
		else {
			return insert(entity);
		}
	}

	/**
	 * Updates entity row in database.
	 * @param entity entity to be updated in database.
	 * @return <b>true</b> if any row was updated
	 */
	public boolean update(T entity) {
		
		ContentValues values = toContentValues(entity);
		// toContentValues also writes the _id column, set to the same value used in this WHERE
		// clause.
		return m_database.update(m_tableName, values, BaseColumns._ID + "=" + entity.getId(), null) > 0;
	}
}
