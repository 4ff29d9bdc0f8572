/*
 * Stores Session2 entries in the diary table, each linked to a research through research_id.
 * Writes go through bindValues, which binds parameters 1 to 7 without _id, or through
 * toContentValues, which also carries _id. readEntity rebuilds an entry by column position in
 * columns3, turning activity_id into a category through the ProfileRegistry and state_id into a
 * Symptom by ordinal. deleteByResearch and loadByResearch select rows by the research's number.
 */
package ru.ixrevia.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;
import java.util.Locale;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.Session2;
import ru.ixrevia.common.model.Symptom;
import ru.ixrevia.common.managers.ProfileRegistry;

public class DiaryTable extends BaseDao<Session2>
{

    public static final String[] columns3 = new String[] { "_id", "research_id", "start", "end_time", "activity_id", "state_id", "comment", "number" };
    /**
     * Lookup that turns a stored activity_id back into its category object in readEntity.
     */
    final ProfileRegistry activities;

    protected DiaryTable(SQLiteDatabase database, ProfileRegistry activities)
    {
        super(database, "diary", columns3);
        this.activities = activities;
    }

    @Override
    protected SQLiteStatement bindValues(Session2 session, SQLiteStatement st)
    {
        // Parameters follow columns3 without _id: 1 research_id from getSeverity, 2 start, 3
        // end_time from getDuration, 4 activity_id, 5 state_id, 6 comment, 7 number from
        // getHeartRate.
        st.bindLong(1, session.getSeverity());
        st.bindLong(2, session.getStartTime());
        st.bindLong(3, session.getDuration());
        st.bindLong(4, session.getCategory().getNumber());
        Symptom symptom = session.getSymptom();
        // A missing symptom is stored as NULL, which readEntity skips, so the entry comes back
        // with no symptom.
        if (symptom == null)
            st.bindNull(5);
        else
            st.bindLong(5, symptom.ordinal());
        bindNullableString(st, 6, session.getNote());
        st.bindLong(7, session.getHeartRate());
        return st;
    }

    @Override
    protected ContentValues toContentValues(Session2 session)
    {
        ContentValues values = new ContentValues();
        values.put("_id", Integer.valueOf(session.getId()));
        values.put("research_id", Integer.valueOf(session.getSeverity()));
        values.put("start", Long.valueOf(session.getStartTime()));
        values.put("end_time", Long.valueOf(session.getDuration()));
        values.put("activity_id", Integer.valueOf(session.getCategory().getNumber()));
        Symptom symptom = session.getSymptom();
        values.put("state_id", ((Integer) (symptom != null ? Integer.valueOf(symptom.ordinal()) : null)));
        values.put("comment", session.getNote());
        values.put("number", Integer.valueOf(session.getHeartRate()));
        return values;
    }

    public void deleteByResearch(Research research)
    {
        // For a research numbered 42 this gives "research_id = 42"; Locale.US keeps the digits
        // ASCII.
        String where = String.format(Locale.US, "%s = %d", new Object[] {
            "research_id", Integer.valueOf(research.getNumber())
        });
        deleteWhere(where);
    }

    public void loadByResearch(Research research)
    {
        String where = String.format(Locale.US, "%s = %d", new Object[] {
            "research_id", Integer.valueOf(research.getNumber())
        });
        List<Session2> sessions = findAllWhere(where);
        // The loaded list replaces the research's sessions.
        research.setSessions(sessions);
    }

    @Override
    protected Session2 readEntity(Cursor cursor)
    {
        Session2 session = new Session2();
        session.setId(cursor.getInt(0));
        session.setSeverity(cursor.getInt(1));
        session.setStartTime(cursor.getLong(2));
        session.setDuration(cursor.getLong(3));
        int activityId = cursor.getInt(4);
        session.setCategory(activities.findById(activityId));
        if (!cursor.isNull(5))
            session.setSymptom(Symptom.values()[cursor.getInt(5)]);
        if (!cursor.isNull(6))
            session.setNote(cursor.getString(6));
        session.setHeartRate(cursor.getInt(7));
        return session;
    }
}
