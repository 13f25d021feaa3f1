/*
 * Stores the cities a user has picked as rows of an SQLite table, and creates the table when the
 * helper is built. add appends one row inside a transaction and clearHistory deletes every row.
 * query reads all rows back in the reverse of the order the cursor returns them. closeDB closes
 * the connection that all of these share.
 */
package com.lorrefen.chargingpile.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CityHistoryHelper {

    private DBHelper helper;
    private SQLiteDatabase db;
    private static String DATABASE_TABLE_NAME = "city_history";

    public CityHistoryHelper(Context context) {

        helper = new DBHelper(context);
        db = helper.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_NAME+"" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "history VARCHAR" +
                " )");
    }

    public void add(String cityName){

        db.beginTransaction();
        try{
            // The null lets AUTOINCREMENT choose _id, and the name is bound as an argument;
            // nothing checks for duplicates, so picking one city twice stores two rows.
            db.execSQL("INSERT INTO " +
                            DATABASE_TABLE_NAME +
                            " VALUES(null,?)",
                    new Object[]{cityName});
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }
    }

    public void clearHistory(){
        db.beginTransaction();
        try{
            db.execSQL("DELETE FROM " +
                            DATABASE_TABLE_NAME);
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }
    }

    public List<String> query(){
        List<String> list = new ArrayList<>();
        Cursor c = queryTheCursor();
        while(c.moveToNext()){
            String name = c.getString(c.getColumnIndex("history"));
            list.add(name);
        }
        Collections.reverse(list);
        c.close();
        return list;
    }

    /**
     * The caller owns the returned cursor and must close it, as query does.
     */
    public Cursor queryTheCursor(){
        Cursor c = db.rawQuery("SELECT * FROM " +
                DATABASE_TABLE_NAME, null);
        return c;
    }

    public void closeDB(){
        db.close();
    }
}
