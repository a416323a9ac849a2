/*
 * Holds the app-wide state as static fields, together with the calls that use it. applySettings
 * fixes the user's country code, trunk prefix and area. findNumber uses these to turn a dialled or
 * incoming number into an international digit string, then looks it up in that country's SQLite
 * file under getDbPath. findNumber leaves its results in the lookup fields, which getMessageText
 * and getNotificationText read afterwards, so those must be called after it. The overlay is driven
 * through InfoService's static fields before the service is restarted. appContext must be set, by
 * onCreate or initialize, before any other call.
 */
package mitazo.calldispatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
* The application: shared state, the number lookup, the databases' files and the ways the app
* shows its results.
*
*/
public class App extends Application {
  /**
   * Set in onCreate and again in initialize; every static helper below reaches resources and
   * system services through it.
   */
  public static Context appContext;

  /** The countries the app knows: ids (also the databases' codes), calling codes, trunk prefixes. */
  public static final CharSequence[] countryIds = { "at", "ch", "de", "fr", "gb", "it", "nl", "us" };
  /**
   * The three arrays are parallel: index i of each describes the same country, so they must keep
   * one length and order. indexOfCountry's result indexes all three, and the country_names
   * resource as well.
   */
  public static final CharSequence[] countryCodes = { "43", "41", "49", "33", "44", "39", "31", "1" };
  /**
   * An empty trunk, as for it, means findNumber never strips a leading digit as a trunk prefix for
   * that country.
   */
  public static final CharSequence[] trunkPrefixes = { "0", "0", "0", "0", "0", "", "0", "1" };

  /**
   * applySettings sets these from the SIM's country only when the userLocation preference is off.
   * userCode and userTrunk are what findNumber prepends or strips.
   */
  public static String userCountry = "";
  public static String userCode = "";
  public static String userTrunk = "";
  /**
   * Digits only. It is put after userCode in front of numbers that carry neither 00, + nor the
   * trunk prefix, so a bare local number is read as one in the user's area.
   */
  private static String userArea = "";

  /** The results of the last findNumber. */
  public static String lookupName = "";
  public static String lookupLine2 = "";
  public static String lookupLine3 = "";
  public static String lookupLine4 = "";
  public static String lookupLine5 = "";
  public static String lookupLine6 = "";
  public static String lookupExtraText = "";
  public static String callExtraText = "";
  /**
   * The number exactly as given to the last findNumber, with null turned into ""; getMessageText
   * and getNotificationText fall back to it.
   */
  private static String lookupNumber = "";
  private static boolean contactFound = false;

  /**
   * One fixed id, so each showNotification replaces the previous notification instead of adding
   * another.
   */
  private static final int NOTIFICATION_ID = 1;

  @Override
  public void onCreate() {
    super.onCreate();
    // Set here so the static helpers have a context even before initialize runs on its thread.
    appContext = this;
  }

  public static Context getContext() {
    return appContext;
  }

  public static Context getAppContext() {
    return appContext;
  }

  /** Runs on a background thread once the main activity is created. */
  public static void initialize(Context context) {
    // The application context rather than the caller's, so the static field never holds an
    // activity.
    appContext = context.getApplicationContext();
    applySettings();
    initDatabases();
  }

