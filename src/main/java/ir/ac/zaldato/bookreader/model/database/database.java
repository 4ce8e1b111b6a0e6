/*
 * Holds the single shared SQLite connection to the app's database file under the EPUB directory,
 * together with the table model objects bound to it. The constructor creates the parent directory,
 * opens or creates the file and builds the table models. It runs their onCreate on a new file and
 * their onUpgrade when the stored version differs from DB_VERSION.
 */
package ir.ac.zaldato.bookreader.model.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import ir.ac.zaldato.bookreader.Application;
import ir.ac.zaldato.bookreader.model.DownloadInfo;
import ir.ac.zaldato.bookreader.model.DownloadedProduct;
import ir.ac.zaldato.bookreader.model.PersonInfo;

import java.io.File;

public class database {
	private static database mInstance = null;
	public static final int DB_VERSION = 1;
	private static final String DB_NAME = "ktkn";
	private SQLiteDatabase db = null;
	public Context context;
	public DownloadInfo downloadInfos;
	public DownloadedProduct downloadedProduct;

	static boolean opening = false;

	private database(Context context) {
		this.context = context;

		File f = getDatabasePath();
		f.getParentFile().mkdirs();

		// Checked before opening, since openOrCreateDatabase creates the file.
		boolean dbExists = f.exists();

		db = SQLiteDatabase.openOrCreateDatabase(this.getDatabasePath(), null);

		initTables();

		if (!dbExists) {
			// A new file is stamped with DB_VERSION first, so the version check below finds it
			// current and skips onUpgrade.
			db.setVersion(DB_VERSION);
			onCreate();
		}

		int oldV = db.getVersion();
		// e.g. a stored version of 0 with DB_VERSION 1 runs onUpgrade(0) and then records 1.
		if (oldV != DB_VERSION) {
			onUpgrade(oldV);
			db.setVersion(DB_VERSION);
		}
	}

	/**
	 * Returns null while PersonInfo.load gives null. Otherwise it reuses the instance unless the
	 * open file's path no longer matches getDatabasePath, in which case it opens a new connection
	 * on the new path.
	 */
	public static database getInstance(Context context) {
		PersonInfo pi = PersonInfo.load(context);
		if (pi == null) {
			return null;
		}

		if (mInstance == null || !mInstance.db.getPath().equals(mInstance.getDatabasePath().getPath())) {
			mInstance = new database(context);
		}

		return mInstance;
	}

	public File getDatabasePath() {
		return new File(Application.getEPUB_DIR() + "/" + DB_NAME);
	}

	public Context getContext() {
		return context;
	}

	public SQLiteDatabase getDb() {
		// Spins without sleeping until no other thread holds the database lock.
		while (db.isDbLockedByOtherThreads())
			;
		return db;
	}

	public void finalize() {
		db.close();
		SQLiteDatabase.releaseMemory();
	}

	public boolean isConnected() {
		return db.isOpen();
	}

	/**
	 * initialize the table objects using this function
	 */
	private void initTables() {
		downloadInfos = new DownloadInfo(this);
		downloadedProduct = new DownloadedProduct(this);
	}

	/**
	 * call table's oncreate method using this function
	 */
	public void onCreate() {
		downloadInfos.onCreate();
		downloadedProduct.onCreate();
	}

	/**
	 * call table's onUpgrade method using this function
	 *
	 * @param oldVersion the old Version of database
	 */
	@SuppressWarnings("unchecked")
	public void onUpgrade(int oldVersion) {
		downloadInfos.onUpgrade(oldVersion, DB_VERSION);

		downloadedProduct.onUpgrade(oldVersion, DB_VERSION);
	}

	/**
	 * Log records of a table using this function
	 *
	 * @param model for which the Record should be displayed
	 */
	public <T extends Model> void log(Class<T> model) {

		// The table name is the class's simple name, the same rule Model uses, and
		// DatabaseUtils.dumpCursor prints every row.
		String sql = "Select * from " + model.getSimpleName();
		Cursor cr = db.rawQuery(sql, null);
		DatabaseUtils.dumpCursor(cr);
		cr.close();
	}

}
