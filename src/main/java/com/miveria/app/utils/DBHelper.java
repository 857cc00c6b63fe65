/*
 * Opens vkmusic.db and creates its single audio table on first use. Any version change drops and
 * recreates the table, which loses every saved row.
 */
package com.miveria.app.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Downloaded tracks: _id is the file name, <track id>.mp3, and owner the user who saved it.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "vkmusic.db";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Duration is stored as whole seconds, as Audio holds it, and owner as the owner id in
        // text form.
        db.execSQL("create table audio (_id text, artist text, name text, duration integer, owner text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists audio");
        onCreate(db);
    }
}
