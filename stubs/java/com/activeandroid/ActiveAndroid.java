/*
 * Stand-in for the ActiveAndroid ORM (com.activeandroid), which no registry serves.
 * Real SQLite through android.database.sqlite: one table per model, made when it is first used.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

	private static SQLiteDatabase database;
	private static final Set<Class<?>> createdTables = new HashSet<Class<?>>();

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
		createdTables.clear();
	}

	/** The database, with the table of the given model made if it is not there yet. */
	public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
		if (createdTables.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(type))
					.append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field field : type.getFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column != null) {
					Class<?> t = field.getType();
					boolean number = t == int.class || t == long.class || t == Integer.class || t == Long.class;
					sql.append(", ").append(column.name()).append(number ? " INTEGER" : " TEXT");
					if (column.unique()) {
						sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
					}
				}
			}
			database.execSQL(sql.append(")").toString());
		}
		return database;
	}

	public static String getTableName(Class<? extends Model> type) {
		return type.getAnnotation(Table.class).name();
	}

	public static void beginTransaction() {
		database.beginTransaction();
	}

	public static void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public static void endTransaction() {
		database.endTransaction();
	}
}
