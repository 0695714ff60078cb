package lt.velsanix.android.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import lt.velsanix.android.R;

/**
 * Entry screen that asks for location and phone state access once, then opens History.
 */
public class Splash extends AppCompatActivity {
	
	/**
	 * Method used to request permissions.
	 *
	 * @return false if the permissions were requested, true otherwise.
	 */
	private boolean requestPermissionsIfNeeded(){
		
		//check if location and phone state permissions were granted
		int locationPermission = ContextCompat.checkSelfPermission(//
				this, //
				Manifest.permission.ACCESS_FINE_LOCATION//
		);

		int phoneStatePermission = ContextCompat.checkSelfPermission(//
				this, //
				Manifest.permission.READ_PHONE_STATE//
		);
		
		// Requests only when something is missing and neither permission needs a rationale; if a
		// rationale is due, no dialog is shown and History opens at once.
		if(
				(
						locationPermission != PackageManager.PERMISSION_GRANTED//
						|| phoneStatePermission != PackageManager.PERMISSION_GRANTED//
				)&&//
				(
						(!ActivityCompat.shouldShowRequestPermissionRationale(Splash.this, Manifest.permission.ACCESS_FINE_LOCATION))//
						&& (!ActivityCompat.shouldShowRequestPermissionRationale(Splash.this, Manifest.permission.READ_PHONE_STATE))//
				)
		){
			//permissions not granted, so request them
			ActivityCompat.requestPermissions(//
					this,//
					new String[]{Manifest.permission.READ_PHONE_STATE , Manifest.permission.ACCESS_FINE_LOCATION},//
					10001//
			);//END ActivityCompat.requestPermissions();
			// History is then opened from onRequestPermissionsResult.
			return false;
		}//END if(locationPermission != PackageManager.PERMISSION_GRANTED)
		return true;
	}//END private boolean requestPermissionsIfNeeded();
	
	/**
	 * Open the history activity and finish
	 */
	private void openHistory(){
		startActivity(new Intent(this, History.class));
		finish();
	}//END openHistory()
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		if(requestPermissionsIfNeeded()){
			openHistory();
		}//END if(requestPermissionsIfNeeded())
	}//END protected void onCreate(final Bundle savedInstanceState);
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// History opens whatever the user chose, so later screens must handle denied permissions.
		if(requestCode == 10001){//location and phone state permissions
			openHistory();
		}//END if(requestCode == 10001){
	}//END public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	
}//END public class Splash extends AppCompatActivity;
