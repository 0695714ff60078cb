/*
 * Shares one SQLiteDatabase across callers through a process-wide singleton and a reference count;
 * getInstance builds the manager with a DatabaseHandler on its first call.
 */
package lt.velsanix.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
	private static DatabaseManager instance;

	private static DatabaseHandler handler;

	private SQLiteDatabase database;

	private final AtomicInteger referenceCount = new AtomicInteger();

	public static synchronized DatabaseManager getInstance(Context context) {
		if (instance == null) {
			initialize(new DatabaseHandler(context));
		}
		return instance;
	}

	public static synchronized void initialize(DatabaseHandler helper) {
		if (instance == null) {
			instance = new DatabaseManager();
			DatabaseManager.handler = helper;
		}
	}

	public synchronized void release() {
		// Closes only when the last holder releases; for example two opens then two releases go 1,
		// 2, 1, 0, closing on the second release.
		if (referenceCount.decrementAndGet() == 0) {
			database.close();
		}
	}


	public synchronized SQLiteDatabase openDatabase() {
		// Only the first opener fetches the writable database; later openers reuse it until the
		// count returns to zero.
		if (referenceCount.incrementAndGet() == 1) {
			database = handler.getWritableDatabase();
		}
		return database;
	}
}
