/*
 * Provides one SQLite database to the app. On first use it copies a bundled raw resource into the
 * app's data directory, then opens that copy and keeps the handle in a field until closeDatabase
 * is called. Call openDatabase() before getDatabase(), which otherwise returns null.
 */
package net.ralrovo.address;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.ralrovo.market.R;

public class DBManager {
	public static final String DB_NAME = "bss_mobile.db";
	private final int BUFFER_SIZE = 1024;
	public static final String LOG_TAG = "DB_Mob_Location";
	private SQLiteDatabase database;
	private Context mContext;
	private File file = null;

	public DBManager(Context context) {
		this.mContext = context;
	}

	public void openDatabase() {
		String DB_PATH = mContext.getApplicationInfo().dataDir;
		// The result is stored even when the private overload returns null, so a failed open
		// leaves getDatabase() returning null.
		this.database = this.openDatabase(DB_PATH + "/" + DB_NAME);
	}

	public SQLiteDatabase getDatabase() {
		return this.database;
	}

	private SQLiteDatabase openDatabase(String dbfile) {
		try {
			file = new File(dbfile);
			// The copy runs only when the file is absent, so an existing database and any changes
			// written to it are never replaced by the resource.
			if (!file.exists()) {
				// 首次运行时从资源中复制数据库文件
				Log.e(LOG_TAG, "file");
				InputStream is = this.mContext.getResources().openRawResource(
						R.raw.bss_mobile);
				if (is != null)
					Log.e(LOG_TAG, "is null");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(dbfile);
					if (is != null)
						Log.e(LOG_TAG, "fosnull");
					byte[] buffer = new byte[BUFFER_SIZE];
					int count = 0;
					// read returns -1 at end of stream, and each chunk of up to BUFFER_SIZE bytes
					// is written exactly as read.
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
						fos.flush();
					}
				} finally {
					if (fos != null)
						fos.close();

					is.close();
				}
			}
			// Opens the copied file, or creates an empty database at that path if the file still
			// does not exist.
			this.database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
			return database;
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "File not found:" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			file.delete(); // 复制中途出错，删掉不完整的文件，下次重新复制
			Log.e(LOG_TAG, "IO exception:" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(LOG_TAG, "exception " +  e.toString());
		}
		// Every caught failure reaches here, so callers get null rather than an exception.
		return null;
	}

	public void closeDatabase() {
		if (this.database != null)
			this.database.close();
	}
}
