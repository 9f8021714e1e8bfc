package com.zalvilix.cloudorders;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
	private static final String PAGE = "public/getnewmessage.php";
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private volatile String answer = "[]";
	private Application app;
	private HttpServer server;
	private String sip;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = answer.getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		sip = "127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void settings(String... fieldsAndValues) {
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			helper().getWritableDatabase().execSQL("insert or replace into tbordersetup(paramfield,paramvalue) values(?,?)",
					new Object[] { fieldsAndValues[i], fieldsAndValues[i + 1] });
		}
	}

	private MyDataBaseHelper helper() {
		return MyDataBaseHelper.getDB(app, app.getDir("database", Context.MODE_PRIVATE).getPath() + "/" + DefineData.projectDBName + ".db", null, 1);
	}

	private static String message(String no, String date, String time, int itype) {
		return "{\"spromulgateno\":\"" + no + "\",\"dtdate\":\"" + date + "\",\"dttime\":\"T" + time + "\",\"stitle\":\"Text " + no
				+ "\",\"itype\":" + itype + ",\"messagetitle\":\"Title " + no + "\",\"phpfile\":\"public/viewmessage.php?spromulgateno=" + no + "\"}";
	}

	private void poll(int interval) {
		Intent intent = ProcessMessageService.createProcessMsgIntent(app, interval, MessageService.class.getName());
		Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> storedMessages() {
		List<String> rows = new ArrayList<>();
		Cursor cursor = helper().getReadableDatabase().rawQuery("select spromulgateno,dtdate,dttime,stitle,itype,imsgtype from tbsmobilemessage order by spromulgateno", null);
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getString(3) + " " + cursor.getString(4) + " " + cursor.getString(5));
		}
		cursor.close();
		return rows;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void pollStoresNewMessagesNotifiesAndAsksFromTheNewest() {
		settings("sip", sip, "cust", "C1", "appsetup", "ynyextra");
		answer = "[" + message("M1", "2026-12-01", "08:00:00", 1) + "," + message("M2", "2026-12-02", "09:30:00", 3) + "]";
		poll(5);

		assertEquals("/cos/" + PAGE + "?msgkind=yny&custno=C1&spromulgateno=&maxdttime=&maxdtdate=&sysver=2", requests.get(0));
		assertEquals(List.of("M1 2026-12-01 T08:00:00 Text M1 0 1", "M2 2026-12-02 T09:30:00 Text M2 0 3"), storedMessages());
		List<Notification> posted = notifications();
		assertEquals(2, posted.size());
		for (Notification n : posted) {
			String no = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().substring("Title ".length());
			assertEquals("Text " + no, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(app.getString(R.string.new_message_ticker), n.tickerText.toString());
			assertEquals(R.drawable.ic_message, n.getSmallIcon().getResId());
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(ViewMessageActivity.class.getName(), open.getComponent().getClassName());
			assertEquals("public/viewmessage.php?spromulgateno=" + no + "&dbname=cos&restartAppClass=" + MainActivity.class.getName() + "&iscos=y",
					open.getStringExtra("jumpUrl"));
			assertEquals(sip, open.getStringExtra("serverIp"));
			assertEquals("cos", open.getStringExtra("serverProjectName"));
		}

		answer = "[]";
		poll(5);
		assertEquals("/cos/" + PAGE + "?msgkind=yny&custno=C1&spromulgateno=M2&maxdttime=09:30:00&maxdtdate=2026-12-02&sysver=2", requests.get(1));
		assertEquals(2, storedMessages().size());
	}

	@Test
	public void oneTimeMessagesAreAcknowledgedInOneRequest() {
		settings("sip", sip, "cust", "C1");
		answer = "[" + message("M1", "2026-12-01", "08:00:00", 2) + "," + message("M2", "2026-12-01", "09:00:00", 1) + ","
				+ message("M3", "2026-12-01", "10:00:00", 2) + "]";
		poll(5);

		assertEquals(2, requests.size());
		assertEquals("/cos/" + PAGE + "?opt=del&msgnostr=M1,M3", requests.get(1));
	}

	@Test
	public void intervalSettingReschedulesTheService() {
		settings("chkt", "60");
		poll(5);

		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(60000, alarm.getIntervalMs());
		Intent start = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MessageService.class.getName(), start.getComponent().getClassName());
		assertEquals(60, start.getIntExtra("msgTimeInterval", 0));
	}

	@Test
	public void intervalUnchangedOrTooShortSetsNoAlarm() {
		settings("chkt", "30");
		poll(30);
		settings("chkt", "4");
		poll(5);

		assertTrue(alarms().isEmpty());
	}

	@Test
	public void notificationOpensTheMessagePage() {
		settings("sip", sip, "cust", "C1");
		answer = "[" + message("M1", "2026-12-01", "08:00:00", 1) + "]";
		poll(5);

		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		ViewMessageActivity activity = Robolectric.buildActivity(ViewMessageActivity.class, open).setup().get();
		WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://" + sip + "/cos/public/viewmessage.php?spromulgateno=M1&dbname=cos&restartAppClass="
				+ MainActivity.class.getName() + "&iscos=y", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void launchStartsTheMessageService() {
		Robolectric.buildActivity(MainActivity.class).setup();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
		assertEquals(5, started.getIntExtra("msgTimeInterval", 0));
	}

	@Test
	public void noCustomerNumberMakesNoRequest() {
		settings("sip", sip);
		answer = "[" + message("M1", "2026-12-01", "08:00:00", 1) + "]";
		poll(5);

		assertTrue(requests.isEmpty());
		assertTrue(storedMessages().isEmpty());
	}

	@Test
	public void badServerStoresNothingAndTheServiceKeepsPolling() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		settings("sip", "127.0.0.1:" + closedPort, "cust", "C1");
		poll(5);
		settings("sip", sip);
		answer = "<html>Server error</html>";
		poll(5);

		assertEquals(1, requests.size());
		assertTrue(storedMessages().isEmpty());
		assertTrue(notifications().isEmpty());

		answer = "[" + message("M1", "2026-12-01", "08:00:00", 1) + "]";
		poll(5);
		assertEquals(1, storedMessages().size());
	}
}
