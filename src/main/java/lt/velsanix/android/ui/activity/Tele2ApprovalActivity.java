package lt.velsanix.android.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;

/**
 * Runs an approval page in a WebView and finishes with result code 1 on the success URL, 2 on the
 * cancel URL or Back, and 3 on the error URL or any load failure.
 */
public class Tele2ApprovalActivity extends EActivity {
	
	/**The WebView*/
	private WebView webView;
	
	/**The progress bar*/
	private ProgressBar progressBar;
	
	/**The approval url */
	private String approvalUrl;
	
	/**The success url*/
	private String successUrl;

	/**The cancel url*/
	private String cancelUrl;

	/**The error url*/
	private String errorUrl;
	
	private void showLoading(){
		logDebug( "showLoading()" );
		webView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}//END private void showLoading();
	
	private void hideLoading(){
		logDebug( "hideLoading()" );
		webView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}//END private void hideLoading();
	
	/**
	 * Debug logging hook; the message is not written anywhere in this build.
	 */
	private void logDebug( final String message){
		BuildConfig.debug.booleanValue();
	}//END private void logDebug( final String message);
	
	/**
	 * Read the approval, success, cancel and error URLs.
	 *
	 * @return true if all URLs are present and not empty
	 */
	private boolean readUrlExtras( final Bundle extras ){
		//check and read extras
		if(extras != null){
			// A missing key gives null, which makes the check below fail.
			approvalUrl   = extras.containsKey( "EXTRA_APPROVAL_URL") ? extras.getString( "EXTRA_APPROVAL_URL" ) : null;
			successUrl    = extras.containsKey( "EXTRA_SUCCESS_URL")  ? extras.getString( "EXTRA_SUCCESS_URL" )  : null;
			cancelUrl     = extras.containsKey( "EXTRA_CANCEL_URL")   ? extras.getString( "EXTRA_CANCEL_URL" )   : null;
			errorUrl      = extras.containsKey( "EXTRA_ERROR_URL")    ? extras.getString( "EXTRA_ERROR_URL" )    : null;
			
			//debug variation
			if(BuildConfig.debug && approvalUrl != null && successUrl != null && cancelUrl != null && errorUrl != null){
				approvalUrl = approvalUrl.replace( "dev.service.example" , "192.168.2.111" );
				successUrl  = successUrl.replace(  "dev.service.example" , "192.168.2.111" );
				cancelUrl   = cancelUrl.replace(   "dev.service.example" , "192.168.2.111" );
				errorUrl    = errorUrl.replace(    "dev.service.example" , "192.168.2.111" );
			}//END if(BuildConfig.debug)
			
			// All four URLs must be non-empty; otherwise onCreate finishes with code 3.
			return
					approvalUrl != null && approvalUrl.length() > 0 && //
					successUrl != null && successUrl.length()  > 0  && //
					cancelUrl != null && cancelUrl.length() > 0      && //
					errorUrl != null && errorUrl.length() > 0        //
			;//END return
		}//END if(extras != null)
		return false;
	}//END private boolean readUrlExtras( final Bundle extras );
	
	private void setupToolbar(){
		
		logDebug("initializeActionBar()");
		
		final Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar_top);
		Utils.tintOverflowIcon(mToolbar);
		
		// Set up a toolbar bar for this activity.
		setSupportActionBar(mToolbar);
		final ActionBar mActionBar = getSupportActionBar();
		
		if(mActionBar != null){
			
			// Build a Spannable for toolbar title.
			final String titleText = getString(R.string.payment_approval_title);
			final SpannableString spTitle = new SpannableString(titleText);
			final Typeface regular = FontsUtils.getInstance(this).getRegularTypeface();
			spTitle.setSpan(new TypefaceSpan(this, regular), 0, spTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			// Set the toolbar title.
			mActionBar.setTitle(spTitle);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(true);
		}
	}//END private void setupToolbar();
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews(){
		logDebug( "initializeViews()" );
		//initialize WebView
		webView = (WebView) findViewById(R.id.wv_a_ta);
		// Needed by the approval page; JavaScript is on for every page loaded in this view.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient( new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				logDebug( "onPageFinished() url=" + ((url!=null)?url:"null") );
				// Matching is exact string equality, so a URL with extra query parameters or a
				// different scheme is not recognised and the page just stays open.
				if(url != null && url.length() > 0){
					if(url.equals(successUrl)){
						logDebug("RESULT_SUCCESS");
						setResult( 1 );
						finish();
						return;
					}//END if(url.equals(successUrl))
					if(url.equals(cancelUrl)){
						logDebug("RESULT_CANCELED");
						setResult( 2 );
						finish();
						return;
					}//END if(url.equals(cancelUrl))
					if(url.equals(errorUrl)){
						logDebug("RESULT_ERROR");
						setResult( 3 );
						finish();
						return;
					}//END if(url.equals(errorUrl))
				}//END if(url != null)
				// Only reached when no result URL matched, so a result page is never shown.
				hideLoading();
				super.onPageFinished(view, url);
			}//END public void onPageFinished(WebView view, String url);
			
