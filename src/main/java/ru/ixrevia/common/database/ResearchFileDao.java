package ru.ixrevia.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import java.util.Locale;

import ru.ixrevia.common.model.RecordFile;
import ru.ixrevia.common.model.Research;

/**
 * Database access object for file database entities.
 */
public class ResearchFileDao extends BaseDao<RecordFile> {

	/**
	 * Columns constants.
	 */
	public static final String[] researchFileColumns =
	{
			BaseColumns._ID, 
			"research_id", 
			"file", 
			"start", 
			"channel", 
			"temp"
	};
	
	/**
	 * Default constructor.
	 * @param database database to operate on
	 */
	protected ResearchFileDao(SQLiteDatabase database) {
		super(database, "research_files", researchFileColumns);
	}

	/*
	 * (non-Javadoc)
	 * @see ru.ixrevia.common.database.BaseDao#bindValues(ru.ixrevia.common.database.IdHolder, android.database.sqlite.SQLiteStatement)
	 */
	@Override
	protected SQLiteStatement bindValues(RecordFile entity, SQLiteStatement statement) {
		
		// Parameter n binds researchFileColumns[n]. The identifier is left out of the insert
		// statement, so numbering starts at the second column, and readEntity reads the same
		// positions back.
		statement.bindLong(1, entity.getQuality());
		statement.bindString(2, entity.getFilePath());
		statement.bindLong(3, entity.getTimestamp());
		statement.bindLong(4, entity.getKind());
		// Ready is stored as 1 or 0. readEntity treats only 1 as ready.
		statement.bindLong(5, entity.isReady() ? 1 : 0);
		return statement;
	}

	/*
	 * (non-Javadoc)
	 * @see ru.ixrevia.common.database.BaseDao#toContentValues(ru.ixrevia.common.database.IdHolder)
	 */
	@Override
	protected ContentValues toContentValues(RecordFile entity) {

		ContentValues result = new ContentValues();
		result.put(BaseColumns._ID,		Integer.valueOf(entity.getId()));
		result.put(researchFileColumns[1],Integer.valueOf(entity.getQuality()));
		result.put(researchFileColumns[2],entity.getFilePath());
		result.put(researchFileColumns[3],entity.getTimestamp());
		result.put(researchFileColumns[4],entity.getKind());
		result.put(researchFileColumns[5],entity.isReady() ? 1 : 0);
		
		return result;
	}
	
	/**
	 * Delete research files from database.
	 * @param research research, files for which will be deleted
	 */
	public void deleteByResearchId(Research research) {
		// Locale.US keeps %d in ASCII digits, so the clause stays valid SQL whatever the default
		// locale is.
		deleteWhere(String.format(Locale.US, "%s = %d", researchFileColumns[1], research.getNumber()));
	}

	/**
	 * Queries research files from database and binds them to the Research object.
	 * @param research research to attach files to
	 */
	public void attachFiles(Research research) {
		// findAllWhere returns null when the query yields no cursor, and that null is passed on to
		// setEvents.
		research.setEvents(findAllWhere(String.format(Locale.US, "%s = %d", researchFileColumns[1], research.getNumber())));
	}

	/*
	 * (non-Javadoc)
	 * @see ru.ixrevia.common.database.BaseDao#readEntity(android.database.Cursor)
	 */
	@Override
	protected RecordFile readEntity(Cursor cursor) {
		
		RecordFile file = new RecordFile();
		
		// Cursor indexes follow researchFileColumns because every query uses that array as its
		// projection.
		file.setId(cursor.getInt(0));
		file.setQuality(cursor.getInt(1));
		file.setFilePath(cursor.getString(2));
		file.setTimestamp(cursor.getLong(3));
		file.setKind(cursor.getInt(4));
		file.setReady(cursor.getInt(5) == 1);
		
		return file;
	}
}
