/*
 * Gives each session one database handle from a single process-wide DatabaseHelper, with
 * construction, close and the static helpers all serialized on the shared static lock. A writable
 * session creates the helper if needed, but a read-only one uses it as it is, so a writable
 * session or getHelper must have run first. close clears the DAO references and hands the handle
 * back to the helper's open count.
 */
package ru.ixrevia.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.ixrevia.common.model.Profile;

public class DatabaseSession
{
    /**
     * DAOs over database; subclasses fill them in and close clears them.
     */
    ResearchDao researchTable;
    DiaryTable diaryTable;
    ResearchFileDao fileTable;
    SQLiteDatabase database;
    /**
     * Java monitors are reentrant, so a static method holding lock can construct a session that
     * locks it again.
     */
    protected static final Object lock = new Object();
    Context context;

    private static DatabaseHelper helper;

    public static DatabaseHelper getHelper(Context context) {
        synchronized(lock) {
            if (helper == null)
                helper = new DatabaseHelper(context);
            return helper;
        }
    }

    public DatabaseSession(Context context, boolean canWrite) {
        synchronized(lock) {
            this.context = context.getApplicationContext();
            if (canWrite)
            {
                if (helper == null)
                    helper = new DatabaseHelper(this.context);
                database = helper.getWritableDatabase();
            }
            else
                database = helper.getReadableDatabase();
        }
    }

    public void close() {
        synchronized(lock) {
            researchTable = null;
            diaryTable = null;
            fileTable = null;
            helper.release(database);
            database = null;
        }
    }

    public static Profile loadProfile(int id, Context context) {
        synchronized(lock) {
            DatabaseSession session = new DatabaseSession(context, false);
            ProfileTable table = new ProfileTable(session.database);
            Profile profile = table.findById(id);
            session.close();
            return profile;
        }
    }

}
