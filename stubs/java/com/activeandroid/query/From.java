/*
 * Stand-in for ActiveAndroid's From (com.activeandroid), which no registry serves.
 * The FROM part of a Select or Delete, run against the model's table.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {

	private final Class<? extends Model> type;
	private final String statement;
	private String where;
	private Object[] arguments = new Object[0];
	private String orderBy;

	From(Class<? extends Model> type, String statement) {
		this.type = type;
		this.statement = statement;
	}

	public From where(String clause, Object... args) {
		this.where = clause;
		this.arguments = args;
		return this;
	}

	public From orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	/** The rows of a Select; a Delete is run and gives null. */
	public <T extends Model> List<T> execute() {
		return run(null);
	}

	public <T extends Model> T executeSingle() {
		List<T> rows = run(" LIMIT 1");
		return rows.isEmpty() ? null : rows.get(0);
	}

	@SuppressWarnings("unchecked")
	private <T extends Model> List<T> run(String limit) {
		SQLiteDatabase db = ActiveAndroid.getDatabase(type);
		StringBuilder sql = new StringBuilder(statement).append(" FROM ").append(ActiveAndroid.getTableName(type));
		if (where != null) {
			sql.append(" WHERE ").append(where);
		}
		if (statement.equals("DELETE")) {
			db.execSQL(sql.toString(), arguments);
			return null;
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit != null) {
			sql.append(limit);
		}
		String[] args = new String[arguments.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = String.valueOf(arguments[i]);
		}
		List<T> rows = new ArrayList<T>();
		Cursor cursor = db.rawQuery(sql.toString(), args);
		try {
			while (cursor.moveToNext()) {
				// Each row becomes a fresh instance, unlike ActiveAndroid, which hands back an
				// object it already holds in its cache for the same Id.
				T row = (T) type.newInstance();
				row.loadFromCursor(cursor);
				rows.add(row);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return rows;
	}
}
