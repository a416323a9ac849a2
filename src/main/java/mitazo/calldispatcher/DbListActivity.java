/*
 * Lists the databases stored by DbListStore and lets the user inspect, install, update, refresh or
 * delete them. A row click or the info context item builds a status-dependent dialog in
 * showDbInfo, which also leaves code, updateSize and updateZip in fields for later steps.
 * Refreshes run DbListStore.refresh on a worker thread while a progress dialog blocks the screen,
 * and DbListHandler is messaged when it ends. Downloads and installs are chained through deliver
 * and onStageDone: stage "D" starts a DbInstallTask for the same code, and stage "I" refreshes the
 * list.
 */
package mitazo.calldispatcher;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;

/**
* Activity for managing databases
*/
public class DbListActivity extends ListActivity implements Runnable, ResultCallback {
  /**
   * Each instance has its own helper and cursor, so destroying one screen leaves another's open.
   */
  DbListStore dbHelper;
  /**
   * Cursor over every stored database row; it backs the list adapter and is managed by the
   * activity.
   */
  private Cursor dbCursor;
  private Button refreshButton = null;
  /**
   * Set when a refresh starts; while it is non-null refreshDb starts no further worker thread, and
   * onDestroy dismisses it instead of closing the helper.
   */
  ProgressDialog progressDialog;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dblist);

    // The helper is opened before loadDbList below queries through it.
    dbHelper = new DbListStore(this);
    dbHelper.open();
    App.initDatabases();
    loadDbList();
    // A long press on a row opens the menu built in onCreateContextMenu.
    registerForContextMenu(getListView());

    /* refresh button */
    refreshButton = (Button) findViewById(R.id.btn_refresh);
    refreshButton.setOnClickListener(new DbListButtonListener(this));
  }

  /** Set at destroy, so that a refresh still running closes the helper when it ends. */
  boolean destroyed = false;

  @Override
  protected void onDestroy() {
    super.onDestroy();
    destroyed = true;
    // With a refresh dialog present only the dialog is dismissed and the helper stays open for the
    // worker thread that may still be calling refresh; otherwise the helper is closed here.
    if (progressDialog != null) progressDialog.dismiss();
    else if (dbHelper != null) dbHelper.close();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.dbl_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        refreshDb();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    showDbInfo(id);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Item ids 2 and 3 are the ones matched in onContextItemSelected; the order argument puts info
    // before delete.
    menu.add(0, 2, 0, R.string.dbl_info);
    menu.add(0, 3, 1, R.string.dbl_delete);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {
      case 2:
        showDbInfo(info.id);
        handled = true;
        break;
      // Order matters: deleteDb looks the row up by id to find its code, so the file is removed
      // first, then the table row, then the list is refreshed.
      case 3:
        deleteDb(info.id);
        // remove from database
        dbHelper.deleteById(info.id);
        refreshDb();
        handled = true;
        break;
    }
    // Items other than 2 and 3 fall through to the superclass.
    return handled || super.onContextItemSelected(item);
  }

  /**
   * Filled by the most recent showDbInfo call; onStageDone reads code and updateSize from here
   * when it starts an install after a download.
   */
  String code = "";
  private int updateSize;
  int updateZip;

  /**
   * Show some information about the database
   * @param id of the database
   */
  private void showDbInfo(long id) {
    // Managed so the activity closes this cursor together with its others.
    Cursor c = dbHelper.getEntry(id);
    startManagingCursor(c);
    String name = c.getString(c.getColumnIndexOrThrow("name"));
    String dbStatus = c.getString(c.getColumnIndexOrThrow("status"));
    code = c.getString(c.getColumnIndexOrThrow("code"));
    // Both sizes are stored as text; if either fails to parse both are reset to 0, so upd_size
    // "1200" with upd_zip "x" still leaves updateSize at 0.
    try {
      updateSize = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("upd_size")));
      updateZip = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("upd_zip")));
    } catch (NumberFormatException e) {
      updateSize = 0;
      updateZip = 0;
      Log.e("mfCallDispatcher", "showDbInfo: " + e.getMessage());
    }
    // Formatted once here because both the "U" message and the fallback message show these sizes.
    String zipSize = App.formatSize(updateZip, true);
    String unzipSize = App.formatSize(updateSize, true);
    // The status picks the layout: "I" shows date, quantity and size with the no-updates line; "U"
    // adds the update date and the download and installed sizes; "X" shows the installed data
    // under the db_oldversion heading with the requires-update line; any other status shows only
    // what can be downloaded.
    String message =
    dbStatus.equals("I") ? String.format("%s.\n\n%s: %s\n%s: %s\n%s: %s\n\n%s.",
      App.getAppContext().getResources().getString(R.string.db_installed),
      App.getAppContext().getResources().getString(R.string.date),
      App.formatDate(c.getString(c.getColumnIndexOrThrow("date"))),
      App.getAppContext().getResources().getString(R.string.quantity),
      c.getString(c.getColumnIndexOrThrow("quantity")),
      App.getAppContext().getResources().getString(R.string.size),
      c.getString(c.getColumnIndexOrThrow("size")),
      App.getAppContext().getResources().getString(R.string.db_noupdates)
    ) :

    dbStatus.equals("U") ? String.format("%s.\n\n%s: %s\n%s: %s\n%s: %s\n\n%s:\n\n%s: %s\n%s: %s\n%s: %s",
      App.getAppContext().getResources().getString(R.string.db_installed),
      App.getAppContext().getResources().getString(R.string.date),
      App.formatDate(c.getString(c.getColumnIndexOrThrow("date"))),
      App.getAppContext().getResources().getString(R.string.quantity),
      c.getString(c.getColumnIndexOrThrow("quantity")),
      App.getAppContext().getResources().getString(R.string.size),
      c.getString(c.getColumnIndexOrThrow("size")),
      App.getAppContext().getResources().getString(R.string.db_updates),
      App.getAppContext().getResources().getString(R.string.date),
      App.formatDate(c.getString(c.getColumnIndexOrThrow("upd_date"))),
      App.getAppContext().getResources().getString(R.string.size_download),
      zipSize,
      App.getAppContext().getResources().getString(R.string.size_installed),
      unzipSize
    ) :

    dbStatus.equals("X") ? String.format("%s.\n\n%s: %s\n%s: %s\n%s: %s\n\n%s.",
      App.getAppContext().getResources().getString(R.string.db_oldversion),
      App.getAppContext().getResources().getString(R.string.date),
      App.formatDate(c.getString(c.getColumnIndexOrThrow("date"))),
      App.getAppContext().getResources().getString(R.string.quantity),
      c.getString(c.getColumnIndexOrThrow("quantity")),
      App.getAppContext().getResources().getString(R.string.size),
      c.getString(c.getColumnIndexOrThrow("size")),
      App.getAppContext().getResources().getString(R.string.db_requpdates)
    ) :

      String.format("%s.\n\n%s:\n\n%s: %s\n%s: %s\n%s: %s",
      App.getAppContext().getResources().getString(R.string.db_notinstalled),
      App.getAppContext().getResources().getString(R.string.db_available),
      App.getAppContext().getResources().getString(R.string.date),
      App.formatDate(c.getString(c.getColumnIndexOrThrow("upd_date"))),
      App.getAppContext().getResources().getString(R.string.size_download),
      zipSize,
      App.getAppContext().getResources().getString(R.string.size_installed),
      unzipSize
    );

    AlertDialog diag = new AlertDialog.Builder(this).create();
    diag.setTitle(name);
    diag.setMessage(message);
    diag.setCancelable(true);

    // "I" gets a single OK button; every other status gets Cancel plus a positive button handled
    // by DbListConfirmListener, labelled update for "U" or "X" and install otherwise.
    String label;
    if ("I".equals(dbStatus)) {
      label = App.getAppContext().getResources().getString(R.string.okay);
    } else {
      label = App.getAppContext().getResources().getString(R.string.cancel);
      diag.setButton(DialogInterface.BUTTON_POSITIVE, "U".equals(dbStatus) || "X".equals(dbStatus) ?
        App.getAppContext().getResources().getString(R.string.update) :
        App.getAppContext().getResources().getString(R.string.install),
        new DbListConfirmListener(this)
      );

    }
    diag.setButton(DialogInterface.BUTTON_NEGATIVE, label,
      new DbListCancelListener(this)
    );

    diag.show();
  }

  /**
   * Download the latest version of the database
   */
  final void startDownload(String code, int updateSize) {
    // The activity is passed both as context and as the ResultCallback whose deliver receives the
    // finished stage.
    DbDownloadTask task = new DbDownloadTask(this, code, updateSize, this);
    task.execute();
  }

  /**
   * Load the list of databases from the table
   */
  final void loadDbList() {
    // Each call replaces the cursor and adapter, so rows changed in the table show up after a
    // refresh.
    dbCursor = dbHelper.queryAll();
    startManagingCursor(dbCursor);
    String[] from = new String[] { "code", "name", "status" };
    // DbListAdapter receives the code, name and status columns but only two target views, for code
    // and name.
    int[] to = new int[] { R.id.label_code, R.id.label_name };
    DbListAdapter adapter = new DbListAdapter(this, this, R.layout.dblist_row, dbCursor, from, to);
    setListAdapter(adapter);
  }

  /**
   * Delete a database from the internal storage
   * @param id of the database
   */
  private void deleteDb(long id) {
    // The file name comes from the row's code: code "abc" maps to getDbPath() + "abc.db".
    Cursor c = dbHelper.getEntry(id);
    startManagingCursor(c);
    String code = c.getString(c.getColumnIndexOrThrow("code"));
    File f = new File(App.getDbPath() + code + ".db");
    f.delete();
  }

  /**
   * Refresh the list of databases in a background thread
   */
  public void refreshDb() {
    // A call while progressDialog is still non-null does nothing, so only one refresh thread is
    // started at a time.
    if (progressDialog == null) {
      // Indeterminate and not cancelable, so the user waits until the refresh ends.
      progressDialog = ProgressDialog.show(this,
        "", App.getAppContext().getResources().getString(R.string.dbl_refreshing) + " ... ", true, false
      );
      new Thread(this).start();
    }
  }

  /**
   * Handler receives messages from additional threads
   */
  private Handler handler = new DbListHandler(this);

  /**
   * Runs on the worker thread started by refreshDb; the empty message lets DbListHandler finish
   * the refresh on the thread that created the handler, the one that constructed the activity.
   */
  public void run() {
      dbHelper.refresh();
      handler.sendEmptyMessage(0);
  }

  @Override
  public void deliver(Object result) {
    // Stages arrive as a String; any other result type would throw ClassCastException here.
    onStageDone((String)result);
  }

  public void onStageDone(String stage) {
    // "D" and "I" are checked independently; any other stage is ignored.
    if (stage.equals("D")) {
      Log.i("mfCallDispatcher", "Download finished: " + code);
      // The install uses the code and updateSize fields left by the last showDbInfo, not values
      // carried by the finished task.
      new DbInstallTask(this, code, updateSize, this).execute();
    }

    if (stage.equals("I")) {
      refreshDb();
      Log.i("mfCallDispatcher", "Install finished: " + code);
    }
  }
}
