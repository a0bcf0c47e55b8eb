/*
 * Stand-in for ActiveAndroid's Select (com.activeandroid), which no registry serves.
 */
package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.Model;

public final class Select {

	private final String columns;

	public Select(String... columns) {
		this.columns = columns.length == 0 ? "*" : TextUtils.join(", ", columns);
	}

	public From from(Class<? extends Model> table) {
		return new From(table, "SELECT " + columns);
	}
}
