/*
 * Creates the SQLite schema when the database file is first made, running each table's create
 * statement in the order the tables appear in TableRouter.tables; DBProvider opens and replaces
 * this helper.
 */
package com.seldarex.venus.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldarex.venus.util.UiUtils;

public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String dbFile) {
		super(context,dbFile,null,1);
	}
	
	@Override
	public synchronized void close()
    {
		UiUtils.log("DBHelper","close()");

        super.close();
    }
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		UiUtils.log("DBHelper","onCreate()");
		for(int i = 0 ;i<TableRouter.tables.length;i++){
			database.execSQL(TableRouter.tables[i].getCreateSql());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Only logs, so a version change leaves existing tables and rows as they are.
		UiUtils.log("DBHelper","onUpgrade() oldVersion:"+ oldVersion + " newVersion:" +newVersion);
	}

}
