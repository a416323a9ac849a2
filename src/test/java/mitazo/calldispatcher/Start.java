/*
 * Launches the app under Robolectric with native drawing on a 400 by 640 dp screen and writes a
 * PNG of each screen. The licence dialog is drawn and dismissed first. Then each tab's activity is
 * built from the class named in its tab's intent and drawn in turn. For the database list it first
 * asks for a refresh and waits a bounded time for its progress dialog to close.
 */
package mitazo.calldispatcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TabHost;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
* Starts the app as a phone does, under Robolectric: MainActivity with its four tabs, each tab's
* activity from its tab's intent, and a picture of each screen under target/screens.
* Run by the README's start command; not a test.
*/
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
public class Start {
  @Test
  public void start() throws Exception {
    // Storage must read as mounted for the app's database paths to be usable.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    new java.io.File("target/screens").mkdirs();
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "licence");
    ((Dialog) ShadowDialog.getLatestDialog()).dismiss();

    TabHost tabs = main.getTabHost();
    for (String tag : new String[] { "Nums", "DBs", "Prefs", "About" }) {
      TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tag);
      System.out.println("Tab: " + shadowOf(spec).getText());
      // The tab's own intent is handed to the activity, so it starts as the tab would start it.
      Activity activity = Robolectric.buildActivity(
          Class.forName(shadowOf(spec).getContentAsIntent().getComponent().getClassName()).asSubclass(Activity.class),
          shadowOf(spec).getContentAsIntent()).setup().get();
      if (activity instanceof DbListActivity) {
        // As a new user would: refresh the list from the server, if it runs.
        ((DbListActivity) activity).refreshDb();
        // This polls up to 100 times at 100 ms while the progress dialog is set. If no server
        // answers, the picture is still taken after about ten seconds.
        for (int i = 0; i < 100 && ((DbListActivity) activity).progressDialog != null; i++) {
          Thread.sleep(100);
          ShadowLooper.idleMainLooper();
        }
      }
      save(activity.getWindow().getDecorView(), tag);
    }
  }

  private static void save(View view, String name) throws Exception {
    // The bitmap uses the view's laid-out size; a view with zero width or height makes
    // createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png");
    // PNG is lossless, so the quality argument has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    System.out.println("Saved target/screens/" + name + ".png");
  }
}
