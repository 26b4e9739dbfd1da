/*
 * Creates and opens the app's SQLite database with a one-row upload flag, a queue of pending
 * server requests and the stored FCM token. Callers of the query helper close the cursor and the
 * helper themselves.
 */
package com.rallenex.news.dataBase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlHelper extends SQLiteOpenHelper {

    public SqlHelper(Context context) {
        super(context, "RallenexNews.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("Create Table ImeiUploaded (Id INTEGER PRIMARY KEY, Uploaded INTEGER NOT NULL)");
        // Seeds the one flag row at 0; readers take the first row and would find none without this
        // insert.
        db.execSQL("Insert Into ImeiUploaded (Uploaded) Values (0)");
        db.execSQL("Create Table UploadData (Id INTEGER PRIMARY KEY AUTOINCREMENT, SrvName TEXT, "
                + "ServerEndPointUrl TEXT, ServerMethod TEXT, Data TEXT, Deletable INTEGER)");
        db.execSQL("Create Table FcmToken (Token TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor SqlQueryEx(String qry) {
        return getReadableDatabase().rawQuery(qry, null);
    }

    public void SqlInsertQry(String qry) {
        getWritableDatabase().execSQL(qry);
    }
}
