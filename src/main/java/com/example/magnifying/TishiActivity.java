/*
 * Shows a single hint image with no title bar; tapping the image or pressing Back finishes the
 * activity with overridePendingTransition(-1, -1).
 */
package com.example.magnifying;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

public class TishiActivity extends Activity 
{

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		setContentView(R.layout.activity_tishi);
		ImageView tishi = findViewById(R.id.imageView1);
		tishi.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				finish();
				overridePendingTransition(-1,//进入动画 
						-1); //退出动画 
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and closes the screen like a tap on the image.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(-1,//进入动画 
					-1); //退出动画 
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
