/*
 * Creates and migrates the app's SQLite database "data" at schema version 7, which holds research
 * records, their files, diary entries and actions, profiles and cloud research requests. onCreate
 * builds every table in its latest shape and sets created, which initialize() checks after opening
 * for writing so it can fill diary_action from a string array resource. onUpgrade runs the
 * migration steps and records the versions. Both open methods add to openCount and release
 * subtracts from it, closing the shared handle only at zero, so each open needs exactly one
 * release.
 */
package ru.ixrevia.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ru.ixrevia.common.AttrResources;
import ru.ixrevia.common.model.NamedItem;

public class DatabaseHelper extends SQLiteOpenHelper {
    Context context;
    /**
     * Number of opens not yet matched by a release.
     */
    int openCount = 0;
    /**
     * Set by onCreate, so it is true only after an open that created the tables.
     */
    boolean created = false;
    /**
     * Set by onUpgrade together with the two version fields below.
     */
    boolean upgraded;
    int newVersion;
    int oldVersion;

    public DatabaseHelper(Context context) {
        // Raising this number makes SQLiteOpenHelper call onUpgrade on the next open of a database
        // stored at a lower version, so onCreate and onUpgrade must agree on the resulting schema.
        super(context, "data", null, 7);
        this.context = context;
    }

    void addResearchType(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE research ADD COLUMN type TINYINT ;");
    }

    void addFileTemp(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE research_files ADD COLUMN temp TINYINT ;");
    }

    void recreateResearchTables(SQLiteDatabase database) {
        // Drops both research tables with their rows and creates them anew. The new tables already
        // have the type, temp and heart rate columns, which is why the type and heart rate steps
        // in onUpgrade require an oldVersion of at least 3.
        dropTable(database, "research_files");
        dropTable(database, "research");
        createResearchTable(database);
        createResearchFilesTable(database);
    }

    void dropTable(SQLiteDatabase database, String table) {
        // IF EXISTS lets the drop run even where the table is absent.
        database.execSQL("DROP TABLE IF EXISTS "+table);
    }

    public void initialize() {
        Log.d("Holter_tag", "initializing DB");
        // Opening for writing runs onCreate or onUpgrade when needed, and that is what sets
        // created.
        SQLiteDatabase database = getWritableDatabase();
        if (created)
            fillDiaryActions(database);
        // Pairs with the open above, so openCount returns to its previous value.
        release(database);
        Log.d("Holter_tag", "initializing DB DONE");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The steps are cumulative and run in order, so an old database passes through every later
        // step, except that recreated research tables skip the research column steps. No step
        // exists for version 5.
        if (oldVersion == 1 && newVersion >= 2)
            addFileTemp(database);
        if (oldVersion <= 2 && newVersion >= 3)
            recreateResearchTables(database);
        if (oldVersion == 3 && newVersion >= 4)
            addResearchType(database);
        if (oldVersion <= 5 && newVersion >= 6)
            upgradeToVersion6(database);
        if (oldVersion >= 3 && oldVersion <= 6 && newVersion >= 7)
            addHeartRateColumns(database);
        // For an upgrade from 3 to 7, the type column, the cloud table and the heart rate columns
        // are added. From 1 to 7, temp is added, the research tables are recreated and the cloud
        // table is created.
        upgraded = true;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    private void upgradeToVersion6(SQLiteDatabase database) {
        createCloudResearchTable(database);
    }

    // Version 7
    private void addHeartRateColumns(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE research ADD COLUMN heartRate REAL ;");
        database.execSQL("ALTER TABLE research ADD COLUMN heartRateVariability REAL ;");
    }   // v7

    void fillDiaryActions(SQLiteDatabase database) {
        // Inserts one row per resource string, using the string's index as its id, so ids run 0,
        // 1, 2 in resource order.
        BaseDao<NamedItem> table = new DiaryActionTable(database);
        String[] actions = context.getResources().getStringArray(AttrResources.actions);
        for (int i = 0; i < actions.length; i += 1)
            table.insert(new NamedItem(i, actions[i]));
    }

    private void createResearchFilesTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE research_files (_id INTEGER PRIMARY KEY, research_id INTEGER, start INTEGER, file TEXT, channel INTEGER, temp TINYINT  );");
    }

    private void createResearchTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE research (_id INTEGER PRIMARY KEY, profile_id INTEGER, start BIGINT, end BIGINT, expected_end BIGINT, profile_name TEXT, profile_sex TINYINT, profile_height INT2, profile_age INT2, profile_weight REAL, type TINYINT, heartRate REAL, heartRateVariability REAL  );");
    }

    private void createProfilesTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY, name TEXT, sex TINYINT, height INT2, age INT2, weight REAL  );");
    }

    private void createDiaryTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE diary (_id INTEGER PRIMARY KEY, research_id INTEGER, start INTEGER, end_time INTEGER, activity_id INTEGER, state_id INTEGER, comment TEXT, number INTEGER  );");
    }

    private void createDiaryActionTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE diary_action (_id INTEGER PRIMARY KEY, name TEXT  );");
    }

    private void createCloudResearchTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE cardio_cloud_research (_id INTEGER PRIMARY KEY, research_id INTEGER, request_id TEXT, price REAL, currency NVARCHAR(4), sku text, status TINYINT  );");
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        createResearchTable(database);
        createDiaryTable(database);
        createResearchFilesTable(database);
        createDiaryActionTable(database);
        createProfilesTable(database);

        // v6
        createCloudResearchTable(database);

        created = true;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Counted on every call, although SQLiteOpenHelper hands back the same open handle each
        // time.
        openCount += 1;
        return super.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        openCount += 1;
        try
        {
            return super.getReadableDatabase();
        }
        catch (SQLiteException e)
        {
            // Open once for writing so that creation or upgrade can run, then retry.
            super.getWritableDatabase().close();
            return super.getReadableDatabase();
        }
    }

    // Closes the database once the last session using it is released.
    public void release(SQLiteDatabase db) {
        // With two sessions open the count is 2. The first release leaves the shared handle open
        // at 1, and the second closes it at 0.
        openCount -= 1;
        if (openCount == 0)
            db.close();
    }

}
