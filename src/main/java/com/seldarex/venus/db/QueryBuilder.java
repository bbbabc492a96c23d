/*
 * Builds up a WHERE clause and its arguments for one table, then runs delete, update or query with
 * them. table must be called before any of those, or checkTable throws IllegalStateException.
 */
package com.seldarex.venus.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

public class QueryBuilder {

	private StringBuilder selection = new StringBuilder();

	private ArrayList<String> selectionArgs = new ArrayList<String>();

	private String table;

	private void checkTable() {
		if (table == null) {
			throw new IllegalStateException("Table not specified");
		}
	}

	public int delete(SQLiteDatabase db) {
		checkTable();
		return db.delete(table, getSelection(), getSelectionArgs());
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		checkTable();
		return db.update(table, values, getSelection(), getSelectionArgs());
	}

	public Cursor query(SQLiteDatabase db, String[] projection, String sortOrder) {
		return queryGrouped(db, projection, null, null, sortOrder, null);
	}

	public Cursor queryGrouped(SQLiteDatabase db, String[] projection,
			String groupBy, String having, String sortOrder, String limit) {
		checkTable();
		return db.query(table, projection, getSelection(), getSelectionArgs(),
				groupBy, having, sortOrder, limit);
	}

	public QueryBuilder table(String table) {
		this.table = table;
		return this;
	}

	/**
	 * Each non-empty clause is wrapped in parentheses and ANDed with earlier ones, and its args
	 * are appended in order: where("a=?","1").where("b=?","2") gives "(a=?) AND (b=?)" with
	 * ["1","2"]. Args without a clause throw. An empty clause with no args is ignored, and a
	 * builder with no clause passes an empty selection, which matches every row.
	 */
	public QueryBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			if (selectionArgs != null && selectionArgs.length > 0) {
				throw new IllegalArgumentException(
						"Valid selection required when including arguments=");
			}
		} else {
			if (this.selection.length() > 0) {
				this.selection.append(" AND ");
			}
			this.selection.append("(").append(selection).append(")");
			if (selectionArgs != null) {
				Collections.addAll(this.selectionArgs, selectionArgs);
			}
		}
		return this;
	}

	public String getSelection() {
		return selection.toString();
	}

	public String[] getSelectionArgs() {
		return selectionArgs.toArray(new String[selectionArgs.size()]);
	}

}
