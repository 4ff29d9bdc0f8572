package ru.ixrevia.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Locale;

import ru.ixrevia.common.model.Payment;

/**
 * DAO definition to manage cardio cloud research records.
 */
public class CardioCloudResearchDao extends BaseDao<Payment> {

	/**
	 * Columns constants.
	 */
	public static final String[] cardioCloudResearchColumns =
	{
			"_id", 
			"research_id",
			"request_id",
			"price",
			"currency",
			"sku",
			"status"
	};

	public CardioCloudResearchDao(SQLiteDatabase database) {
		
		super(database, "cardio_cloud_research", cardioCloudResearchColumns);
	}

	@Override
	protected Payment readEntity(Cursor cursor) {
		
		Payment result = new Payment();
		result.setId(cursor.getInt(0));
		result.setRetries(cursor.getInt(1));
		result.setRequestId(cursor.getString(2));
		result.setAmount(cursor.getDouble(3));
		result.setCurrency(cursor.getString(4));
		result.setInAppPurchase(cursor.getString(5));
		// Status is stored as the enum ordinal. Reordering or inserting PaymentStatus constants
		// changes the meaning of stored rows, and a stored value outside the constant range throws
		// ArrayIndexOutOfBoundsException.
		result.setStatus( Payment.PaymentStatus.values()[cursor.getInt(6)] );
		return result;
	}

	@Override
	protected SQLiteStatement bindValues(Payment entity, SQLiteStatement statement) {
		statement.bindLong(1, entity.getRetries());
		// bindString does not accept null, so request id and currency must be set. Only the sku
		// goes through bindNullableString.
		statement.bindString(2, entity.getRequestId());
		statement.bindDouble(3, entity.getAmount());
		statement.bindString(4, entity.getCurrency());
		BaseDao.bindNullableString(statement, 5, entity.getInAppPurchase());
		statement.bindLong(6, entity.getStatus().ordinal());
		return statement;
	}

	/**
	 * Count researches that were associated with payment and was launched from the <b>startTime</b>
	 * until the date of the <b>endTime</b>.
	 * @param startTime researches started before this timestamp are excluded
	 * @param endTime researches started after this timestamp are excluded
	 * @return number of researches found
	 */
	public int countBetween(long startTime, long endTime) {
		
		// The inner join counts only payment rows whose research row exists.
		String table = "cardio_cloud_research INNER JOIN research ON " +
						String.format(Locale.US, "%s.%s = %s.%s", 
								"cardio_cloud_research", 
								"research_id", 
								"research", 
								"_id");
		// Both bounds are inclusive and apply to research.start, which ResearchDao fills from the
		// base time.
		String where = String.format(Locale.US, "%s.%s >= ? AND %s.%s <= ?", 
				"research", 
				"start", 
				"research", 
				"start");
		
		// queryNumEntries returns a long, which is narrowed to int here.
		return (int)DatabaseUtils.queryNumEntries(m_database, 
				table, 
				where, 
				new String[] { 
					Long.toString(startTime), 
					Long.toString(endTime) 
				});
		 
	}

	@Override
	protected ContentValues toContentValues(Payment entity) {
		ContentValues result = new ContentValues();
		result.put(cardioCloudResearchColumns[0],	Integer.valueOf(entity.getId()));
		result.put(cardioCloudResearchColumns[1],	Integer.valueOf(entity.getRetries()));
		result.put(cardioCloudResearchColumns[2],	entity.getRequestId());
		result.put(cardioCloudResearchColumns[3],	Double.valueOf(entity.getAmount()));
		result.put(cardioCloudResearchColumns[4],	entity.getCurrency());
		result.put(cardioCloudResearchColumns[5],	entity.getInAppPurchase());
		result.put(cardioCloudResearchColumns[6],	Integer.valueOf(entity.getStatus().ordinal()));
		return result;
	}

	/**
	 * Finds payment for specified request ID or null if there's no such payment.
	 * @param requestId payment request identifier
	 * @return persisted payment or null
	 */
	public Payment findByRequestId(String requestId) {

		// The request id is passed as a bound argument, so it needs no escaping.
		return findFirstWithArgs(String.format("%s = ?", 
				cardioCloudResearchColumns[2]), 
				new String[] {requestId});
	}

	/**
	 * Finds payment for specified research.
	 * @param id number of the research associated with the payment
	 * @return persisted payment or null
	 */
	public Payment findByResearchId(int id) {

		return findFirstLimited(String.format(Locale.US, "%s = %d", 
				cardioCloudResearchColumns[1], id));
	}

	/**
	 * Finds payments whose status precedes completion, newest first.
	 * @return unfinished payments or null
	 */
	public Payment[] findUnfinished() {

		// This relies on the declaration order of PaymentStatus: every status declared before
		// Completed counts as unfinished. The highest _id comes first, and null is returned when
		// the query yields no cursor.
		return queryArray(Payment.class,
				String.format(Locale.US, "%s < %d", 
						cardioCloudResearchColumns[6], 
						Payment.PaymentStatus.Completed.ordinal()), 
				cardioCloudResearchColumns[0] + " DESC");
	}
}
