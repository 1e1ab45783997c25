/*
 * Lets the user pick one of four options, shown as radio buttons whose backgrounds mark the
 * choice. The choice is kept as "1" to "4" in PrefsHelper slot 11. onCreate reads that slot to
 * highlight the saved button, and a tap saves the new choice, sets result 2 and closes the screen.
 * The close button and the back key close it without a result.
 */
package com.example.magnifying;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import app.util.PrefsHelper;

public class Backupset extends Activity implements View.OnClickListener {	
	
	public RadioButton button1, button2, button3, button4;
	
	public static void closeActivity(Backupset activity) {
		activity.finishActivity();
	}
	
	public final void finishActivity() {
		finish();
		overridePendingTransition(-1, -1);
	}
	
	/**
	 * Resets all four buttons first and then marks the given one, so the chosen button is never
	 * left in the reset state.
	 */
	public final void setButton(RadioButton button)
	{
		button1.setBackgroundResource(R.drawable.corners_black);
		button2.setBackgroundResource(R.drawable.corners_black);
		button3.setBackgroundResource(R.drawable.corners_black);
		button4.setBackgroundResource(R.drawable.corners_black);
		button1.setChecked(false);
		button2.setChecked(false);
		button3.setChecked(false);
		button4.setChecked(false);
		
		button.setBackgroundResource(R.drawable.back4);
		button.setChecked(true);
	}
	
	public void onClick(View v) {
		setButton((RadioButton)v);	
		
		// Starts at 1, so an id outside the four cases still saves "1".
		int sel = 1;
		
		switch (v.getId()) {
			case R.id.button1:
				sel = 1;
				break;
				
			case R.id.button2:
				sel = 2;
				break;
				
			case R.id.button3:
				sel = 3;
				break;
				
			case R.id.button4:
				sel = 4;
				break;
		}
						
		if (sel > 0) {
			PrefsHelper.saveValue(String.valueOf(sel), 11);
			
			setResult(2, new Intent());
		}
		
		finishActivity();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
			return true;
		}
		
		return super.onKeyDown(keyCode,event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backupset);
		
		ImageButton closebtn = findViewById(R.id.closebtn);
		closebtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeActivity(Backupset.this);
			}
		});
		
		button1 = findViewById(R.id.button1);
		button1.setOnClickListener(this);
		
		button2 = findViewById(R.id.button2);
		button2.setOnClickListener(this);
		
		button3 = findViewById(R.id.button3);
		button3.setOnClickListener(this);
		
		button4 = findViewById(R.id.button4);
		button4.setOnClickListener(this);
		
		int sel = 1;
		
		String value = PrefsHelper.loadValue(11);
		
		// An empty value means nothing was saved yet, and option 1 is kept. A saved value must be
		// a decimal integer for parseInt.
		if (!value.isEmpty()) {
			sel = Integer.parseInt(value);
		}
		
		RadioButton button;
		
		// Any value other than 2, 3 or 4 falls to the default and highlights button1.
		switch (sel) {
			case 2:
				button = button2;
				break;
				
			case 3:
				button = button3;
				break;
				
			case 4:
				button = button4;
				break;
				
			default:
				button = button1;
				break;
		}
		
		setButton(button);
		
	}

}
