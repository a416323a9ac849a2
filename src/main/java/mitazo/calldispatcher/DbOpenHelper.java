/*
 * Creates and versions the SQLite database named cd, which holds the single list table used by
 * DbListStore. Each row holds a database code, the local copy's date, size and quantity, the
 * server's offer in the upd_ columns, and a status code.
 */
package mitazo.calldispatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbOpenHelper extends SQLiteOpenHelper {
    
    private static final String DB_NAME = "cd";
    
    /**
     * Raising this value runs onUpgrade, which drops and recreates the table and wipes all rows.
     */
    private static final int DB_VERSION = 1;
    
    public DbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // code, name and status are NOT NULL, so inserts without them fail. The other columns may
        // stay null, as remote-only rows leave date, size and quantity unset.
        db.execSQL(
                "create table list ("
                + "_id integer primary key autoincrement, "
                + "code text not null, "
                + "name text not null, "
                + "date text, "
                + "size text, "
                + "quantity text, "
                + "upd_date text, "
                + "upd_size text, "
                + "upd_zip text, "
                + "upd_quantity text, "
                + "status text not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("mfCallDispatcher", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS list");
        
        onCreate(db);
    }
}
