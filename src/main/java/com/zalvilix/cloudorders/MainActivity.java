package com.zalvilix.cloudorders;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(ProcessMessageService.createProcessMsgIntent(this, 5, MessageService.class.getName()));
	}
}
