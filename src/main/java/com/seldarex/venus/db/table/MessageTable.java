/*
 * Defines the message table and three URIs: code 100 for the table, 101 for one row by id, and 102
 * for messages left-joined to avatars on the sender uid. The static helpers flatten an
 * ApiModels.Message into a row, update status and check whether a message id exists, all through
 * the ContentResolver, so DBProvider handles storage and notification. Every write notifies both
 * the plain and the joined URI, so lists reading either one refresh.
 */
package com.seldarex.venus.db.table;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.db.TableRouter.UriPattern;
import com.seldarex.venus.util.UiUtils;

public class MessageTable extends BaseTable {

	public  static final Uri tableUri = Uri.withAppendedPath(contentUri,"message");
	private static MessageTable instance = null;		
	public static MessageTable getInstance(){
		if( instance == null){
			instance = new MessageTable();
		}
		return instance;
	}
	
	
	public static void insertMessage(Context context, ApiModels.Message message, int status) {
		insertMessageWithSend(context,message,status,0);
	}
		
	public static void insertMessageWithSend(Context context, ApiModels.Message message, int status,int sendms) {
		// t is always "1", and both message and message.s must be non-null because the sender's
		// uid is read directly.
		insertRow(context, message.u, message.mt, "1",message.s.uid,message.r,message.ctt, message.st, message.m, message.ct, message.txt, message.alert, status,sendms);
	}	
	
	private static void insertRow(Context context, String u, int mt, String t,  String s,  String r, int ctt, int st, String m, int ct, String txt, String alert, int status,int sendms) {

		// Rows without a u are dropped. u is UNIQUE ON CONFLICT REPLACE, so a repeated u replaces
		// the earlier row.
		if (!TextUtils.isEmpty(u)) {
			ContentValues values = new ContentValues();
			values.put("u", u);
			values.put("mt", mt);
			values.put("t", t);
			values.put("s", s);
			values.put("r", r);
			values.put("ctt", ctt);
			values.put("st", st);
			values.put("m", m);
			// ct arrives in seconds and is stored in milliseconds
			values.put("ct", String.valueOf(ct * 1000L));
			values.put("txt", txt);
			values.put("alert", alert);
			values.put("status", status);
			values.put("sendms", sendms);
			// created_at records the local insert time in milliseconds, separate from ct.
			values.put("created_at", String.valueOf(System.currentTimeMillis()));
			context.getContentResolver().insert(getInstance().buildUri(100,0), values);
			UiUtils.log("DBMessage","insert() " + values);					
		}
	}	

	public static void updateStatus(Context context, String selection, int status){
		ContentValues values = new ContentValues();
		values.put("status", status);	
    	// selection must contain exactly two ? placeholders, bound in order to "1" and
    	// ApiModels.MESSAGE_REVIWE_NOT_BROWSE.
    	context.getContentResolver().update(getInstance().buildUri(100,0),values,selection,new String[]{String.valueOf(1),String.valueOf(ApiModels.MESSAGE_REVIWE_NOT_BROWSE)});
		UiUtils.log("DBMessage","updateStatus() " + values); 	
	}
	
	
	public static boolean existsMessage(Context context, String u){
		// A null cursor, as when no database is open, counts as not existing.
		Cursor cursor = context.getContentResolver().query(getInstance().buildUri(100,0),null,"u=?",new String[]{u},null);
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.close();
				return true;
			}else {
				cursor.close();
			}
		}
	 return false;
	}
	
	
	public static String table() {
		return "message";
	}
	private String getJoinWithAvatar() {
		return leftJoin(table(), "s", AvatarTable.table(), "uid");
	}
		
	
	//override===================
	@Override
	public void notifyChanged(Context context, Uri uri, int code) {
	   	// Ignores which URI changed and always notifies both the table URI and the joined URI.
	   	notifyChange(context,buildUri(100,0),false);
    	notifyChange(context,buildUri(102,0),false);		
	}
	
		
	@Override
	public String getTableName(int code) {
		switch(code){
		case 100:
		case 101: return table();
		// This join expression becomes the FROM part of queries on message/avatar.
		case 102: return getJoinWithAvatar();
		default: return table();
		}
	}

	@Override
	public Uri buildUri(int code, int id) {
		Uri uri =  null;
		switch(code){
		case 100: uri = tableUri;break;
		case 101: uri = ContentUris.withAppendedId(tableUri,id);break;
		// message/avatar does not clash with message/# because the # in UriMatcher matches digits
		// only.
		case 102: uri = Uri.withAppendedPath(tableUri ,"avatar");break;
		}
		return uri;
	}

	@Override
	public String getCreateSql(){
		return "CREATE TABLE " + table() + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "u TEXT UNIQUE ON CONFLICT REPLACE," +
                "mt INTEGER," +
                "t TEXT NOT NULL," +
                "s TEXT NOT NULL," +
                "r TEXT NOT NULL," +
                "ctt INTEGER DEFAULT 0," +
                "st INTEGER DEFAULT 0," +
                "m TEXT NOT NULL," +
                "ct TEXT NOT NULL," +
                "txt TEXT," +
                "alert TEXT," +
                "status INTEGER DEFAULT 0," +
                "sendms INTEGER DEFAULT 0," +
                "created_at TEXT" +
                ")";
	}

	@Override
	public UriPattern[] getUriPatterns(){
		return new UriPattern[] { 
				new UriPattern(table(), 100),
				new UriPattern(table() + "/#", 101),
				new UriPattern(table() + "/avatar", 102)
		};
	}	
}
