/*
 * Builds the tabbed main screen with four tabs, for number lookup, the database list, preferences
 * and the about page, each hosting its activity through an intent. Tabs appear in the order they
 * are added, and App.onMainActivityCreated runs only after all four exist.
 */
package mitazo.calldispatcher;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
* The main GUI-activity will be composed of four tabs showing
* different information.
*
*/
public class MainActivity extends TabActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.main_tabs);
    TabHost tabHost = getTabHost();
    // The variable is reused, but a new Intent is created for each tab before its setContent call.
    Intent intent;

    // Intent Numbers
    TabHost.TabSpec numsSpec = tabHost.newTabSpec("Nums");
    String title = getResources().getString(R.string.tab_numbers);
    numsSpec.setIndicator(title, getResources().getDrawable(R.drawable.ic_main_tab_numbers));
    intent = new Intent(this, FindActivity.class);
    numsSpec.setContent(intent);

    // Intent Database
    TabHost.TabSpec dbsSpec = tabHost.newTabSpec("DBs");
    title = getResources().getString(R.string.tab_databases);
    dbsSpec.setIndicator(title, getResources().getDrawable(R.drawable.ic_main_tab_databases));
    intent = new Intent(this, DbListActivity.class);
    dbsSpec.setContent(intent);

    // Intent Prefs
    TabHost.TabSpec prefsSpec = tabHost.newTabSpec("Prefs");
    title = getResources().getString(R.string.tab_prefs);
    prefsSpec.setIndicator(title, getResources().getDrawable(R.drawable.ic_main_tab_prefs));
    intent = new Intent(this, Settings.class);
    prefsSpec.setContent(intent);

    // Intent About
    TabHost.TabSpec aboutSpec = tabHost.newTabSpec("About");
    title = getResources().getString(R.string.tab_about);
    aboutSpec.setIndicator(title, getResources().getDrawable(R.drawable.ic_main_tab_about));
    intent = new Intent(this, AboutActivity.class);
    aboutSpec.setContent(intent);

    // Add tabs to Activity
    tabHost.addTab(numsSpec);
    tabHost.addTab(dbsSpec);
    tabHost.addTab(prefsSpec);
    tabHost.addTab(aboutSpec);

    // Called last, once every tab has been added.
    App.onMainActivityCreated(this);
  }
}
