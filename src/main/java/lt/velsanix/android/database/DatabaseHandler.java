/*
 * Stores order summaries in a local SQLite database, reads, replaces and deletes them by order id,
 * and can empty both the summaries and messages tables. onCreate defines the schema for both
 * tables, and onUpgrade rebuilds them empty whenever the version rises. The data methods borrow
 * the shared connection from DatabaseManager and pair each openDatabase with a release, so the
 * reference count ends where it started. insertOrderSummary can instead use a database the caller
 * already holds, and then leaves opening and closing it to the caller.
 */
package lt.velsanix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import lt.velsanix.android.model.OrderSummary;

public class DatabaseHandler extends SQLiteOpenHelper {
	/* -- Tag -- */
	private static final String TAG = DatabaseHandler.class.getSimpleName();

	/* -- Database Name & Version -- */
	private static final String DATABASE_NAME = "velsanix_db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * both tables and every stored row.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * Constructor for DatabaseHandler
	 * @see android.database.sqlite.SQLiteOpenHelper#SQLiteOpenHelper(Context, String, android.database.sqlite.SQLiteDatabase.CursorFactory, int)
	 */
	public DatabaseHandler(Context app_context) {
		super(app_context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/** -- INTERNAL HELPER METHODS -- */
	/**
	 * Logging helper; currently does nothing
	 * @param message to log
	 */
	private void log(String message) {
	}

	/**
	 * Removes every row of order_summaries but keeps the table; a delete error is swallowed so the
	 * connection is still released afterwards.
	 */
	private void deleteOrderSummaries(Context context) {
		if (context == null) {
			return;
		}

		SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();

		try {
			db.delete("order_summaries", null, null); //whereClause and whereArgs are set to "null", and it will match all rows.
		} catch (SQLiteException e) {
			log("Unable to delete TABLE_ORDER_SUMMARIES table");
		}

		DatabaseManager.getInstance(context).release();
	}

	private void deleteMessages(Context context) {
		if (context == null) {
			return;
		}

		SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();

		try {
			db.delete("messages", null, null); //whereClause and whereArgs are set to "null", and it will match all rows.
		} catch (SQLiteException e) {
			log("Unable to delete TABLE_MESSAGES table");
		}

		DatabaseManager.getInstance(context).release();
	}

	/**
	 * @param context
	 * @param summary
	 * @return
	 * 1 = success
	 * -1 = failure
	 */
	public int insertOrderSummary(Context context, String orderId, String summary, String messageId, String price,
			String km, String currency, String routeInCarrying,
			String duration, SQLiteDatabase db) {
		// Order id, summary and message id are required; a null or empty value in any of them
		// returns -1 before any database is opened.
		if (context == null || summary == null || orderId == null || messageId == null
				|| summary.length() == 0 || orderId.length() == 0 || messageId.length() == 0) {
			return -1;
		}

		// Records whether this call acquired the connection, so it releases only what it opened
		// and leaves a caller-supplied database untouched.
		boolean openDBLocal = false;

		if (db == null) {
			db = DatabaseManager.getInstance(context).openDatabase();
			openDBLocal = true;
		}

		ContentValues values = new ContentValues();

		values.put("order_id", orderId);
		values.put("summary", summary);
		values.put("message_id", messageId);

		// Optional columns are put only when non-empty, so a missing price, km, currency, route or
		// duration is stored as NULL rather than an empty string.
		if(price != null && price.length() > 0) {
			values.put("price", price);
		}
		if(km != null && km.length() > 0) {
			values.put("km", km);
		}
		if(currency != null && currency.length() > 0) {
			values.put("currency", currency);
		}
		if(routeInCarrying != null && routeInCarrying.length() > 0) {
			values.put("route_in_carrying", routeInCarrying);
		}
		if(duration != null && duration.length() > 0) {
			values.put("duration", duration);
		}

		int result = -1; //fail
		try {
			//CONFLICT_REPLACE replaces old entry
			db.insertWithOnConflict("order_summaries", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			// Reached only if the insert threw nothing; because order_id is the primary key,
			// CONFLICT_REPLACE swaps out an existing row, so inserting order "A" twice leaves one
			// row holding the second call's values.
			result = 1; //success
			log("Order summary inserted");
		} catch (Exception e) {
			log("Unable to add or update order summary");
		}

		// Closing database connection
		if (openDBLocal) {
			DatabaseManager.getInstance(context).release();
		}

		return result;
	}

	public void deleteOrderSummary(Context context, String orderId) {
		log("deleteOrderSummary() orderId=" + orderId);
		if (context == null || orderId == null || orderId.length() == 0) {
			return;
		}

		SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();

		try {
			// Only the row whose order_id matches is removed; an unknown id deletes nothing and is
			// not reported to the caller.
			db.delete("order_summaries", "order_id == ?",
					new String[] { orderId });
			log("Success delete order summary by orderId=" + orderId);
		} catch (SQLiteException e) {
			log("Unable to delete order summary by orderId=" + orderId);
		}

		DatabaseManager.getInstance(context).release();
	}

	public OrderSummary getOrderSummary(Context context, String orderId) {
		log("getOrderSummary() orderId=" + orderId);
		if (context == null || orderId == null) {
			log("getOrderSummary() orderId=" + orderId + "; orderSummary=null");
			return null;
		}

		SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();

		Cursor cursor = null;

		try {
			// Any query exception is swallowed, leaving cursor null, so the method then returns
			// null just as it does when no row matches.
			cursor = db.rawQuery("SELECT  * FROM order_summaries WHERE order_id == ?",
					new String[] { orderId });
		} catch (Exception e) {}

		OrderSummary orderSummary = null;

		if (cursor != null) {
			// Columns are read by position, following the CREATE TABLE order (0 order_id, 1
			// summary, 2 message_id through 7 duration); reordering the schema would shift every
			// index here. The primary key allows at most one row, so only the first is read.
			if (cursor.moveToFirst()) {
				orderSummary = new OrderSummary();

				orderSummary.setOrderId(orderId);
				orderSummary.setSummary(cursor.getString(1)); //TODO check if no values are set
				orderSummary.setMessageId(cursor.getString(2)); //TODO check if no values are set
				orderSummary.setPrice(cursor.getString(3));
				orderSummary.setKm(cursor.getString(4));
				orderSummary.setCurrency(cursor.getString(5));
				orderSummary.setRouteInCarrying(cursor.getString(6));
				orderSummary.setDuration(cursor.getString(7));
			}
			// The cursor is closed whether or not a row was found, before the connection is
			// released.
			cursor.close();
		}

		DatabaseManager.getInstance(context).release();

		log("getOrderSummary() orderId=" + orderId + "; orderSummary=" + (orderSummary != null ? orderSummary.toString() : "null"));

		return orderSummary;
	}

	public void wipeDatabase(Context context) {
		log("wipeDatabase()");
		if (context == null) {
			return;
		}
		// Each helper opens and releases the connection on its own, so the two tables are cleared
		// in separate steps.
		deleteOrderSummaries(context);
		deleteMessages(context);
	}
	/** -- LIFECYCLE METHODS -- */
	@Override
	public void onCreate(SQLiteDatabase db) {
		log("onCreate()");

		/** TABLE_ORDER_SUMMARIES **/
		try {
			String CREATE_ORDER_SUMMARIES_TABLE = "CREATE TABLE order_summaries("
	                + "order_id TEXT,"
					+ "summary TEXT,"
					+ "message_id TEXT,"
					+ "price TEXT,"
					+ "km TEXT,"
					+ "currency TEXT,"
					+ "route_in_carrying TEXT,"
					+ "duration TEXT, PRIMARY KEY ("
					+ "order_id))";
	        // Each table is created in its own try block, so a failure on one is ignored and the
	        // other is still attempted.
	        db.execSQL(CREATE_ORDER_SUMMARIES_TABLE);
		} catch (SQLException e) {
			//do nothing
		}

		/** TABLE_MESSAGES **/
		try {
			String CREATE_MESSAGES_TABLE = "CREATE TABLE messages("
	                + "id INTEGER,"
					+ "title TEXT,"
					+ "short_text TEXT,"
					+ "body TEXT,"
					+ "is_read INTEGER,"
					+ "is_sent_to_server INTEGER, PRIMARY KEY ("
					+ "id))";
			db.execSQL(CREATE_MESSAGES_TABLE);
		} catch (SQLException e) {
			//do nothing
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log("onUpgrade() oldVersion=" + oldVersion + "; newVersion=" + newVersion);

		// Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS order_summaries");
		// Both tables are dropped before onCreate runs, so an upgrade discards all stored
		// summaries and messages instead of migrating them.
		db.execSQL("DROP TABLE IF EXISTS messages");

		// Create tables again
		onCreate(db);
	}
}
