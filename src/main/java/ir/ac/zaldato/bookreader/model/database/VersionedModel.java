/*
 * Adds a Version and an IsDeleted column to a Model table and pulls changed rows from a web
 * service. Model.loadAll checks for this type and hides rows whose IsDeleted is set. syncTable
 * starts a SyncTableThread, which reads the highest local Version, posts the table name and that
 * version, parses the reply as a JSON array and upserts it in one transaction. The listener then
 * gets true only when all of these steps succeed.
 */
package ir.ac.zaldato.bookreader.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;

import ir.ac.zaldato.bookreader.tools.MAttrUtils;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.MLog;
import ir.misalia.tools.Validation;
import ir.misalia.tools.WebResponse;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;

public abstract class VersionedModel<T> extends Model<T> {
	/**
	 * Model's scan of superclasses picks up both fields, so each versioned table needs Version and
	 * IsDeleted columns.
	 */
	@DbField
	public int Version;

	@DbField
	public boolean IsDeleted;

	public VersionedModel(database dbHelper) {
		super(dbHelper);
	}

	public interface SyncTableCompletedListener<T> {
		void onSyncTableCompleted(String tableName, boolean result);
	}

	public void syncTable(SyncTableCompletedListener callback) {
		new SyncTableThread(tableName, callback).execute();
	}

	public class SyncTableThread extends AsyncTask<Object, Void, Integer> {
		String tblName;

		SyncTableCompletedListener<T> callback;
		Handler uiHandler = new Handler();

		public SyncTableThread(String tblName, SyncTableCompletedListener callback) {
			this.tblName = tblName;
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(Object... v) {
			// find the maximum version number of the table
			long ver = -1;
			// The largest stored Version is what gets posted as the v parameter.
			Cursor cursor = getDbHelper().rawQuery("Select max(Version) as v From [" + tableName + "]", null);
			if (cursor.moveToFirst()) {
				ver = cursor.getLong(0);
			}
			cursor.close();

			WebResponse response = WebUtil.makeRequest(getContext(), "http://sync.example/mobile/syncTable.ashx").addPostParam("t", tblName).addPostParam("v", ver).post();
			// A non-zero errorCode or a parse failure returns -1.
			if (response.errorCode == 0) {
				try {
					JSONArray result = new JSONArray(response.getResponseText());

					return updateDb(result);
				} catch (Exception ex) {
					MLog.e("updatedb", ex);
					return -1;
				}
			}
			return -1;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				// 0 from updateDb means success; -1 for a request or parse failure and -2 for a
				// failed write both report false.
				callback.onSyncTableCompleted(tableName, result != 0 ? false : true);
			}
		}

		@SuppressWarnings("ConstantConditions")
		private int updateDb(JSONArray items) {
			int lengthItems = items.length();
			SQLiteDatabase db = getDbHelper();

			while (db.inTransaction()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			db.beginTransaction();
			try {
				for (int i = 0; i < lengthItems; i++) {
					JSONObject myObject = items.getJSONObject(i);
					ContentValues values = new ContentValues();

					values.put(keyField.name, myObject.get(keyField.name).toString());
					for (DbFieldName colName : nonKeyFields) {
						Object val = myObject.get(colName.name);

						if (colName.field.getType().equals(boolean.class) || colName.field.getType().equals(Boolean.class))
							values.put(colName.name, MAttrUtils.getBoolean(val) ? true : false);
						else
							values.put(colName.name, val.toString());

						if (val != null && colName.clearCache) {
							Validation.isValidWebUrl(val.toString());
						}
					}
					db.replace(tableName, null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				MLog.e("Error Updating ... ", ex);
				return -2;
			} finally {
				db.endTransaction();
			}

			return 0;
		}
	}
}
