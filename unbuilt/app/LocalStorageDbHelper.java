/*
 * Keeps one lazily opened SQLite handle in the database field and guards it with the helper's
 * monitor, so openDatabase, obtainDatabase and closeDatabase never race on it. If opening fails,
 * the database named RKStorage is deleted and opening is tried once more before the error is
 * rethrown. The context and maxSize fields are not set by the constructor and must be assigned
 * before a retry, an upgrade or the size cap relies on them.
 */
package app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public final class LocalStorageDbHelper extends SQLiteOpenHelper {

    public static LocalStorageDbHelper instance;
    public Context context;
    public SQLiteDatabase database;
    public long maxSize;

    /**
     * Drops the cached handle so the next openDatabase call opens a fresh one; does nothing when
     * no open handle is held.
     */
    public synchronized void closeDatabase() {

        if (database != null && database.isOpen()) {

            database.close();
            database = null;
        }

    }

    public void openDatabase() {

        synchronized (this) {
            if (database != null && database.isOpen())
                return;
            SQLiteException savedEx = null;
            // At most two attempts: the first opens the file as it is, and the second first closes
            // and deletes it, so an unreadable file gets exactly one rebuild.
            for (int i = 0; i < 2; i++) {

                try {
                    if (i > 0) {
                        synchronized(this) {
                            closeDatabase();
                            context.deleteDatabase("RKStorage");
                        }
                    }
                    database = getWritableDatabase();
                    // no exception - success!
                    break;
                } catch (SQLiteException sqlex) {
                    savedEx = sqlex;
                    try {
                        Thread.sleep(30);
                    }
                    catch (InterruptedException iex) {
                        // Restores the interrupt flag so callers can still see the interruption
                        // after the short pause.
                        Thread.currentThread().interrupt();
                    }
                }
            }

            // Both attempts failed, so the last SQLiteException caught is rethrown.
            if (database == null)
                throw savedEx;

            database.setMaximumSize(maxSize);
        }

    }

    public synchronized SQLiteDatabase obtainDatabase() {
        openDatabase();
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change discards all stored pairs and recreates the empty table.
        if (oldVersion != newVersion) {
            synchronized (this) {
                closeDatabase();
                context.deleteDatabase("RKStorage");
            }
            onCreate(db);
        }
    }

    public LocalStorageDbHelper(Context context, String name, SQLiteDatabase.CursorFactory classObj, int i) {
        super(context, name, classObj, i);
    }
}
