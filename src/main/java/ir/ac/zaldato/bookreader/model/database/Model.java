/*
 * Maps rows of one SQLite table onto fields of a subclass by reflection, and gives it load,
 * insert, update and delete calls with AsyncTask variants. The constructor scans the @DbField
 * fields of the subclass and its superclasses into one key field and a list of other columns, and
 * takes the table name from the class's simple name. Reads build a SELECT whose column order is
 * set by selectionFields, create a fresh instance through the subclass's (database) constructor,
 * and let each DbFieldName copy its cursor column into its field. Writes go the other way through
 * putValueToContentValues. The async variants run the plain method in the background and pass its
 * result to a listener.
 */
package ir.ac.zaldato.bookreader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import ir.ac.zaldato.bookreader.tools.MAttrUtils;
import ir.misalia.tools.MLog;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads cast new instances of getClass() to T, so a subclass must declare a constructor taking a
 * database, which first and loadAll call reflectively.
 */
public abstract class Model<T> {
	private database dbHelper;
	public String tableName;
	/**
	 * Queries filter and sort by this column, and insert writes the new row id into it; if several
	 * fields set IsKey, the last one scanned is kept and the others are in neither list.
	 */
	public DbFieldName keyField;
	/**
	 * All other annotated columns in scan order; this order fixes the SELECT column order and so
	 * each field's cursor index.
	 */
	public List<DbFieldName> nonKeyFields = new ArrayList<>();

	public Model(database dbHelper) {
		this.dbHelper = dbHelper;
		init();
	}

	public abstract void onCreate();

	public void onUpgrade(int oldV, int newV) {
	}

	public Context getContext() {
		return dbHelper.getContext();
	}

	public SQLiteDatabase getDbHelper() {
		return dbHelper.getDb();
	}

	/**
	 * Binds one annotated field to its column name and, once selectionFields has run, to its index
	 * among the query's result columns.
	 */
	public class DbFieldName {
		public String name;
		public Field field;
		public boolean isKey;
		/**
		 * Cursor column index set by selectionFields: the key is 0 and the non-key columns follow
		 * from 1.
		 */
		public int order;
		public boolean clearCache;

		public DbFieldName() {

		}

		/**
		 * Converts the field's value on object into a ContentValues entry chosen by the field's
		 * declared type; a type not listed here adds no entry, and any exception is logged and
		 * leaves the column out.
		 */
		public void putValueToContentValues(ContentValues cv, Object object) {
			try {
				Class<?> type = field.getType();
				if (type.equals(long.class) || type.equals(Long.class)) {
					cv.put(name, (Long) field.get(object));
				} else if (type.equals(String.class)) {
					String val = (String) field.get(object);
					// The literal text "null" is stored as SQL NULL, and the read side likewise
					// turns "null" back into null.
					if ((val != null) && (val.equals("null"))) {
						val = null;
					}
					cv.put(name, val);
				} else if (type.equals(double.class) || type.equals(Double.class)) {
					cv.put(name, (Double) field.get(object));
				} else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
					Object val = field.get(object);
					cv.put(name, MAttrUtils.getBoolean(val) ? true : false);
				} else if (type.equals(int.class) || type.equals(Integer.class)) {
					cv.put(name, (Integer) field.get(object));
				} else if (type.equals(float.class) || type.equals(Float.class)) {
					cv.put(name, (Float) field.get(object));
				} else if (type.equals(short.class) || type.equals(Short.class)) {
					cv.put(name, (Short) field.get(object));
				} else if (type.equals(byte[].class)) {
					{
						byte[] bytes = (byte[]) field.get(object);
						// A null array is stored as an empty blob, so this path never writes NULL
						// for a byte[] column.
						if (bytes == null) {
							cv.put(name, "".getBytes());
						} else {
							cv.put(name, bytes);
						}
					}
				} else if (type.equals(BigDecimal.class)) {
					BigDecimal val = (BigDecimal) field.get(object);
					// BigDecimal is kept as its text so no digits are lost, e.g. 12.50 is stored
					// as "12.50".
					cv.put(name, val == null ? null : val.toString());
				} else if (type.equals(Timestamp.class) || type.equals(java.sql.Date.class)) {
					java.util.Date val = (java.util.Date) field.get(object);
					// Timestamp and java.sql.Date are both stored as epoch milliseconds, e.g. 1.5
					// seconds after the epoch becomes 1500.
					cv.put(name, val == null ? null : val.getTime());
				} else if (type.equals(Calendar.class)) {
					Calendar val = (Calendar) field.get(object);
					cv.put(name, val == null ? null : val.getTimeInMillis());
				} else if (Enum.class.isAssignableFrom(type)) {
					Enum<?> val = (Enum<?>) field.get(object);
					// Enums are stored by name(), which the read side turns back into a constant
					// with valueOf.
					cv.put(name, val == null ? null : val.name());
				}

			} catch (Exception ex) {
				MLog.e("error set contentValue. " + name + ":" + object, ex);
			}
		}

