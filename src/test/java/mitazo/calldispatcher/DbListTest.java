/*
 * Robolectric tests of the database list screen against a local server started by the Phone
 * helper. Refreshes, installs, deletes and a failing download all run in the background. Each step
 * therefore waits until the progress dialog is cleared, a row reaches a status or a toast appears.
 * Rows are read from the adapter's cursors by their code and status columns. Row clicks open an
 * info dialog, and context items are fed in directly with a faked menu info. After the install
 * test, App.findNumber is checked against the downloaded file.
 */
package mitazo.calldispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DbListTest {
  private DbListActivity list;

  @Before
  public void setUp() throws Exception {
    // No contacts and no call log; the server is already running when the activity is set up.
    Phone.setUp(new Object[0][], new Object[0][]);
    Phone.startServer();
    list = Robolectric.setupActivity(DbListActivity.class);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    Phone.stopServer();
  }

  private void refreshed() throws Exception {
    // Polls until the activity's progressDialog is back to null.
    Phone.waitFor(() -> list.progressDialog == null);
  }

  /** Each row's code and status. */
  private Map<String, String> rows() {
    Map<String, String> rows = new HashMap<String, String>();
    for (int i = 0; i < list.getListAdapter().getCount(); i++) {
      // Each adapter item is a cursor positioned at row i.
      Cursor c = (Cursor) list.getListAdapter().getItem(i);
      rows.put(c.getString(c.getColumnIndex("code")), c.getString(c.getColumnIndex("status")));
    }
    return rows;
  }

  private int position(String code) {
    for (int i = 0; i < list.getListAdapter().getCount(); i++) {
      Cursor c = (Cursor) list.getListAdapter().getItem(i);
      if (code.equals(c.getString(c.getColumnIndex("code")))) return i;
    }
    // Fails the test when no row carries the code, instead of returning -1.
    throw new AssertionError("no row " + code);
  }

  private AlertDialog info(String code) {
    int position = position(code);
    // A null view is enough; the info dialog this opens is read back as the latest dialog.
    list.getListView().performItemClick(null, position, list.getListAdapter().getItemId(position));
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  private void contextMenu(int item, String code) {
    final int position = position(code);
    final long id = list.getListAdapter().getItemId(position);
    // onContextItemSelected takes the row from the item's menu info, which a bare RoboMenuItem
    // lacks, so the row's position and id are supplied here.
    list.onContextItemSelected(new RoboMenuItem(item) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        return new AdapterView.AdapterContextMenuInfo(null, position, id);
      }
    });
  }

  @Test
  public void refreshListsTheServersDatabases() throws Exception {
    list.findViewById(R.id.btn_refresh).performClick();
    // The progress dialog must be up at once, before the background refresh ends.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    refreshed();
    ListAdapter adapter = list.getListAdapter();
    assertEquals(3, adapter.getCount());
    View row = adapter.getView(position("de"), null, list.getListView());
    assertEquals("de", ((TextView) row.findViewById(R.id.label_code)).getText().toString());
    assertEquals("Germany", ((TextView) row.findViewById(R.id.label_name)).getText().toString());
    assertEquals("Not installed", ((TextView) row.findViewById(R.id.label_status2)).getText().toString());

    // A locally installed database the server does not list still gets a row, so the count rises
    // from three to four.
    Phone.installDb("it", "20250101", 140);
    shadowOf(list).clickMenuItem(R.id.refresh);
    refreshed();
    assertEquals(4, list.getListAdapter().getCount());
  }

  @Test
  public void refreshMarksInstalledUpdatableOldAndMissingDatabases() throws Exception {
    // de, at and it are installed with the dates and format versions given, and ch exists only on
    // the server. Their expected statuses are U, I, X and empty.
    Phone.installDb("de", "20260101", 140);
    Phone.installDb("at", "20261110", 140);
    Phone.installDb("it", "20250101", 139);
    list.refreshDb();
    refreshed();
    Map<String, String> expected = new HashMap<String, String>();
    expected.put("de", "U");
    expected.put("at", "I");
    expected.put("it", "X");
    expected.put("ch", "");
    assertEquals(expected, rows());
  }

  @Test
  public void installDownloadsAndInstallsThenTheNumberIsFound() throws Exception {
    list.refreshDb();
    refreshed();
    AlertDialog dialog = info("de");
    assertTrue(message(dialog).startsWith("Not installed.\n\nAvailable:"));
    // The positive button starts the download; the looper is idled so the progress dialog is
    // checked after it opens.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    // Polls until the refreshed de row reports I. The downloaded file must then answer findNumber
    // for a +49 number it holds.
    Phone.waitFor(() -> "I".equals(rows().get("de")));
    assertTrue(App.findNumber("+49 89 12345678"));
    assertEquals("Dr. Anna Berger", App.lookupName);

    // Context item 2 opens the info dialog of an installed database, with its date, entry count
    // and size.
    contextMenu(2, "de");
    assertTrue(message((AlertDialog) ShadowDialog.getLatestDialog()).startsWith(
        "Installed.\n\nDate: " + App.formatDate("20261201") + "\nEntries: 3\nSize: "));
  }

  @Test
  public void aScreenDestroyedDuringItsRefreshLeavesTheRefreshAndAnotherScreenWorking() throws Exception {
    // A second screen is destroyed mid-refresh. Its refresh must still finish and clear its
    // dialog, and the kept screen must refresh normally afterwards.
    ActivityController<DbListActivity> other = Robolectric.buildActivity(DbListActivity.class).setup();
    other.get().refreshDb();
    other.pause().stop().destroy();
    Phone.waitFor(() -> other.get().progressDialog == null);
    list.refreshDb();
    refreshed();
    assertEquals(3, list.getListAdapter().getCount());
  }

  @Test
  public void deleteRemovesTheFileAndTheRow() throws Exception {
    Phone.installDb("it", "20250101", 140);
    list.refreshDb();
    refreshed();
    // Context item 3 deletes the database; the list refreshes afterwards, hence the wait before
    // checking file and row.
    contextMenu(3, "it");
    refreshed();
    assertFalse(new File(App.getDbPath() + "it.db").exists());
    assertFalse(rows().containsKey("it"));
  }

  @Test
  public void downloadWhileTheServerIsDownFailsAndInstallsNothing() throws Exception {
    list.refreshDb();
    refreshed();
    // The server is stopped after the list is loaded, so only the download meets it down. The
    // failure must come as a toast, with no ch.db left behind.
    Phone.stopServer();
    info("ch").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Phone.waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(new File(App.getDbPath() + "ch.db").exists());
  }
}
