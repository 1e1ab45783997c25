/*
 * Lets the user choose a photo delay of 2 to 16 seconds, in steps of 2, from a spinner. The
 * spinner position is kept in PrefsHelper slot 9 and restored when the screen opens. button3 saves
 * the position and returns result 6 with the delay in seconds as the "resultvalue" extra. The
 * close button and the back key close the screen without a result.
 */
package com.example.magnifying;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import app.util.PrefsHelper;

public class Delayphoto extends Activity {
	
	public RelativeLayout setupLayout;

	public static void closeActivity(Delayphoto activity) {
		activity.finish();
		activity.overridePendingTransition(-1, -1);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(-1, -1);
			return true;
		}
		
		return super.onKeyDown(keyCode,event);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delayphoto);
		
		ImageButton closebtn = findViewById(R.id.closebtn);
		closebtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeActivity(Delayphoto.this);
			}
		});

		final Spinner delaySpinner = findViewById(R.id.delaytext);
		// Position i stands for (i + 1) * 2 seconds, the same rule used for the result below.
		String[] items = {"2秒后拍照", "4秒后拍照", 
			"6秒后拍照", "8秒后拍照", "10秒后拍照",
			"12秒后拍照", "14秒后拍照", "16秒后拍照"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		delaySpinner.setAdapter(adapter);
		
		String value = PrefsHelper.loadValue(9);
		if (!value.isEmpty()) {
			int index = Integer.parseInt(value);
			// A saved position outside the eight items is ignored, and the spinner keeps its first
			// entry.
			if (index >= 0 && index < items.length) {
				delaySpinner.setSelection(index);
			}	
		}
		
		this.setupLayout = findViewById(R.id.setuplayout);
		this.setupLayout.setVisibility(View.VISIBLE);
		
		Button button3 = findViewById(R.id.button3);
		button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PrefsHelper.saveValue(String.valueOf(delaySpinner.getSelectedItemPosition()), 9);
				
				Intent intent = new Intent();
				// The extra is a string, not an int: position 3 gives "8".
				intent.putExtra("resultvalue", String.valueOf((delaySpinner.getSelectedItemPosition() + 1) * 2));
				setResult(6, intent);
				closeActivity(Delayphoto.this);				
			}
		});
	}
}
