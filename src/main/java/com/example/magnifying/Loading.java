/*
 * Shows a screen whose title text comes from the "title" extra, or is empty when the intent has no
 * extras, and starts the timer for pollTask. The back key closes the screen, and onDestroy cancels
 * the timer.
 */
package com.example.magnifying;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Loading extends Activity {
	
	/**
	 * Static, so it is shared by all instances, and pollTask reads it on each run.
	 */
	public static boolean pollFlag = false;	
	public Timer timer;
	
	/**
	 * Runs every second after a one-second delay on a daemon timer, which onDestroy cancels; the
	 * run body does nothing whichever way pollFlag is set.
	 */
	public TimerTask pollTask = new TimerTask() {
		@Override
		public void run() {
			if (Loading.pollFlag) {
			}
		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loading);
		
		TextView textView = findViewById(R.id.title);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		textView.setText(extras != null ? extras.getString("title") : "");
		
		timer = new Timer(true);
		timer.schedule(pollTask, 1000, 1000);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops the timer thread, so pollTask does not keep running after the activity
		// is gone.
		timer.cancel();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(-1, -1);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
}
