/*
 * Shows one taxi company's details and fares for a district, both looked up from intent extras in
 * onCreate. onCreate resolves the district and then the company, and closes the screen if either
 * is missing. Otherwise it stores the currency code, inflates the layout, and runs bindViews,
 * setupToolbar, applyTypeface and populateViews in that order. populateViews fills the text views
 * and hides the optional sections. When the company has discounts, it strikes through the base
 * fares and writes the discounted fares built by formatPrice beside them.
 */
package lt.velsanix.android.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import lt.velsanix.android.R;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.ECompany;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.debug.Log;

public class CompanyInfo extends EActivity {

  /**
   * Set only in onCreate. populateViews dereferences district, company and currency without
   * checks, so it must not run before all three are assigned.
   */
  private EDistrict district = null;
  private ECompany company = null;
  /**
   * Currency code of the district's country, appended to every price string. It stays null until
   * onCreate has found both the district and the company.
   */
  private String currency = null;

  private TextView nameText;
  private TextView districtText;
  private TextView descriptionText;

  private TextView priceStartTitle;
  private TextView priceStartValue;
  private TextView priceStartDiscountValue;

  private TextView priceKmTitle;
  private TextView priceKmValue;
  private TextView priceKmDiscountValue;

  private View nightSeparator;
  private LinearLayout nightPriceLayout;
  private TextView nightPriceTitle;
  private TextView nightPriceValue;

  private View minivanSeparator;
  private LinearLayout minivanPriceLayout;
  private TextView minivanPriceTitle;
  private TextView minivanPriceValue;

  private View countrySeparator;
  private LinearLayout countryPriceLayout;
  private TextView countryPriceTitle;
  private TextView countryPriceValue;

  private TextView idlePriceTitle;
  private TextView idlePriceValue;
  private TextView idlePriceDiscountValue;

  private TextView maxPassengersTitle;
  private TextView maxPassengersValue;

  private TextView discountInfoTitle;
  private TextView discountInfoValue;

  private View descriptionSeparator;
  private TextView bottomText;

  /**
   * Takes percentDiscount percent off price, then subtracts constantDiscount, rounds to at most
   * two decimals through the format-and-parse step, and appends the currency and a discount label.
   * Example: price 2.00, percent 10 and constant 0 remove 0.2, giving "1.8" + currency + " (10% "
   * + label + ")". The percentage appears only when constantDiscount is 0, and the int cast
   * truncates it, so 12.5 shows as 12%.
   */
  private String formatPrice(float price,
                             float percentDiscount,
                             float constantDiscount)
  {
    // Dot as decimal separator so that Float.valueOf can parse the result
    DecimalFormat df = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
    float summaryDiscount = (price / 100) * percentDiscount;
    // DecimalFormat rounds half-even by default. The parsed float is then concatenated through its
    // own string form, so a result of 1.50 prints as 1.5.
    float afterDiscount = Float.valueOf(df.format(price - (summaryDiscount + constantDiscount)));
    return afterDiscount + currency + " (" + ((percentDiscount > 0 && constantDiscount == 0) ? ((int)percentDiscount + "% ") : "") + getString(R.string.order_info_discount) + ")";
  }

