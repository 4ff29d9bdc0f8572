package ru.ixrevia.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import java.util.List;
import java.util.Locale;

import ru.ixrevia.common.model.Profile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.ResearchFactory;

/**
 * Research database access object.
 */
public class ResearchDao extends BaseDao<Research> {

	/**
	 * Columns constants.
	 */
	public static final String[] researchColumns =
	{
			BaseColumns._ID, 
			"profile_id", 
			"start", 
			"end",
			"expected_end", 
			"profile_name", 
			"profile_sex", 
			"profile_height", 
			"profile_age", 
			"profile_weight", 
			"type",
			"heartRate",
			"heartRateVariability"
	};
	
	protected ResearchDao(SQLiteDatabase database) {
		super(database, "research", researchColumns);
	}

	/**
	 * Bind all necessary fields to the statement.
	 * @param entity {@link Research} get data from
	 * @param statement insert statement
	 * @return statement ready to execute
	 */
	@Override
	protected SQLiteStatement bindValues(Research entity, SQLiteStatement statement) {
		
		// Parameter n binds researchColumns[n]: 12 parameters for 13 columns, with the identifier
		// excluded. readEntity reads each value back from the same index, so the two must change
		// together.
		statement.bindLong(1, entity.getProfile().getUid());
		statement.bindLong(2, entity.getBaseTime());
		statement.bindLong(3, entity.getStartTime());
		statement.bindLong(4, entity.getEndTime());
		BaseDao.bindNullableString(statement, 5, entity.getProfile().getName());
		// Only Male is stored as 1. readEntity maps any other stored value to Female.
		statement.bindLong(6, (entity.getProfile().getGender() == Profile.Gender.Male) ? 1L : 0L);
		statement.bindLong(7, entity.getProfile().getHeight());
		statement.bindLong(8, entity.getProfile().getAge());
		// bmi is bound as a double but read back with getFloat, so it returns at float precision.
		statement.bindDouble(9, entity.getProfile().getBmi());
		// Type is bound as a double here, written as an Integer by toContentValues and read with
		// getInt.
		statement.bindDouble(10, entity.getResearchType());
		statement.bindDouble(11, entity.getHeartRate());
		statement.bindDouble(12, entity.getHeartRateVariability());
		
		return statement;
	}
	
	/*
	 * (non-Javadoc)
	 * @see ru.ixrevia.common.database.BaseDao#toContentValues(ru.ixrevia.common.database.IdHolder)
	 */
	@Override
	protected ContentValues toContentValues(Research entity) {

		ContentValues result = new ContentValues();
		result.put(BaseColumns._ID, 				Integer.valueOf(entity.getId()));
		result.put(researchColumns[1],				Integer.valueOf(entity.getProfile().getUid()));
		result.put(researchColumns[2],				entity.getBaseTime());
		result.put(researchColumns[3],				entity.getStartTime());
		result.put(researchColumns[4],				entity.getEndTime());
		result.put(researchColumns[5],				entity.getProfile().getName());
		result.put(researchColumns[6],				Integer.valueOf((entity.getProfile().getGender() == Profile.Gender.Male) ? 1 : 0));
		result.put(researchColumns[7],				Integer.valueOf(entity.getProfile().getHeight()));
		result.put(researchColumns[8],				Integer.valueOf(entity.getProfile().getAge()));
		result.put(researchColumns[9],				Double.valueOf(entity.getProfile().getBmi()));
		result.put(researchColumns[10],				Integer.valueOf(entity.getResearchType()));
		result.put(researchColumns[11],				Double.valueOf(entity.getHeartRate()));
		result.put(researchColumns[12],				Double.valueOf(entity.getHeartRateVariability()));
		
		return result;
	}

	/**
	 * Returns list of researches that started since passed timestamp for specified profile.
	 * When <b>start</b> value is negative, researches would look from the beginning.
	 * @param profile profile to look researches for. If null, searches for all researches since start.
	 * @param start start timestamp. Only researches that were started after it will be found
	 * @return list of researches
	 */
	public List<Research> findByProfileSince(Profile profile, long start) {
		
		String clause;
		if( profile == null ) {
			// Column 2 is filled from getBaseTime(), so both the filter and the ascending order
			// apply to base time. Locale.US keeps the digits ASCII.
			clause = String.format(Locale.US, "%s >= %d", researchColumns[2], start);
		}
		else {
			clause = String.format(Locale.US, "%s = %d AND %s >= %d", researchColumns[1], profile.getUid(), researchColumns[2], start);
		}
		
		return queryList(clause, researchColumns[2] + " ASC");
	}

	@Override
	protected Research readEntity(Cursor cursor) {
		
		int id = cursor.getInt(0);
		// The type is read first because the factory needs it, together with the id, to create the
		// concrete Research instance.
		int type = cursor.getInt(10);
		Research research = ResearchFactory.getInstance()
										.createResearch(type, id);
		int profileId = cursor.getInt(1);
		// The profile is rebuilt from the values copied into this research row, not loaded from a
		// table of its own.
		Profile profile = new Profile(profileId);
		
		research.setBaseTime(cursor.getLong(2));
		research.setStartTime(cursor.getLong(3));
		research.setEndTime(cursor.getLong(4));
		profile.setName(cursor.getString(5));
		profile.setGender(cursor.getInt(6) == 1 ? Profile.Gender.Male : Profile.Gender.Female);
		profile.setHeight(cursor.getInt(7));
		profile.setAge(cursor.getInt(8));
		profile.setBmi(cursor.getFloat(9));
		research.setProfile(profile);
		research.setHeartRate(cursor.getDouble(11));
		research.setHeartRateVariability(cursor.getDouble(12));
		
		return research;
	}
}
