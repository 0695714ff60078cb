/*
 * Lets the user edit a free-text order note for a district chosen by the caller, and returns that
 * note as an activity result. onCreate closes the screen unless the intent carries a district id
 * of 1 or more. It then inflates the layout, binds the field, applies fonts and sets up the
 * toolbar, and prefills the field with any note it was given. The Enter key, the Back key and the
 * done menu item all return RESULT_OK with the current text. The toolbar up button finishes
 * without setting a result.
 */
package lt.velsanix.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import lt.velsanix.android.R;
import lt.velsanix.android.custom.TypefaceSpan;
import lt.velsanix.android.model.EActivity;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;

public class OrderPreferences extends EActivity{

	/** The Edit text */
	private EditText notesInput;
	
	/**
	 * Installs app_bar_top as the action bar. When one exists, it applies the regular typeface to
	 * the whole title and shows the up arrow, whose press onOptionsItemSelected handles.
	 */
	private void setupToolbar(){
		
		final Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar_top);
		Utils.tintOverflowIcon(mToolbar);
		
		// Set up a toolbar bar for this activity.
		setSupportActionBar(mToolbar);
		final ActionBar mActionBar = getSupportActionBar();
		
		if(mActionBar != null){
			
			// Build a Spannable for toolbar title.
			final String titleText = getString(R.string.order_preferences_title);
			final SpannableString spTitle = new SpannableString(titleText);
			final Typeface regular = FontsUtils.getInstance(this).getRegularTypeface();
			spTitle.setSpan(new TypefaceSpan(this, regular), 0, spTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			// Set the toolbar title.
			mActionBar.setTitle(spTitle);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(true);
		}
	}//END private void setupToolbar();
	
	private void bindViews(){
		// Must run after setContentView, and before applyTypeface, which uses this field.
		notesInput = (EditText)findViewById(R.id.et_a_op);
	}//END private void bindViews();
	
	private void applyTypeface() {
		final Typeface lightTypeface = FontsUtils.getInstance(this).getLightTypeface();
		notesInput.setTypeface(lightTypeface);
	}//END private void applyTypeface()
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The id defaults to 0 when the extra is absent, so both a missing extra and any value
    	// below 1 finish the activity before the layout is inflated. For example, an id of 0
    	// closes the screen with no result set.
    	final int selectedAddressDistrictId = getIntent().getIntExtra(//
    			"ACTIVITY_REQUEST_ORDER_PREFERENCES_DISTRICT_ID", 0//
    	);
    	if(selectedAddressDistrictId < 1){
    		finish();
    		return;
    	}
    	
    	// May be null when the caller sent no note; it is only applied after the field has been
    	// bound.
    	final String notes = getIntent().getStringExtra(//
    			"ACTIVITY_REQUEST_ORDER_PREFS_NOTES"//
    	);
    	
        setContentView(R.layout.activity_order_preferences);
        
        bindViews();
        applyTypeface();
        setupToolbar();
        
        notesInput.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				
				// The match is on the key code alone, so any Enter event ends editing. Returning
				// true consumes it, so no newline reaches the field.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Set the intent data and finish the activity.
					OrderPreferences.this.setResult(Activity.RESULT_OK, new Intent().putExtra(//
							"ACTIVITY_RESULT_ORDER_PREFERENCES_NOTES", //
							notesInput.getText().toString()//
					));
					OrderPreferences.this.finish();
					return true;
				}
				
				return false;
			}
		});
        
        if(notes != null){
        	notesInput.setText(notes);
        	// Moves the cursor past the prefilled text; for example, a 12-character note puts it
        	// at index 12.
        	notesInput.setSelection(notes.length());
        }
    }

    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.order_preferences, menu);
        
        //set the done menu title setting custom typeface
        try {
        	// Styling sits inside the try so that any failure, such as findItem returning null,
        	// leaves the plain inflated title. The menu is still shown because true is returned
        	// either way.
        	final String titleText = getString(R.string.order_preferences_done);
			final SpannableString spTitle = new SpannableString(titleText);
			final Typeface regular = FontsUtils.getInstance(this).getRegularTypeface();
			
			spTitle.setSpan(new TypefaceSpan(this, regular), 0, spTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spTitle.setSpan(
					new ForegroundColorSpan(//
							ContextCompat.getColor(//
									this, //
									R.color.default_app_bar_top_text//
							)//
					), //
					0, //
					spTitle.length(), //
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE//
			);
			
			menu.findItem(R.id.menu_order_preferences_done).setTitle(spTitle);
		} catch (Exception e) {
			// Ignore
		}//END try - catch
        
        return true;
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	
    	switch (keyCode) {
    	
    		// Back counts as confirming: the typed text is returned with RESULT_OK rather than
    		// discarded, unlike the up button.
    		case KeyEvent.KEYCODE_BACK:

    			// Set the intent data and finish the activity.
    			this.setResult(Activity.RESULT_OK, new Intent().putExtra(//
    					"ACTIVITY_RESULT_ORDER_PREFERENCES_NOTES", //
    					notesInput.getText().toString()//
    			));
    			
    			this.finish();
    			return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
    	
        switch (item.getItemId()) {

        	// Finishes without calling setResult, so the caller gets the default canceled result
        	// and the edits are dropped.
        	case android.R.id.home:
        		this.finish();
        		return true;

        	case R.id.menu_order_preferences_done:

        		//set the result intent
        		setResult(Activity.RESULT_OK, new Intent().putExtra(//
        				"ACTIVITY_RESULT_ORDER_PREFERENCES_NOTES", //
        				notesInput.getText().toString()//
				));

        		this.finish();
        		return true;

        	default:
        		return super.onOptionsItemSelected(item);
        }//END switch
    }
}
