/*
 * Base for the routed tables. Each subclass supplies its schema, its URI patterns, its table
 * expression and URI for each local code, and which URIs to notify after a write. contentUri
 * carries the authority that TableRouter registers patterns under.
 */
package com.seldarex.venus.db.table;

import android.content.Context;
import android.net.Uri;

import com.seldarex.venus.db.QueryBuilder;
import com.seldarex.venus.db.TableRouter.UriPattern;

public abstract class BaseTable {

	public static final Uri contentUri = Uri.parse("content://com.seldarex.venus.db");
	
	public QueryBuilder getQueryBuilder(Uri uri, int code) {
		return null;
	}
	
	protected static String leftJoin(String table1, String field1,
			String table2, String field2) {
		// For example, leftJoin("message","s","avatars","uid") gives "message LEFT JOIN avatars ON
		// message.s = avatars.uid".
		return String.format("%s LEFT JOIN %s ON %s.%s = %s.%s", table1, table2,
				table1, field1, table2, field2);
	}
	
	//anstract method=====================================
	public abstract String getCreateSql();

	public abstract UriPattern[] getUriPatterns();

	public abstract String getTableName(int code);

	public abstract Uri buildUri(int code, int id);
	
	public abstract void notifyChanged(Context context, Uri uri, int code);

	protected void notifyChange(Context context, Uri uri, boolean syncToNetwork){
		context.getContentResolver().notifyChange(uri,null,syncToNetwork);
	}
}