  /**
   * Spans the whole title so the toolbar title uses the app's default typeface. Enabling the up
   * arrow is what makes onOptionsItemSelected receive android.R.id.home.
   */
  private void setupToolbar()
  {
    Toolbar toolbar = findViewById(R.id.app_bar_top);
    Utils.styleToolbar(toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      SpannableString spannableString = new SpannableString(getString(R.string.title_activity_company_info));
      spannableString.setSpan(new TypefaceSpan(this, FontsUtils.getInstance(this).getDefaultTypeface()), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      actionBar.setTitle(spannableString);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }
  }

  /**
   * Must run after setContentView, because findViewById returns null for ids not in the inflated
   * layout. applyTypeface and populateViews call methods on these fields without null checks.
   */
  private void bindViews()
  {
    nameText                   = findViewById(R.id.tv_a_ci_name);
    districtText               = findViewById(R.id.tv_a_ci_district);
    descriptionText            = findViewById(R.id.tv_a_ci_description);

    priceStartTitle            = findViewById(R.id.tv_a_ci_price_start_title);
    priceStartValue            = findViewById(R.id.tv_a_ci_price_start_value);
    priceStartDiscountValue    = findViewById(R.id.tv_a_ci_price_start_discount_value);

    priceKmTitle               = findViewById(R.id.tv_a_ci_price_km_title);
    priceKmValue               = findViewById(R.id.tv_a_ci_price_km_value);
    priceKmDiscountValue       = findViewById(R.id.tv_a_ci_price_km_discount_value);

    // Each optional fare row has a layout and a separator. populateViews toggles both together, so
    // no stray separator remains when a row is hidden.
    nightPriceLayout           = findViewById(R.id.ll_a_ci_price_km_night);
    nightPriceTitle            = findViewById(R.id.tv_a_ci_price_km_night_title);
    nightPriceValue            = findViewById(R.id.tv_a_ci_price_km_night_value);
    nightSeparator             = findViewById(R.id.v_a_ci_price_km_night_sep);
    minivanPriceLayout         = findViewById(R.id.ll_a_ci_price_km_minivain);
    minivanPriceTitle          = findViewById(R.id.tv_a_ci_price_km_minivain_title);
    minivanPriceValue          = findViewById(R.id.tv_a_ci_price_km_minivain_value);
    minivanSeparator           = findViewById(R.id.v_a_ci_price_km_minivain_sep);
    countryPriceLayout         = findViewById(R.id.ll_a_ci_price_km_country);
    countryPriceTitle          = findViewById(R.id.tv_a_ci_price_km_country_title);
    countryPriceValue          = findViewById(R.id.tv_a_ci_price_km_country_value);
    countrySeparator           = findViewById(R.id.v_a_ci_price_km_country_sep);

    idlePriceTitle             = findViewById(R.id.tv_a_ci_price_idle_title);
    idlePriceValue             = findViewById(R.id.tv_a_ci_price_idle_value);
    idlePriceDiscountValue     = findViewById(R.id.tv_a_ci_price_idle_discount_value);

    maxPassengersTitle         = findViewById(R.id.tv_a_ci_max_passengers_title);
    maxPassengersValue         = findViewById(R.id.tv_a_ci_max_passengers_value);

    discountInfoTitle          = findViewById(R.id.tv_a_ci_discount_info_title);
    discountInfoValue          = findViewById(R.id.tv_a_ci_discount_info_value);

    descriptionSeparator       = findViewById(R.id.v_a_ci_description_sep);
    bottomText                 = findViewById(R.id.tv_a_ci_bottom);
  }

  /**
   * Gives the default typeface to every text view, but not to the layouts or separators, which
   * hold no text. It depends on bindViews having filled every field.
   */
  private void applyTypeface()
  {
    nameText                  .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    districtText              .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    descriptionText           .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    priceStartTitle           .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    priceStartValue           .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    priceStartDiscountValue   .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    priceKmTitle              .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    priceKmValue              .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    priceKmDiscountValue      .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    nightPriceTitle           .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    nightPriceValue           .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    minivanPriceTitle         .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    minivanPriceValue         .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    countryPriceTitle         .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    countryPriceValue         .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    idlePriceTitle            .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    idlePriceValue            .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    idlePriceDiscountValue    .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    maxPassengersTitle        .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    maxPassengersValue        .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    discountInfoTitle         .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    discountInfoValue         .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
    bottomText                .setTypeface(FontsUtils.getInstance(this).getDefaultTypeface());
  }

  @SuppressLint({"DefaultLocale", "SetTextI18n"})
  private void populateViews()
  {
    nameText.setText(company.getName());
    districtText.setText(district.getName());
    if (company.getDescription() != null && company.getDescription().length() > 0) {
      descriptionText.setText(company.getDescription());
      descriptionText.setVisibility(View.VISIBLE);
      descriptionSeparator.setVisibility(View.VISIBLE);
    } else {
      descriptionText.setVisibility(View.GONE);
      descriptionSeparator.setVisibility(View.GONE);
    }

    // Fares are shown with two decimals in the device locale, so the separator here may be a
    // comma, unlike the dot that formatPrice always uses.
    priceStartValue.setText(String.format(Locale.getDefault(), "%.02f", company.getPriceStart())
        + " " + currency);
    priceKmValue.setText(String.format(Locale.getDefault(), "%.02f", company.getPriceKm())
        + " " + currency);

    // The night, minivan and country rows are shown or hidden as one group, decided only by
    // hasExtraPrices.
    if (company.hasExtraPrices()) {
      nightPriceValue.setText(String.format(Locale.getDefault(), "%.02f", company.getPriceKmNight())
          + " " + currency);
      minivanPriceValue.setText(String.format(Locale.getDefault(), "%.02f", company.getPriceKmMinivan())
          + " " + currency);
      countryPriceValue.setText(String.format(Locale.getDefault(), "%.02f", company.getPriceKmCountry())
          + " " + currency);

      nightPriceLayout.setVisibility(View.VISIBLE);
      minivanPriceLayout.setVisibility(View.VISIBLE);
      countryPriceLayout.setVisibility(View.VISIBLE);

      nightSeparator.setVisibility(View.VISIBLE);
      minivanSeparator.setVisibility(View.VISIBLE);
      countrySeparator.setVisibility(View.VISIBLE);
    } else {
      nightPriceLayout.setVisibility(View.GONE);
      minivanPriceLayout.setVisibility(View.GONE);
      countryPriceLayout.setVisibility(View.GONE);

      nightSeparator.setVisibility(View.GONE);
      minivanSeparator.setVisibility(View.GONE);
      countrySeparator.setVisibility(View.GONE);
    }

    // Only the idle title's string resource depends on hasExtraPrices; the value is always
    // getPriceIdle.
    idlePriceTitle.setText(getString(company.hasExtraPrices() ? R.string.order_info_set_idle_cost : R.string.order_info_set_idle_cost_one_price));
    idlePriceValue.setText(String.format(Locale.getDefault(), "%.02f", company.getPriceIdle())
        + " " + currency);
    maxPassengersValue.setText(String.valueOf(company.getMaxPassengers()));

    // The km fare gets a discounted line when either discount is set, and OR-ing the paint flag
    // keeps any flags already on the view. Example: priceKm 1.00, discountKm 0.80 and no percent
    // give a constant of 0.20 and the text 0.8 with no percentage. Adding 10 percent removes 0.10
    // and 0.20, giving 0.7, and the percentage is still omitted because the constant is non-zero.
    if (company.getDiscountPercent() > 0 || company.getDiscountKm() > 0) {
      priceKmValue.setPaintFlags(priceKmValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      // getDiscountKm is the km price after the fixed discount, so the discount is the difference.
      priceKmDiscountValue.setText(formatPrice(company.getPriceKm(), company.getDiscountPercent(), company.getDiscountKm() > 0 ? company.getPriceKm() - company.getDiscountKm() : 0));
    }
    // The start and idle fares take only the percentage discount. With only a km discount set,
    // they stay unstruck and their discount views are left untouched.
    if (company.getDiscountPercent() > 0) {
      // Setup strikethrough
      priceStartValue.setPaintFlags(priceStartValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      priceStartDiscountValue.setText(formatPrice(company.getPriceStart(), company.getDiscountPercent(), 0));

      // Setup strikethrough
      idlePriceValue.setPaintFlags(idlePriceValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      idlePriceDiscountValue.setText(formatPrice(company.getPriceIdle(), company.getDiscountPercent(), 0));
    }

    // Only the visible case is handled. Without discount text, the parent row keeps whatever
    // visibility the layout gives it.
    if (company.getDiscountInfo() != null && company.getDiscountInfo().length() > 0) {
      discountInfoValue.setText(company.getDiscountInfo());
      ((View)discountInfoValue.getParent()).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both lookups share one try block. If getDistrict returns null, calling getCompany on it
   * throws; the exception is logged, company stays null, and the check below finishes the activity
   * without inflating a layout.
   */
  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    try {
      district = EDatabase.getDistrict(getIntent().getIntExtra("ACTIVITY_REQUEST_COMPANY_INFO_DISTRICT_ID", 0));
      company = district.getCompany(getIntent().getStringExtra("ACTIVITY_REQUEST_COMPANY_INFO_COMPANY_ID"));
    } catch (Exception e) {
      Log.error("Exception occurred while trying to launch CompanyInfo activity: ", e);
    }
    if (district == null || company == null) {
      finish();
    } else {
      // Currency must be set before populateViews, and the views must be bound after
      // setContentView and before the typeface and text are applied.
      currency = district.getCountry().getCurrencyCode();
      setContentView(R.layout.activity_company_info);
      bindViews();
      setupToolbar();
      applyTypeface();
      populateViews();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    // The toolbar's up arrow just closes the screen; all other items go to the superclass.
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
