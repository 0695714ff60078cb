/*
 * Lets the user pick a country on one tab and a district on the other, then returns the choice to
 * the calling activity. onCreate reads a flag and a starting district id from the intent,
 * initViews creates the two list adapters, and populateLists builds the tabs and pre-checks the
 * starting country and district. Clicks in either list update the check marks and
 * selectedDistrict. When a district is selected, the back key and the Done item both finish with
 * its id, its "name, country" label, its coordinates and the echoed flag.
 */
package lt.velsanix.android.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Collection;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.ECountry;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.ui.adapter.CheckListAdapter;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.debug.Log;

/**
 * Lets the user pick a country and a district
 */
public class DistrictPicker extends EActivity implements AdapterView.OnItemClickListener, TabHost.OnTabChangeListener
{
  /**
   * Read from the intent with a default of 0. Only values above 0 are looked up in onCreate;
   * populateLists uses it to pre-check the matching country and district.
   */
  private int initialDistrictId;
  /**
   * The district returned on exit. It stays null until a starting id resolves or a list click sets
   * it, and while it is null no result is set.
   */
  private EDistrict selectedDistrict;
  private TabHost tabHost;
  private CheckListAdapter countryAdapter;
  private CheckListAdapter districtAdapter;
  /**
   * Not used for any choice here. It is copied into the result intent and kept across recreation
   * through onSaveInstanceState.
   */
  private boolean isChangeCityFromMenu = false;

  /**
   * Restyles each tab indicator, with each child in its own try so a failure on one tab leaves the
   * others styled. The divider is applied only from Ice Cream Sandwich on. The text appearance
   * uses the API 23 overload where available and the older context-taking one below it.
   */
  private void styleTabs(TabWidget widget)
  {
    widget.setDividerDrawable(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ContextCompat.getDrawable(this, R.drawable.new_tab_divider) : null);
    int childCount = widget.getChildCount();
    for (int i = 0; i < childCount; i++) {
      try {
        View child = widget.getChildAt(i);
        if (child != null) {
          child.setBackgroundResource(R.drawable.new_tab_bg);
          TextView tv = child.findViewById(android.R.id.title);
          if (tv != null) {
            tv.setGravity(Gravity.CENTER);
            tv.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
            tv.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
            try {
              if (Build.VERSION.SDK_INT >= 23) {
                tv.setTextAppearance(R.style.TextDefaultTitle);
              } else {
                tv.setTextAppearance(this, R.style.TextDefaultTitle);
              }
            } catch (Exception ex) {
              if (BuildConfig.debug) {
                ex.printStackTrace();
              }
            }
            tv.setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
          }
        }
      }
      catch (Exception e) { }
    }
  }

