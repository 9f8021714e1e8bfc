package com.zalvilix.cloudorders;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app in its host, Robolectric, against the order-server stand-in (run.sh starts both); not a test.
 * Does the user's part (the settings, from -Dport, -Dcust, -Dappsetup, -Dchkt) and the host's (starting the service
 * that the launcher asks for, running its fetch, firing the alarm once), and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void run() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = MyDataBaseHelper.getDB(app, app.getDir("database", Context.MODE_PRIVATE).getPath() + "/" + DefineData.projectDBName + ".db", null, 1).getWritableDatabase();
		String[][] settings = { { "sip", "127.0.0.1:" + System.getProperty("port") }, { "cust", System.getProperty("cust", "C001") },
				{ "appsetup", System.getProperty("appsetup", "yyy") }, { "chkt", System.getProperty("chkt", "60") } };
		for (String[] setting : settings) {
			db.execSQL("insert into tbordersetup(paramfield,paramvalue) values(?,?)", setting);
			System.out.println("setting " + setting[0] + " = " + setting[1]);
		}

		Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = shadowOf(app).getNextStartedService();
		System.out.println("MainActivity started " + intent.getComponent().getClassName() + " with msgTimeInterval " + intent.getIntExtra("msgTimeInterval", 0));
		int seen = poll(app, db, intent, 0, "first poll");

		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		if (alarm == null) {
			System.out.println("alarm: none set");
		} else {
			intent = shadowOf(alarm.operation).getSavedIntent();
			System.out.println("alarm: every " + alarm.getIntervalMs() + " ms starts " + intent.getComponent().getClassName()
					+ " with msgTimeInterval " + intent.getIntExtra("msgTimeInterval", 0));
		}
		poll(app, db, intent, seen, "second poll");
	}

	private static int poll(Application app, SQLiteDatabase db, Intent intent, int seen, String name) {
		Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		System.out.println("== " + name + ": " + (notifications.size() - seen) + " new notification(s)");
		for (Notification n : notifications.subList(seen, notifications.size())) {
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			System.out.println("notification: title '" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "', text '" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ "', ticker '" + n.tickerText + "', opens " + open.getComponent().getClassName() + " with jumpUrl " + open.getStringExtra("jumpUrl"));
		}
		Cursor cursor = db.rawQuery("select spromulgateno,dtdate,dttime,stitle,itype,imsgtype from tbsmobilemessage order by dtdate,dttime", null);
		System.out.println("tbsmobilemessage: " + cursor.getCount() + " row(s)");
		while (cursor.moveToNext()) {
			System.out.println("  " + cursor.getString(0) + " | " + cursor.getString(1) + " | " + cursor.getString(2) + " | " + cursor.getString(3)
					+ " | itype " + cursor.getString(4) + " | imsgtype " + cursor.getString(5));
		}
		cursor.close();
		return notifications.size();
	}
}
