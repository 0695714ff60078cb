package lt.velsanix.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collection;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EPaymentMethod;
import lt.velsanix.android.ui.adapter.PaymentMethodsListAdapter;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;

import org.json.JSONArray;

/**
 * Lists payment methods for one district and returns the picked id and type; the list is always
 * reloaded from the server before it is shown.
 */
public class PaymentMethods extends EActivity //
	implements PaymentMethodsListAdapter.PaymentMethodsListAdapterClient ,View.OnClickListener{

	private String selectedMethodId = null;
	private String selectedMethodType = null;
	
	/**
	 * -1 marks a missing "EXTRA_DISTRICT_ID"; onCreate closes the screen in that case.
	 */
	private int districtId = -1;
	
	/**The payment methods list view*/
	private ListView listView;
	
	//List view data adapter
	private PaymentMethodsListAdapter methodsAdapter;
	/**The progress bar*/
	private ProgressBar progressBar;
	
	/**The error view*/
	private LinearLayout errorLayout;
	
	private AsyncTask<Void, Void, Boolean> refreshTask = null;
	
	//Views
	private TextView retryText;
	private Button retryButton;
	private LinearLayout cardsLayout;
	private LinearLayout addCardLayout;
	private TextView addCardText;
	private TextView infoText;
	
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// No menu is inflated, so the toolbar shows no action items.
		return true;
	}//END public boolean onCreateOptionsMenu(final Menu menu);

	
	/**
	 * Read the required selected payment method id
	 */
	private void preSetup(){
		
		if(
			getIntent().hasExtra(
					"EXTRA_SELECTED_PAYMENT_METHOD_ID"
			)
		){
			//read the id
			selectedMethodId=getIntent().getStringExtra(
					"EXTRA_SELECTED_PAYMENT_METHOD_ID"
				);
		}//END if(
		
		if(
			getIntent().hasExtra(
					"EXTRA_SELECTED_PAYMENT_METHOD_TYPE"
			)
		){
			//read the type
			selectedMethodType=getIntent().getStringExtra(
					"EXTRA_SELECTED_PAYMENT_METHOD_TYPE"
				);
		}//END if(
		
		//read the district id
		districtId = getIntent().getIntExtra(
				"EXTRA_DISTRICT_ID",
				-1
		);
	}//		END private void preSetup()

	
	private void setupToolbar(){
		
		final Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar_top);
		Utils.tintOverflowIcon(mToolbar);
		
		// Set up a toolbar bar for this activity.
		setSupportActionBar(mToolbar);
		final ActionBar mActionBar = getSupportActionBar();
		
		if(mActionBar != null){
			
			// Build a Spannable for toolbar title.
			final String titleText = getString(R.string.payment_methods_title);
			final SpannableString spTitle = new SpannableString(titleText);
			final Typeface regular = FontsUtils.getInstance(this).getRegularTypeface();
			spTitle.setSpan(new TypefaceSpan(this, regular), 0, spTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			// Set the toolbar title.
			mActionBar.setTitle(spTitle);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(true);
		}
	}//END private void setupToolbar();
	
	/**
	 * Show the payments list
	 */
	private void populateList(){
		
		//create a payment methods list view adapter
		methodsAdapter = new PaymentMethodsListAdapter(
				this,
				this
		);
		listView.setAdapter(methodsAdapter);
		
		//fill the adapter
		try {
			
			// Rows come from the local database, which the refresh task has just written.
			Collection<EPaymentMethod>allPaymentMethods = EDatabase.getPaymentMethods();
			
			//if there are no payment methods finish
			if(allPaymentMethods == null){
				this.finish();
			}//END if(allPaymentMethods == null)
			
			for(EPaymentMethod paymentMethod : allPaymentMethods){
			
				methodsAdapter.addEntry(
						new PaymentMethodsListAdapter.PaymentMethodsListAdapterEntry(
								paymentMethod.getId(),
								paymentMethod.getType(),
								paymentMethod.getTitle(),
								paymentMethod.getDescription(),
								paymentMethod.getImageUrl(),
								paymentMethod.getPaymentData()
						)//END new PaymentMethodsListAdapterEntry(
				);//END adapter.addEntry(
			}//END for(EPaymentMethod paymentMethod : allPaymentMethods)
			
		} catch (Exception e) {
			this.finish();
		}//END try - catch()
		
		progressBar.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}//END private void populateList()
	
	/**
	 * Bind the view references
	 */
	private void bindViews() {
		
		listView = (ListView) findViewById(R.id.lv_a_pm);
		progressBar = (ProgressBar) findViewById(R.id.pb_a_pm);
		errorLayout = (LinearLayout) findViewById(R.id.ll_a_pm_error);
		
		retryText = (TextView) findViewById(R.id.tv_a_pm);
		if(retryText != null){
			retryText.setOnClickListener(this);
		}//END if(retryText != null)
		
		retryButton = (Button) findViewById(R.id.b_a_pm);
		if(retryButton != null){
			retryButton.setOnClickListener(this);
		}//END if(retryButton != null)
		
		
		cardsLayout = (LinearLayout) findViewById(R.id.ll_a_pm_cc);
		
		addCardLayout = (LinearLayout) findViewById(R.id.ll_a_pm_add_cc);
		if(addCardLayout != null){
			addCardLayout.setOnClickListener(this);
		}//END if(addCardLayout != null)
		
		addCardText = (TextView) findViewById(R.id.tv_a_pm_add_cc);
		
		//hide the credit card section
		if(cardsLayout != null)
			cardsLayout.setVisibility(View.GONE);
		
		infoText = (TextView) findViewById(R.id.tv_a_pm_info);
	}//END private void bindViews();
	
	private void openAddCard(){
		final Intent intent = new Intent(this, AddCCActivity.class);
		//request code of the add card activity
		startActivityForResult(
				intent, 
				1355
		);
	}//END private void openAddCard();
	
	private void applyTypeface() {
		
		final Typeface regularTypeface = FontsUtils.getInstance(this).getRegularTypeface();
		final Typeface mediumTypeface = FontsUtils.getInstance(this).getMediumTypeface();
		
		retryText.setTypeface(regularTypeface);
		retryButton.setTypeface(mediumTypeface);
		
		addCardText.setTypeface(regularTypeface);
		infoText.setTypeface(regularTypeface);
	}//END private void applyTypeface()
	
	/**
	 * Refresh the payment methods from the server
	 */
	private void refreshMethods(){
		//if the task is already running cancel it
		if(refreshTask != null){
			refreshTask.cancel(true);
		}//END if(refreshTask != null)
		
		//execute the refresh task on another thread
		refreshTask = new AsyncTask<Void, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(final Void... params) {
				
				//for visual effect wait briefly before request
				try {
					// Keeps the progress bar visible for at least 750 ms even on a fast reply.
					Thread.sleep(750);
				} catch (Exception e) {}
				
				//make the request
				final ApiResponse response = ApiWrapper.getPaymentMethods(//
						getVelsaNix().getCurrentUser(), //
						districtId//
				);
				
				if(
						response != null //
						&& response.getBody() != null
				){
					
					//try to read the objects list from the response and save it to the phone
					try {
						
						// The body must be a JSON array; anything else throws and is reported as a
						// failure.
						final JSONArray paymentMethodsArray = new JSONArray(//
								response.getBody()//
						);
						
						// An empty array counts as a failure and shows the error view instead of
						// an empty list.
						if(paymentMethodsArray.length() > 0){
							final Gson gson = new GsonBuilder()//
							.registerTypeAdapter(//
									EPaymentMethod.class, //
									new EPaymentMethod.Deserializer()//
							)//
							.create();
							
							final EPaymentMethod[] paymentMethods = gson.fromJson(//
									paymentMethodsArray.toString(),//
									EPaymentMethod[].class//
							);
							
							//save the payment methods
							getVelsaNix().getDatabase().savePaymentMethods(//
									paymentMethods//
							);
							
							return true;
						}//END if(paymentMethodsArray.length() > 0)
						
					} catch (Exception e) {
						if(BuildConfig.debug){
							e.printStackTrace();
						}//END if(BuildConfig.debug)
					}//END try - catch()
					
				}//END if(response != null)
				
				return false;
			};//END protected Boolean doInBackground(final Void... params);
			
			protected void onPostExecute(final Boolean success) {
				super.onPostExecute(success);
				
				//if the activity is finishing do nothing
				if(isFinishing())return;
				
				if(success){
					try {
						// The refresh succeeded, so clear the flag that asks for another one.
						getVelsaNix().getPrefs().edit()//
						.putBoolean(//
								"PREFS_SHOULD_REFRESH_PAYMENT_METHODS",//
								false//
						)//END .putBoolean()
						.apply();
						populateList();
					} catch (Exception e) {}
				}else{//if(success)
					// Shows the retry layout; the retry button starts a new refresh.
					progressBar.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					errorLayout.setVisibility(View.VISIBLE);
				}//END if(success)
			};//END protected void onPostExecute(final Boolean success);
			
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
			};//END protected void onPreExecute();
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);//END.refreshTask
		
	}//END private void refreshMethods()
	
	/**
	 * Method called on methods selected
	 * @param position the position of the method in
	 * the list
	 */
	@Override
	public void onPaymentMethodClick(final int position){
		
		final String methodId = methodsAdapter.getItem(position).id;
		final String methodType = methodsAdapter.getItem(position).type;
		
		//only set the result if the id was changed
		if(
				(methodId != null && !methodId.equals(selectedMethodId))
				|| (methodType != null && !methodType.equals(selectedMethodType))
			){

			//log the analytics event
			try {
				final Bundle extras = new Bundle();				
				if(methodId != null && methodId.length() > 0){
					extras.putString("Payment_method_id", methodId);
				}//END if(methodId != null && methodId.length() > 0)
				if(methodType != null && methodType.length() > 0){
					extras.putString("Payment_method_type", methodType);
				}//END if(methodType != null)
				
				// Empty parts stay empty, e.g. type "card" with id "42" gives "card_42", and both
				// missing give "_".
				extras.putString("Payment_method_type_id", //
						(methodType != null && methodType.length() > 0?methodType:"") + "_" + //
						(methodId != null && methodId.length() > 0?methodId:"")//
				);
				
				getVelsaNix().getAnalytics().logEvent("Changed_payment_method", extras);
			} catch (Exception e) {if(BuildConfig.debug)e.printStackTrace();}
			
			//set result
			setResult(
					RESULT_OK, //
					new Intent().putExtra(//
							"EXTRA_SELECTED_PAYMENT_METHOD_ID", //
							methodId//
					).putExtra(//
							"EXTRA_SELECTED_PAYMENT_METHOD_TYPE", //
							methodType//
					)//
			);//END setResult()
		}//END if(!methodId.equals(selectedMethodId))
		finish();
	}//END public void onPaymentMethodClick(final int position);
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		//if was requested to add a card
		if(
				requestCode == 1355 //
				&& resultCode ==  Activity.RESULT_OK//
		){
			refreshMethods();
		}//END if(requestCode == 1355)
		
	}//END protected void onActivityResult(int requestCode, int resultCode, Intent data);
	
	
	@Override
	public void onClick(final View view) {
		
		switch (view.getId()) {
		
			case R.id.ll_a_pm_add_cc:
				openAddCard();
				break;

			case R.id.b_a_pm:
				refreshMethods();
				break;
			
			default:
				break;
		}// END switch (view.getId())
		
	}//END public void onClick(final View view);
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preSetup();
		
		//if it was not provided to the intent extra, then finish the activity
		if(selectedMethodType == null || districtId == -1){
			finish();
			return;
		}//END if(selectedMethodType == null || districtId == -1)
		
		setContentView(R.layout.activity_payment_methods);
		
		bindViews();
		applyTypeface();
		setupToolbar();
		
		// The list stays hidden until this refresh finishes.
		refreshMethods();
		
	}//END protected void onCreate(Bundle savedInstanceState);
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}//END switch (item.getItemId())
	}//END public boolean onOptionsItemSelected(MenuItem item);
	
}//END public class PaymentMethods extends EActivity;
