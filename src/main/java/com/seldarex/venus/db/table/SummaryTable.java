/*
 * Defines the summarymsg table, which holds one row per thread because thread is UNIQUE ON
 * CONFLICT REPLACE. Its URIs are code 1 for the table, 2 for a row by id, and 3 for rows
 * left-joined to avatars on aid. Any write notifies both the plain and the joined URI.
 */
package com.seldarex.venus.db.table;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.seldarex.venus.db.TableRouter.UriPattern;

public class SummaryTable extends BaseTable{

	public static final Uri tableUri = Uri.withAppendedPath(contentUri,table());
	private static SummaryTable instance = null;	
	public static SummaryTable getInstance(){
		if( instance == null){
			instance = new SummaryTable();
		}	
		return instance;
	}	
	
	public static String table() {
		return "summarymsg";
	}
	
	private String getJoinWithAvatar() {
		return leftJoin(table(), "aid", AvatarTable.table(), "uid");
	}

	@Override
	public void notifyChanged(Context context, Uri uri, int code){
	   	notifyChange(context,buildUri(1,0),false);
    	notifyChange(context,buildUri(3,0),false);
	}

	@Override
	public String getTableName(int code) {
		switch(code){
			case 1:
			case 2:return table();
			// aid is matched to avatars.uid, so rows without an avatar still appear, with null
			// avatar columns.
			case 3: return getJoinWithAvatar();
			default:return table();
		}	
	}

	@Override
	public Uri buildUri(int code, int id) {
		Uri uri =  null;
		switch(code){
			case 1: uri = tableUri;break;
			case 2: uri = ContentUris.withAppendedId(tableUri,id);break;
			// Codes other than 1 to 3 return null.
			case 3: uri = Uri.withAppendedPath(tableUri ,"avatar");break;
		}
		return uri;
	}

	@Override
	public String getCreateSql() {
		return "CREATE TABLE "+  table() + " (" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"thread TEXT UNIQUE ON CONFLICT REPLACE," +
		"mt  INTEGER DEFAULT 0," +
		"aid TEXT NOT NULL," +
		"txt TEXT," +
		"content TEXT," +
		"photo TEXT," +
		"feed_id INTEGER DEFAULT 0," +
		"timestamp TEXT," +
		"unread INTEGER DEFAULT 0" +
		")";
	}

	@Override
	public UriPattern[] getUriPatterns() {
		return new UriPattern[]{
			new UriPattern(table(),1),
			new UriPattern(table() + "/#", 2),
			new UriPattern(table() + "/avatar", 3)};
	}
}
