/*
 * Robolectric tests of the Settings preference screen. Each test builds a fresh activity, changes
 * preferences the way a user would, and reads the effects through the stored shared preferences
 * and the static fields of InfoService and App. The tests check that dependent preferences switch
 * on and off, and that changes start a preview service. They also check that a cancelled slider
 * restores the old value, and that pausing applies the settings and stops the preview.
 */
package mitazo.calldispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /**
   * The controller is kept so tests can drive the lifecycle; pausing is where settings are applied
   * and the preview is stopped.
   */
  private ActivityController<Settings> controller;
  private Settings settings;
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    controller = Robolectric.buildActivity(Settings.class).setup();
    settings = controller.get();
    prefs = PreferenceManager.getDefaultSharedPreferences(settings);
  }

  /** Whether the settings started a preview of the message, and with which touch rule. */
  private boolean previewed() {
    boolean started = false;
    while (shadowOf(settings.getApplication()).getNextStartedService() != null) started = true;
    return started && InfoService.suppressTouch;
  }

  @Test
  public void screenHoldsEveryPreferenceUpdatesDependantsAndAppliesOnLeaving() {
    for (String key : ("msgInShow msgInTime msgInExceptKnown msgOutShow msgOutTime msgOutExceptKnown ntfIn "
        + "ntfInExceptKnown ntfOut ntfOutExceptKnown msgWide msgTextAlign msgPos msgPosX msgPosY msgTransparency "
        + "msgTextSize msgCorners msgBorder msgBackground msgHideOnTap userLocation userCountry userArea msgTest").split(" ")) {
      assertNotNull(key, settings.findPreference(key));
    }
    // The time option stays disabled until the show mode is "3", which also stores msgInUntilTime
    // as true.
    assertFalse(settings.findPreference("msgInTime").isEnabled());
    ((ListPreference) settings.findPreference("msgInShow")).setValue("3");
    assertTrue(settings.findPreference("msgInTime").isEnabled());
    assertTrue(prefs.getBoolean("msgInUntilTime", false));
    assertTrue(previewed());

    settings.findPreference("msgTest").performClick(settings.getPreferenceScreen());
    assertTrue(previewed());
    // A plain test click must not count as a restore; only the slider's cancel sets restored.
    assertFalse(InfoService.restored);

    ((CheckBoxPreference) settings.findPreference("userLocation")).setChecked(true);
    assertTrue(settings.findPreference("userCountry").isEnabled());
    ((ListPreference) settings.findPreference("userCountry")).setValue("at");
    // The country choice is only applied on pause, so App.userCode is read afterwards.
    controller.pause();
    assertEquals("43", App.userCode);
  }

  @Test
  public void wideMessageOffersLinePositionsAndNoHorizontalShift() {
    ListPreference position = (ListPreference) settings.findPreference("msgPos");
    // "7" fits only the nine-entry list, so turning wide on must cut the list to three entries and
    // reset the value to "0".
    position.setValue("7");
    ((CheckBoxPreference) settings.findPreference("msgWide")).setChecked(true);
    assertEquals(3, position.getEntries().length);
    assertEquals("0", position.getValue());
    assertFalse(settings.findPreference("msgPosX").isEnabled());
    ((CheckBoxPreference) settings.findPreference("msgWide")).setChecked(false);
    assertEquals(9, position.getEntries().length);
    assertTrue(settings.findPreference("msgPosX").isEnabled());
  }

  @Test
  public void sliderPreviewsLiveOverTheSavedValuesCancelRestoresAndLeavingHidesThePreview() {
    // The text size is saved and applied first, so the check on textSize 22 shows that sliding
    // transparency keeps the other saved values in the preview.
    prefs.edit().putInt("msgTextSize", 22).commit();
    App.applySettings(); // as the app's start-up does
    SeekBarPreference slider = (SeekBarPreference) settings.findPreference("msgTransparency");
    // The key is never stored (see the contains check below), so the summary reflects the value
    // 25.
    assertEquals("Transparent by 25 %", slider.getSummary().toString());
    slider.performClick(settings.getPreferenceScreen());
    AlertDialog dialog = (AlertDialog) slider.getDialog();
    ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(60);
    assertEquals(60, InfoService.transparency);
    assertEquals(22, InfoService.textSize);
    assertTrue(previewed());
    // Cancel must put back 25, preview again with restored set, and leave nothing saved.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(25, InfoService.transparency);
    assertTrue(previewed());
    assertTrue(InfoService.restored);
    assertFalse(prefs.contains("msgTransparency"));

    ShadowApplication app = shadowOf(settings.getApplication());
    // Old stop records are drained so that the next one can only come from the pause.
    while (app.getNextStoppedService() != null) { }
    controller.pause();
    assertEquals(InfoService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
  }
}
