/*
 * Shows the agreement text, read as HTML from the Agree.txt asset, and asks the user to accept or
 * decline it. Accepting saves two values through PrefsHelper, sets result 4 and closes the screen.
 * Declining closes it with no result set. Links in the text are replaced by UrlSpan objects that
 * open the Web activity on a URL built from the app_url string. The back key is swallowed, so the
 * user has to press one of the two buttons.
 */
package com.example.magnifying;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util.PrefsHelper;

import java.io.IOException;
import java.io.InputStream;

public class Agree extends Activity {

	public static void closeActivity(Agree activity) {
		activity.finish();
		activity.overridePendingTransition(-1, -1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result for request code 1 ends this screen with result 4, the same result as
		// accepting.
		if (requestCode == 1) {
			setResult(4, new Intent());
			finish();
			overridePendingTransition(-1, -1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agree);
		
		Button agreeBtn = findViewById(R.id.button1);
		agreeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Slot 10 receives "1" and slot 4 the current time in milliseconds, before the
				// result is set and the screen closes.
				PrefsHelper.saveValue("1", 10);
				PrefsHelper.saveValue(String.valueOf(System.currentTimeMillis()), 4);
				setResult(4, new Intent());
				closeActivity(Agree.this);
			}
		});
		
		Button unagreeBtn = findViewById(R.id.button2);
		unagreeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeActivity(Agree.this);
			}
		});
		
		// Stays empty if the asset can't be read, and the text view then shows nothing.
		String html = "";
		try {
			InputStream is = getAssets().open("Agree.txt");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			html = new String(buffer, "UTF-8");
		} catch (IOException e) {
		}
		TextView tv = findViewById(R.id.textView1);
		tv.setText(Html.fromHtml(html));
		
		// Needed so the ClickableSpan objects set below receive taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = tv.getText();
		// Replace the links with spans that open them in the in-app browser
		if (text instanceof Spannable) {
			int length = text.length();
			Spannable spanText = (Spannable) text;
			URLSpan[] urlSpans = spanText.getSpans(0, length, URLSpan.class);
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			// Clearing every span also removes the formatting that Html.fromHtml added. Only the
			// link ranges get spans back, and they keep the same offsets because the builder holds
			// the same characters.
			ssb.clearSpans();
			for (URLSpan urlSpan : urlSpans) {
				UrlSpan myUrlSpan = new UrlSpan(urlSpan.getURL());
				ssb.setSpan(myUrlSpan,
						spanText.getSpanStart(urlSpan),
						spanText.getSpanEnd(urlSpan),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tv.setText(ssb);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			return true;
		}
		
		return super.onKeyDown(keyCode,event);
	}

	public class UrlSpan extends ClickableSpan {
		public String url;

		public UrlSpan(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			// The href is appended to app_url, so a link "a.html" opens app_url followed by
			// "a.html". REORDER_TO_FRONT brings a running Web instance forward instead of stacking
			// a new one.
			String appUrl = getString(R.string.app_url) + url;
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("url", appUrl);
			intent.putExtra("headtitle", "");
			intent.setClass(Agree.this, Web.class);
			startActivity(intent);
		}
	}

}
