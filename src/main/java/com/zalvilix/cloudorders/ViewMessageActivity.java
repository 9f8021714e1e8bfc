package com.zalvilix.cloudorders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class ViewMessageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		Intent intent = getIntent();
		webView.loadUrl("http://" + intent.getStringExtra("serverIp") + "/" + intent.getStringExtra("serverProjectName") + "/" + intent.getStringExtra("jumpUrl"));
	}
}
