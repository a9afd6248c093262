/*
 * Stores a list of names, each with an integer status, in one SQLite table through the table
 * helpers inherited from MySQLite. The constructor opens the named database at version 1. onCreate
 * and onDropTable create and drop the table, while addList, delList and getList add unique names,
 * remove them and read them all back.
 */
package com.renrador.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velbetor.lib.MySQLite;

public class MyDatabase extends MySQLite{

	private final static String DatabaseName = "MotorCamera";
	private final static int DatabaseVersion = 1;
	

	private static final String TB_DOWNLOAD_LIST = "download_list";
	private static final String CREATE_TB_DOWNLOAD_LIST = "CREATE TABLE IF NOT EXISTS " + TB_DOWNLOAD_LIST + 
			" ( " +
			"NAME TEXT NOT NULL DEFAULT ''" + ", " + 
			"STATUS INTEGER NOT NULL DEFAULT 0" + 
			")";
	
	private static final String DROP_TB_DOWNLOAD_LIST = "DROP TABLE IF EXISTS " + TB_DOWNLOAD_LIST;
	
	public MyDatabase(Context ct) {
		super(ct, DatabaseName, DatabaseVersion);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db){
		db.execSQL(CREATE_TB_DOWNLOAD_LIST);
		
	}
	@Override
	public void onDropTable(SQLiteDatabase db){
		db.execSQL(DROP_TB_DOWNLOAD_LIST);
	}
	
	/**
	 * Inserts only when no row already has this name, so a repeated call keeps the first status
	 * and never updates it.
	 */
	public void addList(String filename, int status){
		ContentValues values = new ContentValues();
		// quotes are doubled so the name stays a single SQL string literal
		if(tableDataCheckExist(TB_DOWNLOAD_LIST, "NAME='"+String.valueOf(filename).replace("'", "''")+"'") == false){
			values.put("NAME", filename);
			values.put("STATUS", status);
			tableDataInsert(TB_DOWNLOAD_LIST, values);
		}
	}
	
	public void delList(String name){
		// A null name passes a null condition instead of a NAME match.
		tableDataDelete(TB_DOWNLOAD_LIST, name != null ? "NAME='"+name.replace("'", "''")+"'" : null);
	}

	public List<Map<String, Object>> getList(){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Cursor cursor = tableDataSelect(TB_DOWNLOAD_LIST, new String[]{"NAME","STATUS"}, null, null, "NAME ASC", null);
		for(int i=0; i<cursor.getCount(); i++){
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("NAME", cursor.getString(0));
			// STATUS comes back as text and is parsed, so a stored 3 appears in the map as Integer
			// 3.
			row.put("STATUS", Integer.valueOf(cursor.getString(1)));
			list.add(row);
			cursor.moveToNext();
		}
		cursor.close();
		return list;		
		
	}
}
