/*
 * Maps record classes to SQLite tables by reflection: each non-static, non-synthetic field without
 * @Ignore becomes a column named by toSQLName. boolean, int and long fields become INTEGER columns
 * and all others TEXT. Every call reaches the database through SugarContext.getDatabase, which
 * first creates the table from createTableSql, so find, save and delete need no setup beyond
 * SugarContext.init. save sends the id when known and replaces on conflict, which is how update
 * keeps a row's ID.
 */
package com.syrifen.qrlib.orm2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrifen.qrlib.orm2.dsl.Ignore;
import com.syrifen.qrlib.orm2.dsl.MultiUnique;
import com.syrifen.qrlib.orm2.dsl.NotNull;
import com.syrifen.qrlib.orm2.dsl.Table;
import com.syrifen.qrlib.orm2.dsl.Unique;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the record classes: a table per class, a column per field, and an ID primary key.
 */
public class SugarRecord2 {

    /**
     * Row ID, null until the record is saved or loaded by find; save sends it only when set, so a
     * new record gets a fresh AUTOINCREMENT ID.
     */
    private Long id = null;

    /**
     * Builds a record per row with the class's no-arg constructor, then copies ID and each column
     * back into its field by the field's type. boolean is read as an int that is non-zero, and any
     * other type besides int and long is read as a String, so such fields must be String. The five
     * string arguments go straight to SQLiteDatabase.query; all nulls with limit "1" give the
     * first row. Reflection failures come out as RuntimeException.
     */
    public static <T> List<T> find(Class<T> type, String whereClause, String[] whereArgs, String groupBy, String orderBy, String limit) {
        List<T> list = new ArrayList<>();
        List<Field> fields = getTableFields(type);
        try (Cursor cursor = SugarContext.getDatabase(type).query(getTableName(type), null, whereClause, whereArgs, groupBy, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                T record = type.getDeclaredConstructor().newInstance();
                ((SugarRecord2) record).id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
                for (Field field : fields) {
                    int index = cursor.getColumnIndexOrThrow(toSQLName(field.getName()));
                    Class<?> fieldType = field.getType();
                    if (fieldType == boolean.class) {
                        field.setBoolean(record, cursor.getInt(index) != 0);
                    } else if (fieldType == int.class) {
                        field.setInt(record, cursor.getInt(index));
                    } else if (fieldType == long.class) {
                        field.setLong(record, cursor.getLong(index));
                    } else {
                        field.set(record, cursor.getString(index));
                    }
                }
                list.add(record);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    public static void deleteAll(Class<?> type) {
        SugarContext.getDatabase(type).delete(getTableName(type), null, null);
    }

    public static void deleteAll(Class<?> type, String whereClause, String... whereArgs) {
        SugarContext.getDatabase(type).delete(getTableName(type), whereClause, whereArgs);
    }

    /**
     * A record whose unique value already stands replaces that row.
     */
    public long save() {
        ContentValues values = new ContentValues();
        if (id != null) {
            values.put("ID", id);
        }
        try {
            // Booleans are stored as 1 or 0 to match find; a null field or a String goes through
            // the String put, so a field holding any other type would fail the cast.
            for (Field field : getTableFields(getClass())) {
                Object value = field.get(this);
                String column = toSQLName(field.getName());
                if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Integer) {
                    values.put(column, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(column, (Long) value);
                } else {
                    values.put(column, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // CONFLICT_REPLACE makes SQLite delete any row clashing on ID or a UNIQUE column before
        // inserting; the returned row id, -1 if the insert fails, becomes this record's id.
        id = SugarContext.getDatabase(getClass()).insertWithOnConflict(getTableName(getClass()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }

    public long update() {
        return save();
    }

    public void delete() {
        // Deletes by ID; on a record never saved id is null, the argument becomes the text "null"
        // and no row matches.
        SugarContext.getDatabase(getClass()).delete(getTableName(getClass()), "ID = ?", new String[]{String.valueOf(id)});
    }

    static String createTableSql(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + getTableName(type) + " (ID INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : getTableFields(type)) {
            Class<?> fieldType = field.getType();
            sql.append(", ").append(toSQLName(field.getName()))
                    .append(fieldType == boolean.class || fieldType == int.class || fieldType == long.class ? " INTEGER" : " TEXT");
            if (field.isAnnotationPresent(NotNull.class)) {
                sql.append(" NOT NULL");
            }
            if (field.isAnnotationPresent(Unique.class)) {
                sql.append(" UNIQUE");
            }
        }
        MultiUnique multiUnique = type.getAnnotation(MultiUnique.class);
        if (multiUnique != null) {
            sql.append(", UNIQUE(");
            // The @MultiUnique value is a comma-separated list of field names, each trimmed and
            // converted like a column name.
            String[] names = multiUnique.value().split(",");
            for (int i = 0; i < names.length; i++) {
                sql.append(i > 0 ? ", " : "").append(toSQLName(names[i].trim()));
            }
            sql.append(")");
        }
        return sql.append(")").toString();
    }

    private static String getTableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        // An empty @Table name counts as absent.
        return table != null && !table.name().isEmpty() ? table.name() : toSQLName(type.getSimpleName());
    }

    /**
     * userId becomes USER_ID, TokenTable TOKEN_TABLE.
     */
    private static String toSQLName(String name) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // An underscore goes in only where an upper-case letter follows a character that is
            // neither upper-case nor an underscore, so runs of capitals stay together:
            // elapsedRealtime gives ELAPSED_REALTIME, devID gives DEV_ID and user_Id gives
            // USER_ID.
            if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1)) && name.charAt(i - 1) != '_') {
                sql.append('_');
            }
            sql.append(Character.toUpperCase(c));
        }
        return sql.toString();
    }

    private static List<Field> getTableFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Walks from the class up to, but not including, SugarRecord2, so id is never a column and
        // subclass fields come before inherited ones; the class must extend SugarRecord2 for the
        // walk to stop.
        for (Class<?> c = type; c != SugarRecord2.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && !field.isAnnotationPresent(Ignore.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