  private void setupToolbar()
  {
    Toolbar toolbar = findViewById(R.id.app_bar_top);
    Utils.styleToolbar(toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      SpannableString spannableString = new SpannableString(getString(R.string.title_activity_district_picker));
      spannableString.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getDefaultTypeface()), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      actionBar.setTitle(spannableString);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }
  }

  /**
   * setup must precede addTab when the TabHost is obtained with findViewById. A country counts as
   * selected when it is the only one or its district map holds initialDistrictId, and only
   * selected countries have their districts listed. Example: with two countries and id 5 in the
   * second, the second is checked, its districts are listed with 5 checked, and the city tab
   * opens. With id 0 nothing is checked and the country tab is shown.
   */
  private void populateLists()
  {
    tabHost.setup();
    tabHost.addTab(tabHost.newTabSpec("countryList")
        .setIndicator(getString(R.string.full_country))
        .setContent(R.id.ll_a_dp_countries));
    tabHost.addTab(tabHost.newTabSpec("cityList")
        .setIndicator(getString(R.string.city))
        .setContent(R.id.ll_a_dp_districts));
    styleTabs(tabHost.getTabWidget());
    Collection<ECountry> countries = EDatabase.getCountries();
    for (ECountry country : countries) {
      boolean selected = (countries.size() == 1 || country.getDistricts().containsKey(initialDistrictId));
      countryAdapter.addEntry(new CheckListAdapter.CheckListEntry(String.valueOf(country.getId()), country.getName(), selected));
      if (selected) {
        for (EDistrict district : country.getDistricts().values()) {
          districtAdapter.addEntry(new CheckListAdapter.CheckListEntry(String.valueOf(district.getId()), district.getName(), district.getId() == initialDistrictId));
        }
      }
    }
    // If there is exactly one country and it is unchecked, it gets checked and its districts load
    // as if it were clicked. The first district is kept in selectedDistrict but no row is checked,
    // and then the city tab opens.
    if (countryAdapter.getCheckedEntries().size() == 0) {
      if (countryAdapter.getEntries().size() != 1) {
        tabHost.setCurrentTab(0);
      } else {
        countryAdapter.uncheckAll();
        countryAdapter.getItem(0).checked = true;
        countryAdapter.notifyDataSetChanged();
        ECountry country = EDatabase.getCountry(Integer.valueOf(countryAdapter.getItem(0).key));
        selectedDistrict = null;
        districtAdapter.clear();
        for (EDistrict district : country.getDistricts().values()) {
          if (selectedDistrict == null) {
            selectedDistrict = district;
          }
          districtAdapter.addEntry(new CheckListAdapter.CheckListEntry(String.valueOf(district.getId()), district.getName(), district.getId() == selectedDistrict.getId()));
        }
        districtAdapter.uncheckAll();
        districtAdapter.notifyDataSetChanged();
        tabHost.setCurrentTab(1);
      }
    } else {
      tabHost.setCurrentTab(1);
    }
    // The listener is attached last so the tab switches above do not trigger the empty-list check
    // in onTabChanged.
    tabHost.setOnTabChangedListener(this);
  }

  /**
   * Must run before populateLists, which uses the tabHost and both adapters created here. Both
   * lists share this activity as their click listener, and onItemClick tells them apart by list
   * id.
   */
  private void initViews()
  {
    tabHost = findViewById(android.R.id.tabhost);
    ListView countriesList = findViewById(R.id.lv_a_dp_countries);
    ListView districtsList = findViewById(R.id.lv_a_dp_districts);
    countriesList.setAdapter(countryAdapter = new CheckListAdapter(this));
    countriesList.setOnItemClickListener(this);
    districtsList.setAdapter(districtAdapter = new CheckListAdapter(this));
    districtsList.setOnItemClickListener(this);
  }

  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setContentView(R.layout.activity_district_picker);
    // On recreation the saved flag takes precedence over the intent extra.
    if (bundle == null) {
      isChangeCityFromMenu = getIntent().getBooleanExtra("EXTRA_IS_CHANGE_CITY_FROM_MENU", false);
    } else {
      isChangeCityFromMenu = bundle.getBoolean("EXTRA_IS_CHANGE_CITY_FROM_MENU", false);
    }
    initialDistrictId = getIntent().getIntExtra("ACTIVITY_REQUEST_DISTRICT_SELECTOR_ID", 0);
    if (initialDistrictId > 0) {
      selectedDistrict = EDatabase.getDistrict(initialDistrictId);
    }
    initViews();
    setupToolbar();
    populateLists();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.district_picker, menu);
    // A failure while styling the Done title is printed only in debug builds; the menu is still
    // shown because true is returned.
    try {
      SpannableString str = new SpannableString(getString(R.string.done));
      str.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getDefaultTypeface()), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.default_app_bar_top_text)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      menu.findItem(R.id.menu_order_district_picker_done).setTitle(str);
    } catch (Exception e) {
      if (BuildConfig.debug) {
        e.printStackTrace();
      }
    }
    return true;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // A country click checks only that country, rebuilds the district list from its map, and opens
    // the city tab. selectedDistrict becomes the first district in the map's iteration order, yet
    // all rows end unchecked, so confirming right away returns that district. A country with no
    // districts leaves it null.
    switch (parent.getId()) {
    case R.id.lv_a_dp_countries:
      CheckListAdapter.CheckListEntry clickedCountry = (CheckListAdapter.CheckListEntry)parent.getItemAtPosition(position);
      countryAdapter.uncheckAll();
      clickedCountry.checked = true;
      countryAdapter.notifyDataSetChanged();
      ECountry country = EDatabase.getCountry(Integer.valueOf(clickedCountry.key));
      selectedDistrict = null;
      districtAdapter.clear();
      for (EDistrict district : country.getDistricts().values()) {
        if (selectedDistrict == null) {
          selectedDistrict = district;
        }
        districtAdapter.addEntry(new CheckListAdapter.CheckListEntry(String.valueOf(district.getId()), district.getName(), district.getId() == selectedDistrict.getId()));
      }
      districtAdapter.notifyDataSetChanged();
      // If the new district list is empty, onTabChanged runs here, shows a toast and switches back
      // to the country tab.
      tabHost.setCurrentTab(1);
      districtAdapter.uncheckAll();
      districtAdapter.notifyDataSetChanged();
      break;
    // Unchecking every row before checking the clicked one keeps at most one district checked. The
    // entry key is the district id as a string, parsed for the lookup.
    case R.id.lv_a_dp_districts:
      CheckListAdapter.CheckListEntry clickedDistrict = (CheckListAdapter.CheckListEntry)parent.getItemAtPosition(position);
      Log.debug("onDistrictClicked: clickedEntry: title[" + clickedDistrict.text + "] checked[" + clickedDistrict.checked + "]");
      districtAdapter.uncheckAll();
      clickedDistrict.checked = true;
      districtAdapter.notifyDataSetChanged();
      if (BuildConfig.debug) {
        for (CheckListAdapter.CheckListEntry e : districtAdapter.getEntries()) {
          Log.debug(e.text + ": checked[" + e.checked + "]");
        }
      }
      selectedDistrict = EDatabase.getDistrict(Integer.valueOf(clickedDistrict.key));
      break;
    default:
      break;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Only the back key is handled here. Returning true skips the default back handling, so finish
    // is called explicitly.
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      return super.onKeyDown(keyCode, event);
    }
    // With no district selected, the activity ends without setting a result, so the caller
    // receives the default cancelled result.
    if (selectedDistrict != null) {
      setResult(RESULT_OK, new Intent()
          .putExtra("ACTIVITY_RESULT_DISTRICT_PICKER_ID", selectedDistrict.getId())
          .putExtra("ACTIVITY_RESULT_DISTRICT_PICKER_VALUE", selectedDistrict.getName() + ", " + selectedDistrict.getCountry().getName())
          .putExtra("EXTRA_IS_CHANGE_CITY_FROM_MENU", isChangeCityFromMenu)
          .putExtra("ACTIVITY_RESULT_DISTRICT_PICKER_LAT", selectedDistrict.getLatitude())
          .putExtra("ACTIVITY_RESULT_DISTRICT_PICKER_LONG", selectedDistrict.getLongitude()));
    }
    finish();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    switch (menuItem.getItemId()) {
    // The up arrow closes without setting any result, unlike the back key and Done.
    case android.R.id.home:
      finish();
      return true;
    case R.id.menu_order_district_picker_done:
      if (selectedDistrict != null) {
        setResult(RESULT_OK, new Intent()
            .putExtra("ACTIVITY_RESULT_DISTRICT_PICKER_ID", selectedDistrict.getId())
            .putExtra("ACTIVITY_RESULT_DISTRICT_PICKER_VALUE", selectedDistrict.getName() + ", " + selectedDistrict.getCountry().getName())
            .putExtra("EXTRA_IS_CHANGE_CITY_FROM_MENU", isChangeCityFromMenu)
            .putExtra("ACTIVITY_RESULT_DISTRICT_PICKER_LAT", selectedDistrict.getLatitude())
            .putExtra("ACTIVITY_RESULT_DISTRICT_PICKER_LONG", selectedDistrict.getLongitude()));
      }
      finish();
      return true;
    default:
      return super.onOptionsItemSelected(menuItem);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Read back in onCreate when the bundle is not null. initialDistrictId is not saved and is
    // always read from the intent again.
    outState.putBoolean("EXTRA_IS_CHANGE_CITY_FROM_MENU", isChangeCityFromMenu);
  }

  @Override
  public void onTabChanged(String tabId)
  {
    // Keeps the city tab closed until a country with districts has filled the list.
    if (tabHost.getCurrentTab() == 1 && districtAdapter.getEntries().size() == 0) {
      Toast.makeText(this, R.string.district_picker_pick_country_first, Toast.LENGTH_SHORT).show();
      tabHost.setCurrentTab(0);
    }
  }
}
