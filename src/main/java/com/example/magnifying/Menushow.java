/*
 * Lets the user pick one of three frame shapes for ViewfinderView. On open, the current choice,
 * read from the static ViewfinderView.frameShape, is highlighted. Tapping a radio button stores
 * the new shape number in that static field and through PrefsHelper, then closes. The close button
 * and Back leave without setting a result.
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

import view.ViewfinderView;

public class Menushow extends Activity implements View.OnClickListener {

	public RadioButton rb1;
	public RadioButton rb2;
	public RadioButton rb3;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menushow);
        final ImageButton returnbtn = findViewById(R.id.closebtn);
        returnbtn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		finishWithTransition();
        	}
        });
        
        rb1 = findViewById(R.id.button1);
        rb1.setOnClickListener(this);
        rb2 = findViewById(R.id.button2);
        rb2.setOnClickListener(this);
        rb3 = findViewById(R.id.button3);
        rb3.setOnClickListener(this);
  
        //列表中已经选中的设置背景
        RadioButton selectedbutton;
        // Shapes 1 and 2 map to the first two buttons; any other value, including 0, falls to the
        // third.
        switch (ViewfinderView.frameShape) {
		case 1:
			selectedbutton= rb1;
			break;
		case 2:
			selectedbutton= rb2;
			break;
		default:
			selectedbutton= rb3;
			break;
		}
        highlightSelected(selectedbutton);
	}

	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    if (keyCode == KeyEvent.KEYCODE_BACK ) { 
	        finishWithTransition();
	        return true; 
	    } 
	    return super.onKeyDown(keyCode, event); 
	}

	public final void finishWithTransition() {
		finish();
		overridePendingTransition(-1,-1);
	}

	// 传入选中radiobutton,处理背景图片
	public final void highlightSelected(RadioButton selectBtn) {
		// All three buttons are reset before the chosen one is marked, so exactly one ends up
		// checked with the back4 background.
		rb1.setBackgroundResource(R.drawable.corners_black);
		rb2.setBackgroundResource(R.drawable.corners_black);
		rb3.setBackgroundResource(R.drawable.corners_black);
		rb1.setChecked(false);
		rb2.setChecked(false);
		rb3.setChecked(false);
		selectBtn.setBackgroundResource(R.drawable.back4);
		selectBtn.setChecked(true);
	}

	// radiobutton单击事件,处理背景图片
	@Override
	public void onClick(View v) {
		highlightSelected((RadioButton) v);
		int frameShape = 0;  // 选中项序号
		// Any id other than button1 or button2 becomes shape 3, matching the default in onCreate.
		switch (v.getId()) {
		case R.id.button1:
			frameShape = 1;
			break;
		case R.id.button2:
			frameShape = 2;
			break;
		default:
			frameShape = 3;
			break;
		}
		if (frameShape > 0) {
    		ViewfinderView.frameShape = frameShape; 
    		// The shape is saved as its decimal string, for example "2", with 1 as the second
    		// argument.
    		PrefsHelper.saveValue(String.valueOf(frameShape), 1);
    		
    		// Result code 1 with an empty Intent reports that a shape was chosen; leaving by the
    		// close button or Back sets no result.
    		setResult(1, new Intent());
		}
		finishWithTransition();
	}

}
