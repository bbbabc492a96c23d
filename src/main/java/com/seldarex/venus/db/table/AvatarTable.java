/*
 * Describes the avatars table (user id, nickname, avatar, gender, anonymous and self flags) and
 * its two URIs: code 1 for the whole table and code 2 for one row by id. The static helpers write
 * rows through the ContentResolver, so inserts go through DBProvider and trigger its change
 * notifications.
 */
package com.seldarex.venus.db.table;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.db.TableRouter.UriPattern;
import com.seldarex.venus.util.UiUtils;

public class AvatarTable extends BaseTable{

	public static final Uri tableUri = Uri.withAppendedPath(contentUri,table());

	private static AvatarTable instance = null;	
	public static AvatarTable getInstance(){
		if( instance == null){
			instance = new AvatarTable();
		}	
		return instance;
	}	
	
	/**
	 * A null sender is ignored, and anonymous is always written as 0.
	 */
	public static void insertAvatar(Context context,ApiModels.UserBrief sender, int isSelf) {
		if(sender != null) {
			insertAvatarFields(context,sender.uid,sender.nickname,sender.avatar,sender.gender,0,isSelf);
		}
	}

	public static void insertAvatarFields(Context context, String uid, String nickname,String avatar, int gender,int anonymous, int isSelf) {
	    ContentValues values = new ContentValues();
	    values.put("uid", uid);
		values.put("nickname", nickname);		
		values.put("avatar", avatar);
		values.put("gender", gender);
		values.put("anonymous", anonymous);
		values.put("isSelf", isSelf);
		// uid is UNIQUE ON CONFLICT REPLACE, so inserting an existing uid deletes the old row and
		// adds a new one with a new _id.
		context.getContentResolver().insert(getInstance().buildUri(1,0),values);
		UiUtils.log("DBAvatar","insert() " + values);			
	}
	
    public static String table() {
		return "avatars";		
	}	
    
	//override==================================================================================
	@Override
	public void notifyChanged(Context context, Uri uri, int code) {
		// Only the URI that was written is notified.
		notifyChange(context,uri,false);		
	}
	
	@Override
	public String getTableName(int code) {	
		switch(code){
		case 1:return table();
		default:return table();
		}
	}
	
	@Override
	public Uri buildUri(int code, int id) {
		Uri uri = null;
		switch(code){
		case 1: uri = tableUri;break;
		case 2: uri = ContentUris.withAppendedId(tableUri, id);break;
		}
		return uri;
	}

	@Override
	public String getCreateSql() {
		  return "CREATE TABLE " + table() + " (_id INTEGER PRIMARY KEY " +
				"AUTOINCREMENT," +
				"uid  TEXT UNIQUE ON CONFLICT REPLACE, " +
	  			"nickname TEXT NOT NULL, " +
	  			"avatar TEXT, " +
	  			"gender INTEGER , " +
	  			"isSelf INTEGER , " +
	  			"anonymous INTEGER " +
	  			");";

	}

	@Override
	public UriPattern[] getUriPatterns() {
		return new UriPattern[] 
				{new UriPattern(table(), 1),
				 new UriPattern(table() + "/#", 2) 
				};
	}

	  
}
