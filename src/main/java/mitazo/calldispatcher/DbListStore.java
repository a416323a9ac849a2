package mitazo.calldispatcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class DbListStore {
    
    private Context context;
    
    private DbOpenHelper helper;
    
    private SQLiteDatabase database;
    
    public DbListStore(Context context) {
        this.context = context;
    }
    
    /**
     * A null argument leaves that column out, so an update keeps the stored value, while status is
     * always written. Passing "" instead stores an empty string, which is how local entries clear
     * their upd_ columns.
     */
    private ContentValues buildValues(String code, String name, String date, String size, String quantity, String updDate, String updSize, String updQuantity, String updZip, String status) {
        ContentValues values = new ContentValues();
        
        if (code != null) {
            values.put("code", code);
        }
        
        if (name != null) {
            values.put("name", name);
        }
        
        if (date != null) {
            values.put("date", date);
        }
        
        if (size != null) {
            values.put("size", size);
        }

        if (quantity != null) {
            values.put("quantity", quantity);
        }
        
        if (updDate != null) {
            values.put("upd_date", updDate);
        }
        
        if (updSize != null) {
            values.put("upd_size", updSize);
        }

        if (updQuantity != null) {
            values.put("upd_quantity", updQuantity);
        }

        if (updZip != null) {
            values.put("upd_zip", updZip);
        }
        
        values.put("status", status);
        
        return values;
    }
    
    /**
     * Each JSON object supplies c (code), d (date), s (size), q (quantity) and z (zip name). A
     * missing key, or the empty string returned by a failed fetch, throws and returns false, and
     * entries saved before the failure are kept. The empty status sends every entry to the merge
     * branch of saveEntry.
     */
    private boolean loadRemoteList() {
        String json = fetchRemoteListJson();
        
        try {
            JSONArray ja = new JSONArray(json);
            
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                
                saveEntry(
                        jo.getString("c"),
                        jo.getString("d"),
                        jo.getString("s"),
                        jo.getString("q"),
                        jo.getString("z"),
                        "");
                
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    private boolean scanLocalDbs() {
        String[] files = listLocalDbFiles();
        
        if (files != null) {
            for (String file : files) {
                if(file != null) {
                    // The saveEntry call below shows the field order: fields[0] is size, fields[1]
                    // date, fields[2] quantity and fields[3] format version.
                    String info = App.getDbInfo(file);
                    
                    String[] fields = App.splitDbInfo(info);
                    
                    String status = "I";
                    
                    int ver = 0;
                    
                    try {
                        // An unparseable version stays 0 and is therefore treated as outdated.
                        ver = Integer.parseInt(fields[3]);
                    } catch (NumberFormatException e) {}
                    
                    // databases below format version 140 are marked as outdated
                    if (ver < 140) {
                        status = "X";
                    }
                    
                    // Local entries are always inserted, so the table must already be empty, as
                    // refresh ensures.
                    saveEntry(file, fields[1], fields[0], fields[2], null, status);
                }
                
            }
        }
        
        return true;
    }
    
    /**
     * Lines are joined without separators. On a non-200 status or an I/O error the result is empty
     * or partial, and an empty result makes JSON parsing fail in loadRemoteList.
     */
    private String fetchRemoteListJson() {
        StringBuilder sb = new StringBuilder();
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(App.getServerUrl() + "dblist.json");
        
        try {
            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(content));
                String line;
                
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
            } else {
                Log.e("mfCallDispatcher", "Failed to download DBlist file");
            }
        } catch (IOException e) {
            Log.e("mfCallDispatcher", "Failed to download DBlist file", e);
        }
        // Releases the client's connections on both the success and the failure path.
        httpClient.getConnectionManager().shutdown();
        
        return sb.toString();
    }
    
    /**
     * Returns database names without the .db extension (for example, de.db becomes de), or null
     * when storage is not mounted or the directory is missing. Read-only media is accepted because
     * the method only lists files.
     */
    private String[] listLocalDbFiles() {
        String state = Environment.getExternalStorageState();
        String[] dbs = null;
        
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File dbDir = new File(App.getDbPath());
            
            if (dbDir.isDirectory()) {
                dbs = dbDir.list(new DbFileFilter(this));
            }
            
            if (dbs != null) {
                for (int i = 0; i < dbs.length; i++) {
                    if(dbs[i] != null) {
                        dbs[i] = dbs[i].replace(".db", "");
                    }
                }
            }
        }
        
        return dbs;
    }
    
    /**
     * Must run before any other call, because every query goes through the database set here. On
     * first use, getWritableDatabase creates the table through DbOpenHelper.onCreate.
     */
    public DbListStore open() {
        helper = new DbOpenHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }
    
    /**
     * Returns true when at least one row was removed.
     */
    public boolean deleteById(long rowIndex) {
        return database.delete("list", "_id=" + rowIndex, null) > 0;
    }
    
    public boolean saveEntry(String code, String date, String size, String quantity, String zip, String status) {
    	String name = App.lookupName(code);
        ContentValues values;
        
        boolean update = false;
        
        if ("I".equals(status) || "X".equals(status)) {
            values = buildValues(code, name, date, size, quantity, "", "", "", "", status);

        } else {
            Cursor c = database.query("list", 
                    new String[] { "date", "status"}, 
                    "code=?", 
                    new String[] { code }, null, null, null, "1");
            
            int oldDate = 0, newDate = 0;
            String oldStatus = "";
            
            // Only the first matching row is read, because the query is limited to 1.
            if (c.getCount() > 0) {
                update = true;
                
                c.moveToFirst();
                // date is a text column that getInt converts; a remote date that fails to parse
                // stays 0 and so never marks an update.
                oldDate = c.getInt(0);
                oldStatus = c.getString(1);
                
                try {
                    newDate = Integer.parseInt(date);
                } catch (NumberFormatException e) {}
            }
            
            c.close();
            
            values = buildValues(code, name, null, null, null, 
                    date, size, quantity, zip,
                    newDate > oldDate ? "U" : oldStatus);
        }
        
        // The update applies to every row with this code; the insert counts as success when it
        // returns a row id above 0.
        return update
                ? (database.update("list", values,
                        "code=?", new String[] { code }) > 0)
                : (database.insert("list", null, values) > 0);
    }
    
    public Cursor getEntry(long rowIndex) {
        // Runs a distinct query by row id over every column and moves the cursor to its first row;
        // the caller must close it. With no match, the cursor is empty.
        Cursor c = database.query(true, "list", new String[] { "_id",
                "code",
                "name", "date", "size", "quantity",
                "upd_date", "upd_size", "upd_zip",
                "upd_quantity", "status" }, "_id="
                + rowIndex, null, null, null, null, null);
        
        if (c != null) {
            c.moveToFirst();
        }
        
        return c;
    }
    
    public void close() {
        helper.close();
    }
    
    public boolean refresh() {
        // Clearing first is required because local entries are inserted unconditionally. Scanning
        // local files before the server list lets remote entries find and update those rows
        // instead of adding duplicates.
        database.delete("list", null, null);
        
        scanLocalDbs();
        loadRemoteList();
        
        return true;
    }
    
    /**
     * Rows are sorted by code, and _id is included because CursorAdapter requires that column.
     */
    public Cursor queryAll() {
        return database.query("list", new String[] { "_id",
                    "code",
                    "name", "status"}, null, null, null, null,
                    "code");
    }
}
