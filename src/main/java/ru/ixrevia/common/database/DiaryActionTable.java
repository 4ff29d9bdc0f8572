/*
 * Maps NamedItem to the diary_action table, with the id in _id and the label in name. readEntity
 * reads columns by their position in columns2, and bindValues binds only the label.
 */
package ru.ixrevia.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import ru.ixrevia.common.model.NamedItem;

public class DiaryActionTable
    extends BaseDao<NamedItem>
{
    /**
     * readEntity reads index 0 as _id and index 1 as name, so this order must stay.
     */
    public static final String[] columns2 = { "_id", "name" };

    public DiaryActionTable(SQLiteDatabase database)
    {
        super(database, "diary_action", columns2);
    }

    @Override
    protected SQLiteStatement bindValues(NamedItem item, SQLiteStatement st)
    {
        // Only the label is bound here, at parameter 1; the id is left out.
        st.bindString(1, item.getLabel());
        return st;
    }

    @Override
    protected ContentValues toContentValues(NamedItem item)
    {
        ContentValues values = new ContentValues();
        values.put("_id", Integer.valueOf(item.getId()));
        values.put("name", item.getLabel());
        return values;
    }

    @Override
    protected NamedItem readEntity(Cursor cursor)
    {
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        return new NamedItem(id, name);
    }

}
