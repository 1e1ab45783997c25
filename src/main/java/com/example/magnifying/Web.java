/*
 * Displays a web page in a WebView, taking its address from the "url" extra and an optional
 * "headtitle" for the title bar. A progress bar follows loading and hides when a page finishes or
 * fails; on error the bundled 404 page is shown with a retry button that reloads the failing
 * address. JavaScript is on and caching off, and onDestroy clears and destroys the view.
 */
package com.example.magnifying;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

@SuppressLint("SetJavaScriptEnabled")
public class Web extends Activity {

	public WebView webView;
	public ProgressBar progressBar;
	public Button retryBtn;// 网络加载失败的重试按钮
	/**
	 * Holds the address to load: the "url" extra at start, then the last failing URL so retry
	 * reloads it.
	 */
	public String url = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);
		ImageButton back = findViewById(R.id.returnbtn);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Web.this.finish();
			}
		});

		// 给了个重试按钮，有时候网络连接失败，不是你页面的问题，可以尝试再次加载
		retryBtn = findViewById(R.id.noworknettext);
		retryBtn.setVisibility(View.GONE);
		retryBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				retryBtn.setVisibility(View.GONE);
				webView.loadUrl(url);
			}
		});

		progressBar = findViewById(R.id.progressBar1);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		webView = findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		// Caching is turned off both ways, so every load and retry fetches from the network.
		webView.getSettings().setAppCacheEnabled(false);// 关闭缓存
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存

		webView.setWebChromeClient(new WebChromeClient() {

			// 网页加载完成进度
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			// webView载入页面完毕
			@Override
			public void onPageFinished(WebView view, String url) {
				// This also fires for the offline 404 page, hiding the bar again.
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			// 网络出错,加载离线页面并允许重新请求
			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				progressBar.setVisibility(View.GONE);

				// 加载离线html页面
				webView.loadUrl("file:///android_asset/404.html");
				retryBtn.setVisibility(View.VISIBLE);
				// Saving failingUrl means retry reloads the page that failed, which may be one
				// reached by a link rather than the starting address.
				Web.this.url = failingUrl;
			}

			// 页面内跳转时重新显示进度条
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);

				// Returning false lets the WebView load the link itself; only the progress bar is
				// reset.
				return false;
			}
		});

		TextView title  = findViewById(R.id.navigationTitle);

		// 接收intent参数
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("url");

			// headtitle is optional; without it the layout's own title text stays.
			if(extras.getString("headtitle") != null){
				title.setText(extras.getString("headtitle"));    //网页的标题
			}
		}

		webView.loadUrl(url);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears state and destroys the WebView after super.onDestroy; nulling the field keeps the
		// destroyed view from being reused.
		webView.clearCache(true);

		webView.removeAllViews();
		webView.clearHistory();
		webView.clearAnimation();
		webView.clearDisappearingChildren();
		webView.clearFormData();
		webView.clearMatches();
		webView.destroy();
		webView = null;

		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
