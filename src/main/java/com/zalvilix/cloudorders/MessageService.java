package com.zalvilix.cloudorders;

public class MessageService extends ProcessMessageService {

	@Override
	public void onCreate() {
		super.onCreate();
		thisMsgServiceName = MessageService.class.getName();
		appIconId = R.drawable.ic_message;
		tickerId = R.string.new_message_ticker;
		viewMessageActivityClassName = ViewMessageActivity.class.getName();
	}
}
