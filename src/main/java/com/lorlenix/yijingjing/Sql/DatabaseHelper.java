/*
 * Opens the app's SQLite file under the name the caller passes and creates the printInfo table the
 * first time that file is created.
 */
package com.lorlenix.yijingjing.Sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;

    public DatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 保存选中的打印机：id 1 为当前打印机，oldname 为型号名
        db.execSQL("create table printInfo(id INTEGER PRIMARY KEY, oldname varchar(64), address varchar(64), name varchar(64))");
    }

    /**
     * Empty, so raising VERSION would leave an existing database's tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
