/*
 * Opens the app's SQLite database at version 1 and, the first time the file is created, builds its
 * one table NAS_SERVER_LIST with an autoincrement _id key and one column per saved camera field.
 */
package kr.co.torrorex.ipcamViewer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the camera list in table NAS_SERVER_LIST. The columns are the ones ipCAM_Obj.setCursorData
 * reads and MainActivity.registerCAM_to_DB writes; the NAS columns stay empty for local cameras.
 */
public class DBHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "ipcam_viewer.db";
	private static final int DB_VERSION = 1;

	public DBHelper(Context context)
	{
		// The null factory gives the default cursors that SQLite queries return.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// SQLiteOpenHelper calls this only when the database file does not exist yet, so a column
		// added here reaches existing installs only through a higher DB_VERSION and onUpgrade.
		db.execSQL("CREATE TABLE NAS_SERVER_LIST ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "serial TEXT, "
				+ "location INTEGER, "
				+ "cam_name TEXT, "
				+ "use_http_stream INTEGER, "
				+ "cam_addr TEXT, "
				+ "cam_source TEXT, "
				+ "cam_port INTEGER, "
				+ "cam_use_auth INTEGER, "
				+ "cam_id TEXT, "
				+ "cam_pw TEXT, "
				+ "modelName TEXT, "
				+ "nas_inputtype INTEGER, "
				+ "nas_cam_internal_name TEXT, "
				+ "nas_addr TEXT, "
				+ "nas_usrid TEXT, "
				+ "nas_usrpw TEXT, "
				+ "nas_http_port INTEGER, "
				+ "nas_firm_ver INTEGER, "
				+ "nas_recordabsolutepath TEXT, "
				+ "nas_ext_ip TEXT, "
				+ "cam_onvif_url TEXT, "
				+ "cam_ext_port INTEGER, "
				+ "cam_onvif_port INTEGER, "
				+ "cam_onvif_ext_port INTEGER, "
				+ "m_session_id TEXT)");
	}

	/**
	 * Called only when DB_VERSION is above the version stored in the file; at version 1 it is not
	 * reached.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
