/*
 * Robolectric checks of the main screen and the About page. The tab host must hold four tabs, and
 * each must have its title, an icon and an intent for the right activity. The licence dialog must
 * show on the first launch, and accepting it must store the "eulaAccepted" flag. A later launch
 * must then show no dialog. The About page must show the app's name and version.
 */
package mitazo.calldispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void opensWithFourTabsAndTheLicenceUntilAccepted() {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    TabHost tabs = main.getTabHost();
    String[] titles = { "Numbers", "Databases", "Settings", "About" };
    Class<?>[] activities = { FindActivity.class, DbListActivity.class, Settings.class, AboutActivity.class };
    for (int i = 0; i < 4; i++) {
      // The tag array runs parallel to titles and activities, so all three must keep the same
      // order for index i to refer to one tab.
      TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(new String[] { "Nums", "DBs", "Prefs", "About" }[i]);
      assertEquals(titles[i], shadowOf(spec).getText());
      assertNotNull(shadowOf(spec).getIndicatorIcon());
      assertEquals(activities[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
    }

    AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(eula.isShowing());
    assertEquals(main.getString(R.string.eula_text), shadowOf(eula).getMessage().toString());
    eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The button click may post its work, so the main looper is idled before the stored flag is
    // read.
    ShadowLooper.idleMainLooper();
    assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("eulaAccepted", false));

    // Only the recorded latest dialog is cleared; the preferences written above stay, so the null
    // check proves the accepted flag suppresses the licence on relaunch.
    ShadowDialog.reset();
    Robolectric.setupActivity(MainActivity.class);
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void aboutTabShowsTheAppsNameAndVersion() {
    AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
    // This takes the first child of the content frame, which is the inflated layout; the app name
    // is expected as that layout's first TextView, so reordering the layout breaks this check.
    ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("Call Dispatcher", ((TextView) page.getChildAt(0)).getText().toString());
    assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
  }
}
