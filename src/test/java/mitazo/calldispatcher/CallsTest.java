/*
 * Robolectric tests of the call path end to end. They send PHONE_STATE and NEW_OUTGOING_CALL
 * broadcasts and idle the main looper so the app's receivers and delayed hides run. They then read
 * back the overlay window, the first notification and the latest toast. Every test starts from a
 * de location with area 30, contacts and an installed de database from the Phone helper. shown()
 * and hidden() consume the started- and stopped-service records, so each check sees only what
 * happened since the previous one.
 */
package mitazo.calldispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
  private Context app;
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    app = App.getContext();
    Phone.setUp(new Object[][] { { 1, "Anna", new String[] { "+49 40 987654" } } }, new Object[0][]);
    Phone.installDb("de", "20261201", 140, "4930123456|Bäckerei Sonnenschein|Hauptstraße 12", "4940987654|Hafen Taxi");
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // With userLocation on, applySettings reads the area from these preferences instead of taking
    // the SIM's country.
    prefs.edit().putBoolean("userLocation", true).putString("userCountry", "de").putString("userArea", "30").commit();
    App.applySettings();
    // An idle call, with its stops drained by hidden(), leaves each test without leftover start or
    // stop records.
    call(TelephonyManager.EXTRA_STATE_IDLE, null);
    hidden();
  }

  private void call(String state, String number) {
    app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
        .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    // Runs the receivers and whatever they post for now. Delayed work waits for a later idle with
    // a duration.
    ShadowLooper.idleMainLooper();
  }

  /** Creates the message service the app started, as the phone would, and returns its window. */
  private TextView shown() {
    // The shadow only records the start, so the service is created here by hand. null means the
    // app started nothing.
    Intent started = shadowOf((android.app.Application) app).getNextStartedService();
    if (started == null) return null;
    Robolectric.buildService(InfoService.class, started).create();
    List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    // The newest window view is the overlay just added.
    return (TextView) views.get(views.size() - 1);
  }

  /** Whether the app stopped the message service since the last look. */
  private boolean hidden() {
    boolean stopped = false;
    while (shadowOf((android.app.Application) app).getNextStoppedService() != null) stopped = true;
    return stopped;
  }

  private Notification notification() {
    List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    return all.isEmpty() ? null : all.get(0);
  }

  private void showMode(String inShow, String outShow) {
    prefs.edit().putString("msgInShow", inShow).putString("msgOutShow", outShow).commit();
    Settings.updateInboundPrefs();
    Settings.updateOutboundPrefs();
  }

  @Test
  public void incomingCallShowsTheMessageNotificationAndToast() {
    prefs.edit().putBoolean("ntfIn", true).commit();
    // With area 30 and trunk 0, 030 123456 becomes 4930123456, the first installed row. A found
    // number raises no toast.
    call(TelephonyManager.EXTRA_STATE_RINGING, "030 123456");
    assertEquals("Bäckerei Sonnenschein\nHauptstraße 12", shown().getText().toString());
    assertEquals("Bäckerei Sonnenschein", notification().extras.getString(Notification.EXTRA_TITLE));
    assertNull(ShadowToast.getTextOfLatestToast());

    // No at database is installed, so the overlay falls back to the number and the toast names the
    // country.
    call(TelephonyManager.EXTRA_STATE_RINGING, "+43 664 1234567");
    assertEquals("+43 664 1234567\nNothing found", shown().getText().toString());
    assertEquals("No database installed for Austria", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void incomingMessageEndsOnAnswerAfterItsTimeOrOnIdle() {
    // The three passes check when an answered call ends the message. With msgInShow 2 the answer
    // stops it. With 3 and msgInTime 10000 it stops 10000 ms after the answer, not at 9000. With 1
    // the answer leaves it, and only idle stops it.
    showMode("2", "1");
    call(TelephonyManager.EXTRA_STATE_RINGING, "030 123456");
    // Drops the stop that startMessage records before each start, so only the stop caused by the
    // answer is counted.
    hidden();
    call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    assertTrue(hidden());

    showMode("3", "1");
    prefs.edit().putString("msgInTime", "10000").commit();
    call(TelephonyManager.EXTRA_STATE_RINGING, "030 123456");
    hidden();
    call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    // Looper time is advanced by hand, 9000 ms and then 1000 more, to land exactly on the 10000 ms
    // mark.
    ShadowLooper.idleMainLooper(9000, TimeUnit.MILLISECONDS);
    assertFalse(hidden());
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertTrue(hidden());

    showMode("1", "1");
    call(TelephonyManager.EXTRA_STATE_RINGING, "030 123456");
    hidden();
    call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    assertFalse(hidden());
    call(TelephonyManager.EXTRA_STATE_IDLE, null);
    assertTrue(hidden());
  }

  @Test
  public void exceptKnownLeavesOutTheMessageButNotTheNotification() {
    prefs.edit().putBoolean("msgInExceptKnown", true).putBoolean("ntfIn", true).commit();
    // 040 987654 matches the contact's +49 40 987654, so msgInExceptKnown leaves out the overlay
    // while ntfIn still posts the entry's name.
    call(TelephonyManager.EXTRA_STATE_RINGING, "040 987654");
    assertNull(shown());
    assertEquals("Hafen Taxi", notification().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void outgoingCallShowsTheMessageAndNotificationForItsTime() {
    showMode("1", "2");
    prefs.edit().putBoolean("ntfOut", true).commit();
    // 040987654 loses its trunk 0 and gains 49, matching the second installed row. For an outgoing
    // call the entry goes into the notification's text, not its title.
    app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "040987654"));
    ShadowLooper.idleMainLooper();
    assertEquals("Hafen Taxi", shown().getText().toString());
    assertEquals("Hafen Taxi", notification().extras.getString(Notification.EXTRA_TEXT));
    // Drains the stop recorded by the restart; 5000 ms of looper time must then bring the timed
    // hide.
    hidden();
    ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
    assertTrue(hidden());
  }

  @Test
  public void messageWindowFollowsTheSettingsAndHidesOnTap() {
    // Transparency 40 must show as alpha 0.6, that is 1 - 40/100. Text size 20 must give a view
    // text size of 20, msgWide a MATCH_PARENT width and msgPos 1 Gravity.TOP.
    prefs.edit().putInt("msgTransparency", 40).putInt("msgTextSize", 20).putBoolean("msgWide", true)
        .putBoolean("msgHideOnTap", true).putString("msgPos", "1").commit();
    Settings.updateGravity();
    App.showMessage(app, "Hafen Taxi");
    TextView view = shown();
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
    assertEquals(0.6f, params.alpha, 0.001f);
    assertEquals(20f, view.getTextSize(), 0.001f);
    assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
    assertEquals(Gravity.TOP, params.gravity);
    assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params.type);
    hidden();
    long now = SystemClock.uptimeMillis();
    // A single ACTION_DOWN is enough: with msgHideOnTap the touch stops the service.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertTrue(hidden());
  }
}