		/**
		 * Reads the column at index order and assigns it to the field, so selectionFields must
		 * have set order for the same query. An SQL NULL leaves the field at the value the new
		 * instance already holds, and access or argument errors are ignored.
		 */
		public void setFieldValueFromCursor(Cursor cursor, Object object) {
			field.setAccessible(true);
			try {
				Class<?> type = field.getType();

				int index = order;
				if (cursor.isNull(index)) {
					return;
				}
				if (type.equals(long.class) || type.equals(Long.class)) {
					field.set(object, cursor.getLong(index));
				} else if (type.equals(String.class)) {
					String val = cursor.getString(index);
					field.set(object, val == null ? null : val.equals("null") ? null : val);
				} else if (type.equals(double.class) || type.equals(Double.class)) {
					field.set(object, cursor.getDouble(index));
				} else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
					// "1" or "true" in any letter case gives true; any other text, such as "0" or
					// "yes", gives false.
					String val = cursor.getString(index).toLowerCase();
					field.set(object, val.equals("1") || val.equals("true") ? true : false);
				} else if (type.equals(int.class) || type.equals(Integer.class)) {
					field.set(object, cursor.getInt(index));
				} else if (type.equals(float.class) || type.equals(Float.class)) {
					field.set(object, cursor.getFloat(index));
				} else if (type.equals(short.class) || type.equals(Short.class)) {
					field.set(object, cursor.getShort(index));
				} else if (type.equals(BigDecimal.class)) {
					String val = cursor.getString(index);
					field.set(object, val == null ? null : (val.equals("null") ? null : new BigDecimal(val)));
				} else if (type.equals(Timestamp.class)) {
					// Timestamp, java.sql.Date and Calendar are rebuilt from epoch milliseconds,
					// the form putValueToContentValues writes.
					long val = cursor.getLong(index);
					field.set(object, new Timestamp(val));
				} else if (type.equals(java.sql.Date.class)) {
					long val = cursor.getLong(index);
					field.set(object, new java.sql.Date(val));
				} else if (type.equals(Calendar.class)) {
					long val = cursor.getLong(index);
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(val);
					field.set(object, c);
				}

				else if (type.equals(byte[].class)) {
					byte[] bytes = cursor.getBlob(index);
					if (bytes == null) {
						field.set(object, "".getBytes());
					} else {
						field.set(object, cursor.getBlob(index));
					}
				} else if (Enum.class.isAssignableFrom(type)) {
					try {
						// Enum values are restored through the type's static valueOf; a stored
						// name with no matching constant throws there, and the field keeps its
						// prior value.
						Method method = field.getType().getMethod("valueOf", String.class);
						String strVal = cursor.getString(index);
						Object enumValue = method.invoke(field.getType(), strVal);
						field.set(object, enumValue);
					} catch (Exception e) {
					}
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
			}

		}
	}

	/**
	 * Walks from the runtime class up through each superclass, so the subclass's fields come
	 * before inherited ones such as VersionedModel's Version and IsDeleted. A non-empty annotation
	 * Name gives the column name; otherwise the Java field name is used.
	 */
	private void init() {
		// e.g. a subclass named Book maps to the table [Book].
		tableName = this.getClass().getSimpleName();

		Class<?> c = this.getClass();
		while (c != null) {
			Field[] fields = c.getDeclaredFields();
			for (Field field : fields) {
				DbField annotation = field.getAnnotation(DbField.class);
				if (annotation != null) {
					DbFieldName dbFieldName = new DbFieldName();
					dbFieldName.name = annotation.Name();
					if (dbFieldName.name.isEmpty()) {
						dbFieldName.name = field.getName();
					}
					dbFieldName.isKey = annotation.IsKey();
					dbFieldName.field = field;
					dbFieldName.clearCache = annotation.ClearCache();

					if (dbFieldName.isKey) {
						keyField = dbFieldName;
					} else {
						nonKeyFields.add(dbFieldName);
					}
				}
			}
			c = c.getSuperclass();
		}
	}

	/**
	 * Builds the bracketed column list with the key first and, as a side effect, gives each
	 * DbFieldName its cursor index; e.g. key Id with columns Title and Version gives "[Id]
	 * ,[Title] ,[Version]" and orders 0, 1 and 2.
	 */
	private String selectionFields() {
		String ret = "";
		int order = 0;
		ret += "[" + keyField.name + "]";
		keyField.order = order;
		for (DbFieldName f : nonKeyFields) {
			order++;
			ret += " ,[" + f.name + "]";
			f.order = order;
		}
		return ret;
	}

	/**
	 * Returns the first row matching where in the given order, or null when nothing matches or
	 * reading fails. where and order are pasted into the SQL text as they are; an empty where
	 * matches all rows and an empty order sorts by the key. Unlike loadAll, this adds no IsDeleted
	 * filter.
	 */
	public T first(String where, String order) {
		if (where == null || where.isEmpty()) {
			where = " 1 = 1 ";
		}
		if (order == null || order.isEmpty()) {
			order = keyField.name;
		}
		Cursor cr = getDbHelper().rawQuery("Select " + selectionFields() + " From [" + tableName + "] " + "Where " + where + " " + "Order by " + order, null);
		T record = null;
		try {
			if (cr.moveToFirst()) {
				// Each result is a new instance built through the (database) constructor, which
				// runs init again for that instance.
				record = (T) (getClass().getDeclaredConstructor(database.class).newInstance(dbHelper));
				keyField.setFieldValueFromCursor(cr, record);
				for (DbFieldName f : nonKeyFields) {
					f.setFieldValueFromCursor(cr, record);
				}
			}
		} catch (Exception e) {

		}
		cr.close();
		return record;
	}

	/**
	 * Runs first in the background and hands its result, which may be null, to the listener in
	 * onPostExecute, which AsyncTask runs on the main thread.
	 */
	public void firstAsync(final String where, final String order, final LoadItemCallbackListener<T> callbackListener) {
		new AsyncTask<Void, Void, T>() {
			@Override
			protected T doInBackground(Void... voids) {
				return first(where, order);
			}

			@Override
			protected void onPostExecute(T ts) {
				if (callbackListener != null) {
					callbackListener.onLoadItem(ts);
				}
			}
		}.execute();
	}

	public List<T> loadAll() {
		return loadAll(null, null);
	}

	/**
	 * Returns every matching row as a new instance, or an empty list when none match; if reading
	 * fails part way, the rows built before the failure are still returned.
	 */
	public List<T> loadAll(String where, String order) {
		if (where == null || where.isEmpty()) {
			where = " 1 = 1 ";
		}
		if (order == null || order.isEmpty()) {
			order = keyField.name;
		}

		// Versioned tables hide soft-deleted rows and treat a NULL IsDeleted as 0; e.g. where
		// "Version > 3" becomes "(Version > 3) And IFNULL(IsDeleted, 0) <> 1 ".
		if (this instanceof VersionedModel) {
			where = "(" + where + ") And IFNULL(IsDeleted, 0) <> 1 ";
		}

		String sql = "Select " + selectionFields() + " From [" + tableName + "] " + "Where " + where + " " + "Order by " + order;
		MLog.d(sql);
		Cursor cr = getDbHelper().rawQuery(sql, null);
		List<T> result = new ArrayList<>();
		try {
			if (cr.moveToFirst()) {
				do {
					T record = (T) getClass().getDeclaredConstructor(database.class).newInstance(dbHelper);
					keyField.setFieldValueFromCursor(cr, record);
					for (DbFieldName f : nonKeyFields) {
						f.setFieldValueFromCursor(cr, record);
					}

					result.add(record);
				} while (cr.moveToNext());
			}
		} catch (Exception e) {

		}
		cr.close();
		return result;
	}

	/**
	 * Same as loadAll but run in the background; the listener gets the list in onPostExecute.
	 */
	public void loadAllAsync(final String where, final String order, final LoadItemsCallbackListener<T> onLoadCompleted) {
		new AsyncTask<Void, Void, List<T>>() {

			@Override
			protected List<T> doInBackground(Void... voids) {
				return loadAll(where, order);
			}

			@Override
			protected void onPostExecute(List<T> ts) {
				super.onPostExecute(ts);
				if (onLoadCompleted != null) {
					onLoadCompleted.onLoadCompleted(ts);
				}
			}
		}.execute();

	}

	/**
	 * Looks a row up by key through first, so a soft-deleted row of a versioned table can still be
	 * returned.
	 */
	public T load(int id) {
		return first("[" + keyField.name + "] = " + id, null);
	}

	/**
	 * Upserts each object of the JSON array in one transaction, reading every column by name with
	 * getString; replace overwrites an existing row that has the same key. Any failure rolls back
	 * the whole batch and returns false, while an empty array commits nothing and returns true.
	 */
	public Boolean bulkInsert(JSONArray items) {
		String sql = " INSERT INTO " + tableName + " (" + selectionFields() + ") VALUES (";
		SQLiteDatabase db = getDbHelper();
		int lengthItems = items.length();

		// Polls every half second until no other thread holds the database lock, then starts the
		// transaction.
		while (db.isDbLockedByOtherThreads()) {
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
				values.put(keyField.name, myObject.getString(keyField.name));
				for (DbFieldName field : nonKeyFields) values.put(field.name, myObject.getString(field.name));
				db.replace(tableName, null, values);
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception ex) {
			MLog.e("Error Inserting ... ", ex);
		} finally {
			db.endTransaction();
		}
		return false;
	}

	/**
	 * Inserts object's non-key columns and leaves the key for the database to assign, then writes
	 * the returned row id into the key field, narrowed to int when the key is int or Integer. For
	 * example, a new row id of 42 is both returned and stored. A failed insert gives -1, which is
	 * also stored, and an exception returns -1.
	 */
	public long insert(T object) {
		try {
			ContentValues cv = new ContentValues();
			for (DbFieldName f : nonKeyFields) f.putValueToContentValues(cv, object);
			long id = getDbHelper().insert(tableName, null, cv);
			keyField.field.set(object, keyField.field.getType() == int.class || keyField.field.getType() == Integer.class ? (Object) (int) id : id);
			return id;
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Same steps as insert(T), applied to this instance.
	 */
	public long insert() {
		try {
			ContentValues cv = new ContentValues();
			for (DbFieldName f : nonKeyFields) f.putValueToContentValues(cv, this);
			long id = getDbHelper().insert(tableName, null, cv);
			keyField.field.set(this, keyField.field.getType() == int.class || keyField.field.getType() == Integer.class ? (Object) (int) id : id);
			return id;
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Runs the selective update in the background and passes the row count, or -1, to the
	 * listener.
	 */
	public void updateAsync(final T object, final String[] includeFieldNames, final UpdateCallbackListener updateCallbackListener) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {

				return update(object, includeFieldNames);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (updateCallbackListener != null) {
					updateCallbackListener.onUpdateCallback(result);
				}
			}
		}.execute();
	}

	/**
	 * Writes only the non-key columns whose names match an entry of includeFieldNames, ignoring
	 * case, to the row whose key equals object's key, which must hold a Number. Returns the number
	 * of rows changed, or -1 if anything throws.
	 */
	public int update(T object, String[] includeFieldNames) {
		try {
			ContentValues cv = new ContentValues();
			for (DbFieldName f : nonKeyFields) {
				for (String inc : includeFieldNames) {
					if (inc.equalsIgnoreCase(f.name)) {
						f.putValueToContentValues(cv, object);
						break;
					}
				}
			}
			return getDbHelper().update(tableName, cv, keyField.name + " = " + ((Number) keyField.field.get(object)).longValue(), null);
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Updates every non-key column by passing all their names to the selective update.
	 */
	public int update(T object) {
		String[] fields = new String[nonKeyFields.size()];

		for (int i = 0; i < fields.length; i++) {
			fields[i] = nonKeyFields.get(i).name;
		}

		return update(object, fields);
	}

    /*
    INTERFACES
     */

	public interface DeleteCallbackListener {
		/**
		 * id receives the tag given to deleteAsync, which may be null.
		 */
		void onDeleteCallback(String id, int result);
	}

	public interface UpdateCallbackListener {
		void onUpdateCallback(int result);
	}

	public interface LoadItemCallbackListener<T> {
		void onLoadItem(T result);
	}

	public interface LoadItemsCallbackListener<T> {
		void onLoadCompleted(List<T> result);
	}

	/*
	DELETING of the model
	 */

	public int delete(long id) {
		// Deletes the row whose key equals id and returns how many rows were removed.
		return delete(keyField.name + " = " + id, null);
	}

	/**
	 * A null whereClause makes SQLiteDatabase.delete remove every row of the table.
	 */
	public int delete(String whereClause, String[] whereArgs) {
		return getDbHelper().delete(tableName, whereClause, whereArgs);
	}

	public void deleteAsync(final String whereClause, final String[] whereArgs, final DeleteCallbackListener callback) {
		deleteAsync(null, whereClause, whereArgs, callback);
	}

	/**
	 * Runs delete in the background and reports the tag with the count, so that one listener can
	 * tell calls apart.
	 */
	public void deleteAsync(final String tag, final String whereClause, final String[] whereArgs, final DeleteCallbackListener callback) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return delete(whereClause, whereArgs);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (callback != null) {
					callback.onDeleteCallback(tag, result);
				}
			}
		}.execute();
	}
}
