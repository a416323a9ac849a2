/*
 * Provides the phone's side of tests. One ContentProvider class answers both contacts and call-log
 * queries, using rows kept in static arrays, and helpers place SQLite databases where the app
 * looks for them. setUp must run before any query, because it mounts storage, initialises the
 * app's databases, swaps in the row arrays and registers the provider under both authorities. The
 * server helpers run a Python script as a child process that is shared across tests, and waitFor
 * pumps the main looper while background work completes.
 */
package mitazo.calldispatcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The phone's part in tests: mounted storage, installed databases, contacts and the call log. */
public class Phone extends ContentProvider {
  /** Contacts: id, name, numbers. */
  static Object[][] contacts = {};
  /** Call log rows: id, cached name, number, type. */
  static Object[][] calls = {};

  static void setUp(Object[][] contactRows, Object[][] callRows) {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    App.initDatabases();
    contacts = contactRows;
    calls = callRows;
    // The same class is registered twice, and query tells the two apart by authority and path.
    Robolectric.setupContentProvider(Phone.class, "com.android.contacts");
    Robolectric.setupContentProvider(Phone.class, "call_log");
  }

  /** Places a database as an install would; rows are number|name|line2|...|line6. */
  static void installDb(String code, String date, int version, String... rows) {
    // The old file is deleted first so that openOrCreateDatabase starts empty; otherwise the
    // create table statements would fail on existing tables.
    new File(App.getDbPath() + code + ".db").delete();
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(App.getDbPath() + code + ".db", null);
    db.execSQL("create table info (date text, quantity integer, version integer)");
    db.execSQL("create table numbers (number text, name text, line2 text, line3 text, line4 text, line5 text, line6 text)");
    db.execSQL("insert into info values (?, ?, ?)", new Object[] { date, rows.length, version });
    for (String row : rows) {
      // Appending six bars guarantees at least seven fields, split with limit -1 keeps trailing
      // empty ones, and copyOf trims to seven. For example, "123|Anna" becomes eight fields,
      // "123", "Anna" and six empty strings, and the first seven are inserted, so missing lines
      // are stored as empty text rather than null.
      db.execSQL("insert into numbers values (?, ?, ?, ?, ?, ?, ?)", Arrays.copyOf((row + "||||||").split("\\|", -1), 7));
    }
    db.close();
  }

  /**
   * Static, so one process outlives a single test, and startServer reuses it while it is alive.
   */
  private static Process server;

  /** Starts the database server's stand-in, at the port of the app's server_url. */
  static void startServer() throws Exception {
    if (server != null && server.isAlive()) return;
    File log = new File("target/dbserver.log");
    // Output and errors go to one log file, which is polled for "serving" to detect readiness.
    server = new ProcessBuilder("python3", "stubs/dbserver.py").redirectErrorStream(true).redirectOutput(log).start();
    // This makes up to 200 polls 50 ms apart, about ten seconds, and stops early if the process
    // exits.
    for (int i = 0; i < 200 && server.isAlive(); i++) {
      if (new String(Files.readAllBytes(log.toPath())).contains("serving")) return;
      Thread.sleep(50);
    }
    throw new AssertionError("the server stand-in did not start (is port 8765 taken?), see " + log);
  }

  static void stopServer() throws Exception {
    if (server != null) {
      server.destroy();
      // waitFor blocks until the process has ended, so a following startServer does not race the
      // old one for the port.
      server.waitFor();
    }
  }

  /** Runs the main looper until the condition holds, for ten seconds at most. */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    // Each failed check sleeps and then idles the main looper, so results posted from background
    // threads get delivered before the next check.
    for (int i = 0; i < 200 && !condition.call(); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    if (!condition.call()) throw new AssertionError("timed out");
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    String path = uri.getPath();
    MatrixCursor c;
    // Every call-log query returns all rows, ignoring projection, selection and sort order.
    if ("call_log".equals(uri.getAuthority())) {
      c = new MatrixCursor(new String[] { "_id", "name", "number", "type" });
      for (Object[] call : calls) c.addRow(call);
    } else if (path.startsWith("/contacts/")) {
      c = new MatrixCursor(new String[] { "_id", "display_name" });
      for (Object[] contact : contacts) {
        if (String.valueOf(contact[0]).equals(uri.getLastPathSegment())) c.addRow(new Object[] { contact[0], contact[1] });
      }
    } else if (path.startsWith("/data/phones")) {
      c = new MatrixCursor(new String[] { "data1" });
      for (Object[] contact : contacts) {
        if (String.valueOf(contact[0]).equals(args[0])) {
          for (String number : (String[]) contact[2]) c.addRow(new Object[] { number });
        }
      }
    } else {
      // Any other URI is treated as a number lookup; a contact with two matching numbers yields
      // its id twice.
      c = new MatrixCursor(new String[] { "_id" });
      for (Object[] contact : contacts) {
        for (String number : (String[]) contact[2]) {
          if (PhoneNumberUtils.compare(number, uri.getLastPathSegment())) c.addRow(new Object[] { contact[0] });
        }
      }
    }
    return c;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