  public static void onMainActivityCreated(Activity activity) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    // The dialog appears only until eulaAccepted is stored. It cannot be cancelled, so the user
    // has to accept or decline.
    if (!prefs.getBoolean("eulaAccepted", false)) {
      new AlertDialog.Builder(activity)
        .setTitle(R.string.eula_title)
        .setMessage(R.string.eula_text)
        .setCancelable(false)
        .setPositiveButton(R.string.accept, new EulaAcceptListener())
        .setNegativeButton(R.string.decline, new ExitClickListener())
        .show();
    }
    // Initialization starts right away, in parallel with the dialog, not after it is answered.
    new Thread(new AppInitRunnable(activity.getApplicationContext())).start();
  }

  /**
   * Reads the user's location, the one set in the settings or the SIM's country, and starts the
   * message's live values from the saved ones.
   */
  public static void applySettings() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    // Restores the overlay's saved values whichever branch below runs.
    InfoService.restoreSettings(prefs);
    if (prefs.getBoolean("userLocation", false)) {
      Settings.updateCountryCodes();
      // Keeps digits only, so "(30) " becomes "30".
      userArea = prefs.getString("userArea", "").replaceAll("[^0-9]", "");
    } else {
      TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
      String sim = tm.getSimCountryIso();
      // Lowercased to match countryIds. A SIM country not in the list gives index -1, so the code
      // and trunk stay empty and findNumber prepends nothing.
      userCountry = sim == null ? "" : sim.toLowerCase();
      int index = indexOfCountry(userCountry);
      userCode = index >= 0 ? (String) countryCodes[index] : "";
      userTrunk = index >= 0 ? (String) trunkPrefixes[index] : "";
      // Clears any area left over from an earlier run with a set location.
      userArea = "";
    }
  }

  /**
   * Linear search with equals; the entries are String literals, so a String id compares by
   * content. A null or unknown id gives -1.
   */
  public static int indexOfCountry(String id) {
    for (int i = 0; i < countryIds.length; i++) {
      if (countryIds[i].equals(id)) return i;
    }
    return -1;
  }

  /** The name of the country a database code stands for, or the code itself. */
  public static String lookupName(String code) {
    int index = indexOfCountry(code);
    if (index < 0) return code;
    // Relies on country_names following the order of countryIds. An unknown code comes back
    // unchanged, so "xx" gives "xx".
    return appContext.getResources().getStringArray(R.array.country_names)[index];
  }

  /**
   * Looks a number up in the database of its country. Sets lookupName and the lines, the extra
   * texts and whether the number is a contact.
   * @return true when the database holds the number
   */
  public static boolean findNumber(String number) {
    // A null number is treated as "" and then finds nothing. All result fields are reset first, so
    // a failed lookup never leaves the previous number's name or lines behind.
    lookupNumber = number == null ? "" : number;
    lookupName = lookupLine2 = lookupLine3 = lookupLine4 = lookupLine5 = lookupLine6 = "";
    lookupExtraText = callExtraText = "";
    // The contact check runs on the number as given, before any early return, so isContactFound is
    // valid even when the database finds nothing.
    contactFound = isKnownNumber(lookupNumber);

    String digits = lookupNumber.replaceAll("[^0-9]", "");
    if (digits.length() == 0) return false;
    // A leading + is rewritten as 00, so both international forms take the same branch below.
    if (lookupNumber.trim().startsWith("+")) digits = "00" + digits;
    // Worked example with userCode 49, userTrunk 0 and userArea 30: "+49 30 123456" gives
    // 004930123456 and then 4930123456. "030 123456" swaps the trunk 0 for 49. "123456" gets 4930
    // in front. All three end as 4930123456.
    if (digits.startsWith("00")) {
      digits = digits.substring(2);
    } else if (userTrunk.length() > 0 && digits.startsWith(userTrunk)) {
      digits = userCode + digits.substring(userTrunk.length());
    } else {
      digits = userCode + userArea + digits;
    }

    int country = -1;
    // The first code in countryCodes that prefixes the digits wins. For 4930123456 that is 49 at
    // index 2, and so the de database.
    for (int i = 0; i < countryCodes.length && country < 0; i++) {
      if (digits.startsWith((String) countryCodes[i])) country = i;
    }
    if (country < 0) return false;

    String code = (String) countryIds[country];
    // The file name is the country id, such as de.db, inside the folder from getDbPath.
    File file = new File(getDbPath() + code + ".db");
    // With no file for the country, the result fields stay empty but both extra texts are filled
    // with the country's name.
    if (!file.exists()) {
      String name = lookupName(code);
      lookupExtraText = appContext.getResources().getString(R.string.lookup_extra, name);
      callExtraText = appContext.getResources().getString(R.string.call_extra, name);
      return false;
    }

    // The query matches the full international digit string, so the database has to store numbers
    // in that form, without 00 or +.
    String[] row = firstRow(file, "select name, line2, line3, line4, line5, line6 from numbers where number = ?",
      new String[] { digits });
    // No matching row and a failure to open or read the file both end here as false.
    if (row == null) return false;
    lookupName = row[0];
    lookupLine2 = row[1];
    lookupLine3 = row[2];
    lookupLine4 = row[3];
    lookupLine5 = row[4];
    lookupLine6 = row[5];
    return true;
  }

  /** The first row of a query on a database file, nulls as "", or null when there is none. */
  private static String[] firstRow(File file, String sql, String[] args) {
    // Stays null unless the cursor has a first row.
    String[] row = null;
    try {
      SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
      try {
        Cursor c = db.rawQuery(sql, args);
        if (c.moveToFirst()) {
          // Only the first row is read, and its column count sets the array length, so callers
          // index by the select's column order.
          row = new String[c.getColumnCount()];
          for (int i = 0; i < row.length; i++) {
            row[i] = c.isNull(i) ? "" : c.getString(i);
          }
        }
        c.close();
      } finally {
        // The database is closed even when the query throws.
        db.close();
      }
    } catch (Exception e) {
      // Any failure, such as a missing or unreadable file, is only logged and yields null.
      Log.e("mfCallDispatcher", file + ": " + e.getMessage());
    }
    return row;
  }

  /** Whether the last findNumber's number is in the phone's contacts. */
  public static boolean isContactFound() {
    return contactFound;
  }

  public static boolean isKnownNumber(String number) {
    // A null answer from the resolver counts as not known, since only Boolean.TRUE passes.
    return Boolean.TRUE.equals(ContactResolver.getInstance().isKnownContact(appContext, number));
  }

  /** The overlay's text for the last findNumber. */
  public static String getMessageText() {
    String[] parts = { lookupName, lookupLine2, lookupLine3, lookupLine4, lookupLine5, lookupLine6 };
    // join skips empty lines, so a name with no line2 leaves no blank line.
    String text = join(parts, "\n");
    if (text.length() > 0) return text;
    // When every field is empty, as after a miss, the number and the not-found text are shown
    // instead.
    return lookupNumber + "\n" + appContext.getResources().getString(R.string.find_nothing);
  }

  /** The notification's line for the last findNumber. */
  public static String getNotificationText() {
    return isEmpty(lookupName) ? lookupNumber : lookupName;
  }

  /** The folder of the phone databases, on external storage. */
  public static String getDbPath() {
    // Ends in a slash, because callers append code + ".db" directly.
    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/calldispatcher/";
  }

  public static void initDatabases() {
    // Also creates missing parents; its result is ignored, and an existing folder is left as it
    // is.
    new File(getDbPath()).mkdirs();
  }

  /** An installed database's size, date, quantity and format version, split by ";". */
  public static String getDbInfo(String code) {
    File file = new File(getDbPath() + code + ".db");
    String[] row = firstRow(file, "select date, quantity, version from info", null);
    // A missing or unreadable file gives "". Otherwise the file length comes first, giving
    // size;date;quantity;version.
    return row == null ? "" : file.length() + ";" + row[0] + ";" + row[1] + ";" + row[2];
  }

  public static String[] splitDbInfo(String info) {
    // The three extra separators and limit -1 keep trailing empties, so the result always has at
    // least four elements; "" becomes four empty strings.
    return (info + ";;;").split(";", -1);
  }

  public static String getServerUrl() {
    return appContext.getResources().getString(R.string.server_url);
  }

  public static void showDialog(Context context, String title, String message, String positive, String negative) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(positive, new DismissClickListener());
    // Without negative text, only the positive button is shown.
    if (negative != null) builder.setNegativeButton(negative, new CancelClickListener());
    builder.show();
  }

  public static void showToast(String text) {
    Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
  }

  /** Shows the overlay message, in place of one already shown. */
  public static void showMessage(Context context, String text) {
    startMessage(context, text, false, false);
  }

  /** Shows a sample message; restored keeps the sliders' live values. */
  public static void previewMessage(boolean restored) {
    startMessage(appContext, appContext.getResources().getString(R.string.msg_sample), restored, true);
  }

  private static void startMessage(Context context, String text, boolean restored, boolean suppressTouch) {
    InfoService.text = text;
    InfoService.restored = restored;
    InfoService.suppressTouch = suppressTouch;
    Intent intent = new Intent(context, InfoService.class);
    // Stopping first makes the start create the service anew, so an overlay already up is
    // replaced. The text and flags travel in InfoService's static fields, not in the intent.
    context.stopService(intent);
    context.startService(intent);
  }

  public static void hideMessage(Context context) {
    context.stopService(new Intent(context, InfoService.class));
  }

  public static void hideMessageDelayed(Context context, long millis) {
    // The application context is kept for the delayed call. Posting to the main looper lets this
    // be called from any thread.
    final Context app = context.getApplicationContext();
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        hideMessage(app);
      }
    }, millis);
  }

  public static void showNotification(String ticker, String title, String text) {
    Intent intent = new Intent(appContext, MainActivity.class);
    // Tapping the notification opens MainActivity; the pending intent is immutable.
    PendingIntent pending = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(appContext)
      .setSmallIcon(R.drawable.ic_app)
      .setTicker(ticker)
      .setContentTitle(isEmpty(title) ? appContext.getResources().getString(R.string.app_name) : title)
      .setContentText(text)
      .setContentIntent(pending)
      .setAutoCancel(true)
      .build();
    NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(NOTIFICATION_ID, notification);
  }

  /** A size in bytes, readable: SI units (kB, MB) or binary ones (KiB, MiB). */
  public static String formatSize(int bytes, boolean si) {
    int unit = si ? 1000 : 1024;
    if (bytes < unit) return bytes + " B";
    // Worked examples: 500 gives "500 B". 1536 in binary units gives exp 1, prefix Ki and "1.5
    // KiB". 1500000 in SI units gives exp 2, prefix M and "1.5 MB". String.format follows the
    // default locale's decimal separator.
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    String prefix = (si ? "kMGT" : "KMGT").charAt(exp - 1) + (si ? "" : "i");
    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
  }

  /** A date given as yyyymmdd, readable; the text itself when it is no such date. */
  public static String formatDate(String yyyymmdd) {
    try {
      SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd");
      // Non-lenient, so an impossible month or day throws, and the input comes back unchanged,
      // just as a non-date like "abc" does.
      parser.setLenient(false);
      // Formatted in the default locale's medium date style.
      return DateFormat.getDateInstance(DateFormat.MEDIUM).format(parser.parse(yyyymmdd));
    } catch (Exception e) {
      return yyyymmdd;
    }
  }

  /** Joins the parts that are not empty. */
  public static String join(String[] parts, String separator) {
    StringBuilder sb = new StringBuilder();
    for (String part : parts) {
      // Null and "" parts are dropped, and the separator goes only between kept parts, so {"a",
      // "", "b"} with "\n" gives "a\nb".
      if (isEmpty(part)) continue;
      if (sb.length() > 0) sb.append(separator);
      sb.append(part);
    }
    return sb.toString();
  }

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }
}
