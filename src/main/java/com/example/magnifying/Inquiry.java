/*
 * Sends a user's written inquiry to the server as a POST request. Tapping submit disables the
 * button, then checks that the trimmed text is not empty and that PrefsHelper reports a network.
 * It then starts a PostRequestTask on app_url with path inquiry_save.php and InquiryCallback as
 * its callback. If either check fails, a dialog is shown and the button is enabled again. A result
 * for request code 1 closes the screen.
 */
package com.example.magnifying;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import app.util.PrefsHelper;
import app.scan.InquiryCallback;
import app.scan.PostRequestTask;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class Inquiry extends Activity
{
	public EditText inputText;
	public Button submitButton;
	public PostRequestTask requestTask = null;
	
	public static void closeActivity(Inquiry activity) {
		activity.finish();
		activity.overridePendingTransition(-1, -1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			finish();
			overridePendingTransition(-1, -1);
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inquiry);
		
		ImageButton returnbtn = findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeActivity(Inquiry.this);
			}
		});
		
		this.inputText = findViewById(R.id.editTextTextMultiLine);
		this.submitButton = findViewById(R.id.submitbtn);
		this.submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled first so repeated taps can't start a second request. It is enabled
				// again here only when no request was started.
				v.setEnabled(false);
				boolean requestStarted = false;
				
				// The do-while(false) runs once and lets each failed check break straight to the
				// re-enable step.
				do {
					String content = Inquiry.this.inputText.getText().toString().trim();
					if (content.equals("")) {
						PrefsHelper.showDialog(
							Inquiry.this,
							Inquiry.this.getString(R.string.MessageTitle),
							Inquiry.this.getString(R.string.inquirytitle), "", "", 1, "", 0);
						Inquiry.this.inputText.requestFocus();
						requestStarted = false;
						break;
					}
					
					// A negative network state is treated as no connection.
					if (PrefsHelper.getNetworkState(Inquiry.this) < 0) {
						PrefsHelper.showDialog(
							Inquiry.this,
							Inquiry.this.getString(R.string.MessageTitle),
							Inquiry.this.getString(R.string.connectionErr), "", "", 1, "", 0);
						break;
					}
					
					// LinkedHashMap keeps the parameters in insertion order.
					HashMap<String, String> params = new LinkedHashMap<>();
					params.put("0-action", "inquiry");
					params.put("0-DeviceSystem", "android");
					params.put("0-Tag", "Magnifying");
					params.put("0-Name", Inquiry.this.getString(R.string.app_name));
					params.put("0-Content", content);
					
					Inquiry.this.requestTask = new PostRequestTask(Inquiry.this.getString(R.string.app_url));
					Inquiry.this.requestTask.callback = new InquiryCallback(Inquiry.this);
					Inquiry.this.requestTask.params = params;
					Inquiry.this.requestTask.execute("inquiry_save.php");
					requestStarted = true;
				} while(false);
				
				if (!requestStarted) {
					v.setEnabled(true);
				}
			}
		});
    }
}
