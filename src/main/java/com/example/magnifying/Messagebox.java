/*
 * Shows a message dialog configured entirely by Intent extras: a title, an HTML message, button
 * captions, an icon type, and a result value and code. Links in the message become
 * BrowsableUrlSpan, so a tap opens them only when some activity can handle the address. With an
 * empty OK caption the buttons are hidden and the box closes on any touch or after 20 seconds.
 * Otherwise OK returns resultvalue with a result code and closes, while Cancel closes without a
 * result.
 */
package com.example.magnifying;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class Messagebox extends Activity implements View.OnTouchListener{
	
	/**
	 * Created only in the button-less mode, where it carries the 20-second auto-close; onDestroy
	 * clears its pending tasks.
	 */
	public  Handler mTimeHandler = null;
    public String resultvalue="";
    /**
     * Result code returned by OK; 0, which is also what getInt gives for a missing extra, is
     * replaced by 200.
     */
    public int resultcode=0;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagebox);
        final ImageButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		closeDialog();
        	}
        });
  
    	TextView nameText = findViewById(R.id.name);  
    	TextView messageText = findViewById(R.id.messagetxt);  
    	// Replaced a few lines later by LinkMovementMethod when extras exist; that class extends
    	// ScrollingMovementMethod, so the text still scrolls.
    	messageText .setMovementMethod(ScrollingMovementMethod.getInstance());
    	Button okButton = findViewById(R.id.okbtn);
    	Button cancelButton = findViewById(R.id.cancelbtn);
		RelativeLayout mainLayout = findViewById(R.id.mainLayout);
    	ImageView iconView = findViewById(R.id.icon);
        Bundle extras = getIntent().getExtras();  
        if (extras != null) {  
        	nameText.setText(extras.getString("title"));  

        	messageText.setText(Html.fromHtml(extras.getString("messagetxt")));
        	messageText.setMovementMethod(LinkMovementMethod.getInstance());
        	
            CharSequence text = messageText.getText();
            // 如果这货是个spannable
            if (text instanceof Spannable) {      
                int end = text.length();        
                Spannable sp = (Spannable)text;        
                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);        
                SpannableStringBuilder style=new SpannableStringBuilder(text);        
                // clearSpans removes every span from the copy, including any styling the HTML
                // produced; only the links are added back below.
                style.clearSpans();//should clear old spans        
                for(URLSpan url : urls){      
                    BrowsableUrlSpan myURLSpan = new BrowsableUrlSpan(url.getURL());          
                    // Each new span keeps the original link's start and end, with exclusive bounds
                    // so text inserted at the edges does not join the link.
                    style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);      
                }      
                messageText.setText(style);    
            }  
            
        	// Concatenating with "" turns a missing extra into the text "null", so only an
        	// explicitly empty caption counts as no button.
        	okButton.setText(""+extras.getString("okbtntxt"));
        	cancelButton.setText(""+extras.getString("cancelbtntxt"));
        	// 图标显示
        	int iconType = extras.getInt("icontype");
     	    resultvalue = extras.getString("resultvalue");
     	    resultcode = extras.getInt("resultCode");
     	    // Icon type 0, which is also the value when the extra is absent, shows the unknown
     	    // icon, 1 the warning, 2 the ok icon; any other value removes the icon from the
     	    // layout.
     	    switch(iconType)
     	    {
     	    	case 0:
     	    		iconView.setImageResource(R.drawable.unknown);
     	    		break;
     	    	case 1:
     	    		iconView.setImageResource(R.drawable.warning);
     	    		break;
     	    	case 2:
     	    		iconView.setImageResource(R.drawable.ok);
     	    		break;
     	    	default:
     	    		iconView.setVisibility(View.GONE);
     	    		break;
     	    }

     	    if (okButton.getText().equals("")) {
				// 没有任何按钮，只显示信息窗口
				RelativeLayout buttonlayout = findViewById(R.id.buttonlayout);
				buttonlayout.setVisibility(View.GONE);

				// onTouch closes on ACTION_DOWN, so in this mode any tap on the box dismisses it.
				mainLayout.setOnTouchListener(this);
				messageText.setOnTouchListener(this); // the text fills the box and would take the touch

				mTimeHandler = new Handler();
				mTimeHandler.postDelayed(new Runnable() {
					public void run() {
						if (Messagebox.this.isFinishing()) // 监测Activity是否还存活
							return;
						finish();
						overridePendingTransition(-1, -1);
						mTimeHandler.removeCallbacks(this);
					}
				}, 20000); // 20 秒后执行Runnable中的run方法

     	    } else {
     	    	okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("resultvalue",resultvalue);
						// A resultCode of 0 or a missing one gives the caller 200; a resultCode of
						// 5 gives 5.
						setResult(resultcode != 0 ? resultcode : 200, intent);
						closeDialog();
					}
				});

				// 是否有取消按钮
				if (cancelButton.getText().toString().isEmpty()) {
					cancelButton.setVisibility(View.GONE);
				} else {
					// Cancel closes on touch-down through onTouch without calling setResult, so
					// the caller receives RESULT_CANCELED.
					cancelButton.setOnTouchListener(this);
				}
			}
     	    
        }
	}

	@Override  
    public void onDestroy() {  
        super.onDestroy();  
        if (mTimeHandler != null) mTimeHandler.removeCallbacksAndMessages(null);
        
    }  

	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    if (keyCode == KeyEvent.KEYCODE_BACK ) { 
	    	closeDialog();
	        return true; 
	    } 
	    return super.onKeyDown(keyCode, event); 
	}

	/**
	 * Shared by the return button, Back, OK and touch-to-close; the 20-second timer calls finish
	 * directly with the same transition arguments.
	 */
	public final void closeDialog() {
		finish();
		overridePendingTransition(-1,-1);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			closeDialog();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		}
		return false;
	}

	/**
	 * Takes the place of each plain URLSpan so that a link tap is checked before anything is
	 * launched.
	 */
	public class BrowsableUrlSpan extends ClickableSpan{
		public String url;
		public BrowsableUrlSpan(String url){
			this.url = url;
		}
		@Override
		public void onClick(View view) {
			Uri uri = Uri.parse(url);
			// 启动浏览器  
			Intent intent = new Intent();
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setData(uri);   
			PackageManager packageManager = Messagebox.this.getPackageManager();     
			// The VIEW intent carries the BROWSABLE and DEFAULT categories and starts only if
			// queryIntentActivities finds at least one match, so a tap on an address no installed
			// app handles does nothing.
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent,     
					0);   
			if(list.size() > 0) {     
				Messagebox.this.startActivity(intent);             
			}
		}
	}
}
