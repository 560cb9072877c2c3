package org.belrito.iris.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrito.android.xsilibrary.model.DirectoryContact;

import java.util.List;

/** The app's database: the saved contacts. */
public class DataStore extends SQLiteOpenHelper {
    private static DataStore instance;
    private final Context appContext;

    private DataStore(Context appContext) {
        super(appContext, "iris.db", null, 1);
        this.appContext = appContext;
    }

    public static synchronized DataStore getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new DataStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE saved_contacts (id TEXT PRIMARY KEY, name TEXT, number TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addSavedContacts(List<DirectoryContact> contacts) {
        SQLiteDatabase db = getWritableDatabase();
        for (DirectoryContact contact : contacts) {
            ContentValues values = new ContentValues();
            values.put("id", contact.getId());
            values.put("name", contact.getName());
            values.put("number", contact.getNumber());
            db.insertWithOnConflict("saved_contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void removeSavedContacts(List<DirectoryContact> contacts) {
        SQLiteDatabase db = getWritableDatabase();
        for (DirectoryContact contact : contacts) {
            db.delete("saved_contacts", "id = ?", new String[]{contact.getId()});
        }
    }

    public void clear() {
        getWritableDatabase().delete("saved_contacts", null, null);
    }
}
