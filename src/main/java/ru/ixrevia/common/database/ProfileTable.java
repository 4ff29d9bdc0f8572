/*
 * Maps Profile to the profiles table, with the uid in _id, sex stored as 1 for Male and 0
 * otherwise, and the weight column written from and read into the bmi property. Reading turns 1
 * back into Male and any other value into Female, so a gender other than Male comes back as
 * Female.
 */
package ru.ixrevia.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import ru.ixrevia.common.model.Profile;

public class ProfileTable
    extends BaseDao<Profile>
{

    public static final String[] columns4 = new String[] { "_id", "name", "sex", "height", "age", "weight" };

    public ProfileTable(SQLiteDatabase database)
    {
        super(database, "profiles", columns4);
    }

    @Override
    protected SQLiteStatement bindValues(Profile profile, SQLiteStatement st)
    {
        st.bindString(1, profile.getName());
        // Male binds 1; every other gender, null included, binds 0.
        long sexValue = profile.getGender() != Profile.Gender.Male ? 0L : 1L;
        st.bindLong(2, sexValue);
        st.bindLong(3, profile.getHeight());
        st.bindLong(4, profile.getAge());
        st.bindDouble(5, profile.getBmi());
        return st;
    }

    @Override
    protected ContentValues toContentValues(Profile profile)
    {
        ContentValues values = new ContentValues();
        values.put("_id", Integer.valueOf(profile.getUid()));
        values.put("name", profile.getName());
        values.put("sex", Integer.valueOf(profile.getGender() != Profile.Gender.Male ? 0 : 1));
        values.put("height", Integer.valueOf(profile.getHeight()));
        values.put("age", Integer.valueOf(profile.getAge()));
        values.put("weight", Double.valueOf(profile.getBmi()));
        return values;
    }

    @Override
    protected Profile readEntity(Cursor cursor)
    {
        Profile profile = new Profile(cursor.getInt(0));
        profile.setName(cursor.getString(1));
        profile.setGender(cursor.getInt(2) != 1 ? Profile.Gender.Female : Profile.Gender.Male);
        profile.setHeight(cursor.getInt(3));
        profile.setAge(cursor.getInt(4));
        // The REAL column is read with getFloat, so a double written by bindDouble comes back at
        // float precision.
        profile.setBmi(cursor.getFloat(5));
        return profile;
    }
}
