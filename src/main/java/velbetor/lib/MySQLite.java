package velbetor.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

abstract public class MySQLite extends SQLiteOpenHelper {
	protected String DatabaseName = null;
	protected int DatabaseVersion = 1;

	/*
	 * databaseName: Database Name, databaseVersion: Database version
	 */
	protected MySQLite(Context context, String databaseName, int databaseVersion) {
		super(context, databaseName, null, databaseVersion);
		DatabaseName = databaseName;
		DatabaseVersion = databaseVersion;
	}

	@Override
	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onDropTable(SQLiteDatabase db);

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops and recreates the tables, so stored rows are lost on upgrade.
		onDropTable(db);
		onCreate(db);
	}

	/*
	 * table_name: table name select: selected column name null is all columns
	 * where: condition groupby groupby column name orderby orderby column name
	 * limit: data limit
	 */
	protected Cursor tableDataSelect(String table_name, String[] select,
			String where, String groupBy, String orderby, String limit)
			throws SQLException {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			/*
			 * db.query(boolean distinct, tableName, select, where, null,
			 * groupBy, null, orderBy, limit); boolean distinct,true is use
			 * Select DISTINCT columnName FROM tableName String tableName, table
			 * name String columnName[],Select columnName String selection,where
			 * String selectionArgs[], String groupBy,group by columnName String
			 * having, String orderBy,order by columnName String limit limit the
			 * number of records
			 */
			cursor = db.query(true, "`" + table_name + "`", select, where,
					null, groupBy, null, orderby, limit);
			// On SQLiteException the method returns null, so callers must check before use; the
			// caller owns and must close the returned cursor.
			cursor.moveToFirst();
		} catch (SQLiteException sqle) {
		}
		return cursor;
	}

	protected boolean tableDataCheckExist(String table_name, String where)
			throws SQLException {
		boolean ret = false;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			// The limit "1" stops the existence check after the first matching row.
			Cursor cursor = db.query(true, "`" + table_name + "`", null, where,
					null, null, null, null, "1");
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					ret = true;
				}
				cursor.close();
			}
		} catch (SQLiteException sqle) {
		}
		// A query error yields false, so tableDataCheckExistUpdateOrInsert then attempts an
		// insert.
		return ret;
	}

	/*
	 * table_name: table name values : table row data return : value is long
	 */
	public long tableDataInsert(String table_name, ContentValues values) {
		long ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// insert returns -1 when the row is rejected; 0 is returned only if the database could
			// not be opened.
			ret = db.insert("`" + table_name + "`", null, values);
			db.close();
		} catch (SQLiteException sqle) {
		}
		return ret;
	}

	public int tableDataUpdate(String table_name, String where,
			ContentValues values) {
		int ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ret = db.update("`" + table_name + "`", values, where, null);
			db.close();
		} catch (SQLiteException sqle) {
			// -1 as insert gives, so a failed update is not taken for no matching row
			ret = -1;
		}
		return ret;
	}

	/**
	 * @param table_name
	 *            table name
	 * @param where
	 *            Delete condition ->
	 *            where="KEY_DATA_ID='"+nID+"' and KEY_GATE_ID='"+gate_id+"'"
	 */
	public int tableDataDelete(String table_name, String where) {
		int ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ret = db.delete("`" + table_name + "`", where, null);
			db.close();
		} catch (SQLiteException sqle) {
			ret = -1;
		}
		return ret;
	}

	public long tableDataCheckExistUpdateOrInsert(String table_name,
			String where, ContentValues values) {
		long ret = 0;
		if (tableDataCheckExist(table_name, where)) {
			// Returns the number of updated rows when a match exists, otherwise the new row id
			// from insert.
			ret = tableDataUpdate(table_name, where, values);
		} else {
			ret = tableDataInsert(table_name, values);
		}
		return ret;
	}

	public void tableDataResetAutoIncrement(String table_name) {
		// removing the table's sqlite_sequence row restarts its AUTOINCREMENT
		String where = "name='" + String.valueOf(table_name).replace("'", "''") + "'";
		tableDataDelete("sqlite_sequence", where);
	}

}
