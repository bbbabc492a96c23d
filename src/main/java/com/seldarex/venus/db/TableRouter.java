/*
 * Maps content URIs to a table object and a table-local code. Each table supplies its own path
 * patterns. buildMatcher registers them under the provider authority with a code that packs the
 * table's array position and its local code, and matchUri unpacks that code again.
 */
package com.seldarex.venus.db;

import android.content.UriMatcher;
import android.net.Uri;

import com.seldarex.venus.db.table.AvatarTable;
import com.seldarex.venus.db.table.BaseTable;
import com.seldarex.venus.db.table.MessageTable;
import com.seldarex.venus.db.table.SummaryTable;

public class TableRouter {

	public static BaseTable[] tables = {
			AvatarTable.getInstance(),
			SummaryTable.getInstance(),
			MessageTable.getInstance(),
			};

	public static class TableMatch {
		BaseTable table;

		int code;

		public TableMatch(BaseTable table, int code) {
			super();
			this.table = table;
			this.code = code;
		}
	}

	public static class UriPattern {
		String path;

		int code;

		public UriPattern(String path, int code) {
			super();
			this.path = path;
			this.code = code;
		}

	}

	/**
	 * Must stay below tables so the array is filled before the matcher is built from it.
	 */
	private static UriMatcher uriMatcher = buildMatcher();

	public static UriMatcher buildMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		for (int i = 0; i < tables.length; i++) {
			for (UriPattern pattern : tables[i].getUriPatterns()) {
				// table index in the high bits, table-local code in the low bits
				int code = (i << 16) | pattern.code;
				matcher.addURI("com.seldarex.venus.db",
						pattern.path, code);
			}
		}
		return matcher;
	}

	public static TableMatch matchUri(Uri uri) {
		int match = uriMatcher.match(uri);
		if (match != UriMatcher.NO_MATCH) {
			// For example, MessageTable at index 2 with local code 101 is registered as
			// (2<<16)|101 = 131173. Shifting gives 2 and masking with 0xff gives 101, so local
			// codes round-trip only when below 256.
			int index = (match >> 16) & 0xff;
			int code = match & 0xff;
			if (index >= 0 && index < tables.length) {
				return new TableMatch(tables[index], code);
			}
		}
		return null;
	}

}
