/*
 * Robolectric tests of FindActivity's lookups. Typed numbers, a picked contact's numbers and a
 * call log entry all end in an AlertDialog whose message is compared. The fixtures give a de
 * location with area 30, two contacts, one incoming call log entry and a de database. The first
 * row of that database holds the four lines in BAKERY.
 */
package mitazo.calldispatcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LookupTest {
  /**
   * The first installed row's fields after the number, joined by newlines.
   */
  private static final String BAKERY = "Bäckerei Sonnenschein\nHauptstraße 12\n10115 Berlin\nBakery";
  private FindActivity find;

  @Before
  public void setUp() {
    Phone.setUp(new Object[][] {
        { 1, "Anna", new String[] { "030-123456" } },
        { 2, "Ben", new String[] { "+49 40 987654", "+43 1 5551234" } } },
      new Object[][] { { 1, "", "+4930123456", CallLog.Calls.INCOMING_TYPE } });
    Phone.installDb("de", "20261201", 140, "4930123456|Bäckerei Sonnenschein|Hauptstraße 12|10115 Berlin|Bakery",
        "4940987654|Hafen Taxi");
    PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
        .putBoolean("userLocation", true).putString("userCountry", "de").putString("userArea", "30").commit();
    App.applySettings();
    find = Robolectric.setupActivity(FindActivity.class);
  }

  private String lookUp(String number) {
    // numberField is set directly, and the result is the latest dialog's message.
    find.numberField.setText(number);
    find.findViewById(R.id.btn_ok).performClick();
    return result();
  }

  private static String result() {
    return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
  }

  /** Clicks the button and answers the activity it starts with the result. */
  private Intent click(int button) {
    find.findViewById(button).performClick();
    // Returns the intent started for a result, so the test can answer it through receiveResult.
    return shadowOf(find).getNextStartedActivityForResult().intent;
  }

  private void pickContact(int id) {
    Intent pick = click(R.id.btn_contacts);
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // The ContactsContract pick URI is expected here, not the People one.
    assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
    shadowOf(find).receiveResult(pick, Activity.RESULT_OK,
        new Intent().setData(Uri.withAppendedPath(pick.getData(), String.valueOf(id))));
  }

  @Test
  public void typedNumberShowsTheEntry() {
    assertEquals(BAKERY, lookUp("+49 30 123456"));
  }

  @Test
  public void contactWithOneNumberFillsTheFieldAndLooksItUp() {
    pickContact(1);
    // A lone number is filled in with its dash removed, so 030-123456 becomes 030123456, and it is
    // looked up at once.
    assertEquals("030123456", find.numberField.getText().toString());
    assertEquals(BAKERY, result());
  }

  @Test
  public void contactWithSeveralNumbersLooksUpTheChosenOne() {
    pickContact(2);
    AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
    // Two numbers bring a chooser. Picking the first keeps +49 40 987654 as written and looks it
    // up.
    assertEquals(2, chooser.getListView().getCount());
    shadowOf(chooser).clickOnItem(0);
    assertEquals("+49 40 987654", find.numberField.getText().toString());
    assertEquals("Hafen Taxi", result());
  }

  @Test
  public void callLogEntryIsLookedUp() {
    Intent open = click(R.id.btn_calllog);
    CallLogListActivity callLog = Robolectric.buildActivity(CallLogListActivity.class, open).setup().get();
    // The list is measured and laid out by hand so getChildAt(0) returns a row view.
    callLog.getListView().measure(0, 0);
    callLog.getListView().layout(0, 0, 480, 800);
    assertEquals("+4930123456", ((TextView) callLog.getListView().getChildAt(0).findViewById(R.id.name_entry)).getText());
    shadowOf(callLog.getListView()).performItemClick(0);
    // The call log activity's result intent is handed back to FindActivity as its activity result.
    shadowOf(find).receiveResult(open, Activity.RESULT_OK, shadowOf(callLog).getResultIntent());
    assertEquals(BAKERY, result());
  }

  @Test
  public void nationalAndLocalNumbersFindTheInternationalEntry() {
    // With area 30 and trunk 0, 030 123456 swaps 0 for 49, 12 34 56 gains 4930, and 0049 30 123456
    // loses its 00. Each ends as 4930123456.
    assertEquals(BAKERY, lookUp("030 123456"));
    assertEquals(BAKERY, lookUp("12 34 56"));
    assertEquals(BAKERY, lookUp("0049 30 123456"));
  }

  @Test
  public void numberOfACountryWithoutDatabaseSaysSo() {
    // A country without an installed database gets the not-found text, a blank line and the
    // lookup_extra text naming the country.
    assertEquals("Nothing found\n\n" + find.getString(R.string.lookup_extra, "Austria"), lookUp("+43 664 1234567"));
  }

  @Test
  public void emptyFieldFindsNothing() {
    // With no digits, findNumber returns false before any database is opened, and the dialog holds
    // only the not-found text.
    assertEquals("Nothing found", lookUp(""));
  }
}
