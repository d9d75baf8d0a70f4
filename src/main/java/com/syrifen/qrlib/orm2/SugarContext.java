/*
 * Keeps one process-wide writable SQLite database for the record classes and creates each class's
 * table lazily. init must run before any record call. getDatabase runs a class's CREATE TABLE IF
 * NOT EXISTS the first time it sees that class, then hands back the same database every time.
 */
package com.syrifen.qrlib.orm2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the SDK's database; each record class's table is created on its first use.
 */
public class SugarContext {

    private static final String DATABASE_NAME = "qrlib.db";
    private static SugarContext instance = null;

    private final Context context;
    private final SQLiteDatabase database;
    /**
     * Classes whose CREATE statement has run on this database; a fresh instance starts empty,
     * which the IF NOT EXISTS in the statement makes harmless.
     */
    private final Set<Class<?>> tables = new HashSet<>();

    private SugarContext(Context context) {
        this.context = context;
        // Version 1 with empty onCreate and onUpgrade: the schema lives only in the lazy CREATE
        // statements, so a changed field set is not applied to a table that already exists.
        this.database = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public static synchronized void init(Context context) {
        // The same context again is a no-op; a different one closes the old database before
        // opening a new instance.
        if (instance != null && instance.context == context) {
            return;
        }
        if (instance != null) {
            instance.database.close();
        }
        instance = new SugarContext(context);
    }

    static synchronized SQLiteDatabase getDatabase(Class<?> type) {
        if (instance.tables.add(type)) {
            instance.database.execSQL(SugarRecord2.createTableSql(type));
        }
        return instance.database;
    }
}
