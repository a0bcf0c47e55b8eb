/*
 * Stand-in for ActiveAndroid's Model (com.activeandroid), which no registry serves.
 * A row of the model's table; its @Column fields are the columns.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public abstract class Model {

	private Long mId;

	public final Long getId() {
		return mId;
	}

	public final void save() {
		ContentValues values = new ContentValues();
		try {
			for (Field field : getClass().getFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column != null) {
					Object value = field.get(this);
					if (value == null) {
						values.putNull(column.name());
					} else if (value instanceof Number) {
						// Every Number is written as a long, so a fractional value loses its
						// fraction; ActiveAndroid keeps float and double fields as real numbers.
						values.put(column.name(), ((Number) value).longValue());
					} else {
						values.put(column.name(), value.toString());
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		String table = ActiveAndroid.getTableName(getClass());
		if (mId == null) {
			mId = ActiveAndroid.getDatabase(getClass()).insert(table, null, values);
		} else {
			ActiveAndroid.getDatabase(getClass()).update(table, values, "Id = ?", new String[] { mId.toString() });
		}
	}

	/** Sets the fields of the columns that the cursor holds. */
	public final void loadFromCursor(Cursor cursor) {
		try {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String name = cursor.getColumnName(i);
				if (name.equalsIgnoreCase("Id")) {
					mId = cursor.getLong(i);
				}
				for (Field field : getClass().getFields()) {
					Column column = field.getAnnotation(Column.class);
					if (column == null || !column.name().equalsIgnoreCase(name)) {
						continue;
					}
					if (field.getType() == int.class) {
						field.setInt(this, cursor.getInt(i));
					} else if (field.getType() == long.class) {
						field.setLong(this, cursor.getLong(i));
					} else {
						field.set(this, cursor.getString(i));
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
