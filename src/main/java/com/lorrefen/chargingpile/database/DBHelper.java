package com.lorrefen.chargingpile.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database; its tables are created by the helpers that use them (CityHistoryHelper).
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "chargingpile.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * No tables are created here, and onUpgrade is empty as well. Raising DATABASE_VERSION alone
     * therefore changes no schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