			@Override
			public void onPageStarted( WebView view, String url, Bitmap favicon ){
				super.onPageStarted( view, url, favicon );
				logDebug( "onPageStarted() url=" + ((url!=null)?url:"null") );
				// Hidden again in onPageFinished; each new page or redirect shows the spinner
				// first.
				showLoading();
				if(BuildConfig.debug){
					if(url != null && url.length() > 0 && url.contains("dev.service.example")){
						// Debug builds reload the same page from the other host.
						view.loadUrl(url.replace( "dev.service.example" , "192.168.2.111" ));
					}//END if(url != null && url.length() > 0 && url.contains("dev.service.example"))
				}//END if(BuildConfig.debug)
			}//END public void onPageStarted( WebView view, String url, Bitmap favicon );
			
			@Override
			public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error ){
				// This callback also fires for failed sub-resources such as images, and any of
				// them ends the flow with code 3.
				super.onReceivedError( view, request, error );
				logDebug( ( (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)?("onReceivedError() url=" + (request!=null && request.getUrl()!=null?request.getUrl().toString():"null")):"oNReceivedError()" ) );
				finishWithError();
			}//END public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error );
			
			@Override
			public void onReceivedHttpError(
					WebView view, //
					WebResourceRequest request, //
					WebResourceResponse errorResponse
			){
				super.onReceivedHttpError(view, request, errorResponse);
				logDebug( ( (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)?("onReceivedHttpError() url=" + (request!=null && request.getUrl()!=null?request.getUrl().toString():"null")):"onReceivedHttpError()" ) );
				finishWithError();
			}//END public void onReceivedHttpError( WebView view, WebResourceRequest request, WebResourceResponse errorResponse );
			
			@Override
			public void onReceivedSslError(
					WebView view, //
					SslErrorHandler handler, //
					SslError error
			){
				super.onReceivedSslError(view, handler, error);
				logDebug( "onReceivedSslError()" );
				// The page is never loaded past a certificate error; the flow ends with code 3.
				finishWithError();
			}//END public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error );
			
			@Override
			public boolean shouldOverrideUrlLoading( //
					WebView view, //
					WebResourceRequest request //
			){
				logDebug( ( (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)?("shouldOverrideUrlLoading() new url=" + (request!=null?request.getUrl().toString():"null")):"shouldOverrideUrlLoading()" ) );
				// The default lets links and redirects load inside this WebView, so the result
				// URLs reach onPageFinished.
				return super.shouldOverrideUrlLoading(view, request);
			}//END public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request );
			
			@Override
			public boolean shouldOverrideUrlLoading( //
					WebView view, //
					String url //
			){
				logDebug( "shouldOverrideUrlLoading() old url=" + ((url!=null)?url:"null") );
				return super.shouldOverrideUrlLoading(view, url);
			}//END public boolean shouldOverrideUrlLoading( WebView view, String url );
			
		} );//END webView.setWebViewClient( new WebViewClient() {
		
		progressBar = (ProgressBar) findViewById(R.id.pb_a_ta);
	}//END private void initViews();
	
	private void loadApprovalUrl(){
		logDebug( "loadApprovalUrl()" );
		if(approvalUrl != null && approvalUrl.length() > 0){
			showLoading();
			webView.loadUrl( approvalUrl );
		}//END if(approvalUrl != null && approvalUrl.length() > 0)
		else{
			setResult(3);
			finish();
		}//END else
	}//END private void loadApprovalUrl();
	
	private void finishWithError(){
		logDebug("onError()");
		setResult(3);
		finish();
	}//END private void finishWithError();
	
	private void applyFonts(){
		logDebug("setFonts()");
	}//END private void applyFonts();

	@Override
	public void onBackPressed() {
		// Back is reported as a cancel (code 2), the same as the cancel URL.
		setResult(2);
		super.onBackPressed();
	}//END public void onBackPressed();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logDebug( "onCreate()" );
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tele2_approval);
		initViews();
		applyFonts();
		setupToolbar();
		
		
		//restore save state if needed
		if(savedInstanceState == null){
			savedInstanceState = getIntent() != null ? getIntent().getExtras() : null;
		}//END if(savedInstanceState == null)
		//check and read URLs
		if(!readUrlExtras( savedInstanceState ) ){
			// Missing URLs are reported as an error (code 3), not a cancel.
			setResult(3);
			finish();
			return;
		}//END if(readUrlExtras( savedInstanceState ))
		//if everything is ok
		loadApprovalUrl();
	}//END protected void onCreate(Bundle savedInstanceState);
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if((item != null) && (item.getItemId() == android.R.id.home)){
			// Up goes through onBackPressed so it also returns code 2.
			onBackPressed(); //handle toolbar up button click back press
			return true;
		}//END if(item.getItemId() == android.R.id.home)
		return super.onOptionsItemSelected(item);
	}//END public boolean onOptionsItemSelected(MenuItem item);
	
	@Override
	protected void onSaveInstanceState( Bundle outState ){
		super.onSaveInstanceState(outState);
		// Keys match the intent extras so readUrlExtras can read either bundle after a restart.
		outState.putString( "EXTRA_APPROVAL_URL" , approvalUrl );
		outState.putString( "EXTRA_SUCCESS_URL" , successUrl );
		outState.putString( "EXTRA_CANCEL_URL" , cancelUrl );
		outState.putString( "EXTRA_ERROR_URL" , errorUrl );
	}//END protected void onSaveInstanceState( Bundle outState );
	
}//END public class Tele2ApprovalActivity extends EActivity;
