/*
 * Polls a server for new messages on a repeating alarm and shows each one as a notification. Each
 * start intent carries msgTimeInterval. onStart runs a FetchDataTask in the background, which
 * reads the server address, customer number and message kind from the local tbordersetup table. It
 * sends the newest stored message's number, time and date, stores the returned messages in
 * tbsmobilemessage, raises a notification for each, and reports type-2 messages back to the
 * server. mCheckTimeChange then compares the stored "chkt" interval with the intent's interval
 * and, when it differs and exceeds 5, replaces the alarm that restarts this service.
 */
package com.zalvilix.cloudorders;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessMessageService extends Service{
	/**
	 * Taken from the start intent, 5 when the extra is missing; cancelIntent uses it again to
	 * rebuild the scheduling PendingIntent.
	 */
	private int msgTimeInterval;//秒
	/**
	 * Static, so it keeps counting across service instances in the process; it is both the
	 * notification id and the PendingIntent request code, rising by one per message from 1000.
	 */
	private static int notifyid=1000;
	/**
	 * The service class name, icon, ticker string id and target activity class must be filled in
	 * by a subclass before messages arrive, because they feed the alarm intent and every
	 * notification.
	 */
	protected String thisMsgServiceName="";
	protected int appIconId=0;
	protected int tickerId=0;
	protected String viewMessageActivityClassName;
	/**
	 * Only the opt=del acknowledgement uses this; the fetch URL writes its path out in full.
	 */
	protected String requestUrl="/public/getnewmessage.php";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// With a null intent nothing is fetched and the alarm is not checked.
		if (intent!=null) {
			msgTimeInterval=intent.getIntExtra("msgTimeInterval", 5);
			// The fetch runs asynchronously, so mCheckTimeChange below usually runs before it
			// finishes; the two share only the database.
			new FetchDataTask().execute();
			mCheckTimeChange();//检查时间间隔变化
		} else {
			Log.d("intent is null","intent is null");
		}
	}
	
	/**
	 * 空实现,子类可覆盖
	 * */
	protected void restartSelf() {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	private class FetchDataTask extends AsyncTask<Object, Integer, String> {

		JSONArray msgArray;
		String serverIp="";
		Integer newTime=0;
		
		@Override
		protected String doInBackground(Object... params) {
			
			msgArray=null;
			
			MyDataBaseHelper dbHelper = MyDataBaseHelper.getDB(ProcessMessageService.this, getApplicationContext().getDir("database",MODE_PRIVATE).getPath() + "/" + DefineData.projectDBName + ".db", null, 1);
			try {

				Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select paramvalue from tbordersetup where paramfield=?", new String[]{"sip"});
				if (cursor.moveToFirst()) {
					serverIp=cursor.getString(0);
				}
				
				String maxDtDate="";
				String maxDtTime="";
				String maxSpromulgateno="";
				
				try {
					cursor.close();
					cursor = dbHelper.getReadableDatabase().rawQuery("select spromulgateno,dttime,dtdate from tbsmobilemessage order by dtdate desc ,dttime desc limit 1", null);
					if (cursor.moveToFirst()) {
						maxSpromulgateno=cursor.getString(0);
						// The stored time loses its first character before being sent; if any
						// column read fails, only the date is reset to empty.
						maxDtTime=cursor.getString(1).substring(1);
						maxDtDate=cursor.getString(2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					maxDtDate="";
				}
				cursor.close();

				String custno ="";
				cursor = dbHelper.getReadableDatabase().rawQuery("select paramvalue from tbordersetup where paramfield=?", new String[]{"cust"});
				if (cursor.moveToFirst()) {
					custno=cursor.getString(0);
				}
				cursor.close();
				
				String flag="yyy";
				cursor = dbHelper.getReadableDatabase().rawQuery("select paramvalue from tbordersetup where paramfield=?", new String[]{"appsetup"});
				if (cursor.moveToFirst()) {
					// Only the first three characters are sent as msgkind, "yyy" when the row is
					// absent; a shorter value throws into the outer catch and skips the request.
					flag=cursor.getString(0).substring(0, 3);
				}
				cursor.close();

				newTime=newTime*1000;
				
				String cosSys="";
				// sysver=2 only for the "cos" database, otherwise 1.
				if ("cos".equals(DefineData.projectDBName)) {
					cosSys="&sysver=2";
				} else {
					cosSys="&sysver=1";
				}
				
				Log.d("ProcessMessageService", "msgTimeInterval:"+msgTimeInterval);
				Log.d("ProcessMessageService", "dbName:"+DefineData.projectDBName);
				Log.d("ProcessMessageService", "custno:"+custno);
				Log.d("ProcessMessageService", "flag:"+flag);
				
				// Without both values no request is made, msgArray stays null and nothing below
				// runs.
				if (!("".equals(serverIp)) && !("".equals(custno))) {//服务器地址和客户号都已设置
					URL url = new URL("http://" + serverIp + "/"+DefineData.serverProjectName+"/public/getnewmessage.php?msgkind="+flag+"&custno="+custno+"&spromulgateno="+maxSpromulgateno+"&maxdttime="+maxDtTime+"&maxdtdate="+maxDtDate+cosSys);
					HttpURLConnection tcp = (HttpURLConnection) url.openConnection();
					try {
						tcp.setConnectTimeout(5000);//等待超时5秒
						tcp.setReadTimeout(5000);//读取超时5秒
						InputStreamReader is = new InputStreamReader(tcp.getInputStream());
						BufferedReader br = new BufferedReader(is);
						String result = "";
						String line = "";
						// Lines are joined without separators and must form one JSON array; any
						// other body throws and leaves msgArray null.
						while ((line = br.readLine()) != null) {
							result += line;
						}
						is.close();
						msgArray=new JSONArray(result);
					} finally {
						tcp.disconnect();
					}
				}
				
				Log.d("MyServFetchTaskURLrep", "msgArray:"+msgArray);

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (msgArray!=null) {
				String mIsCos="n";
				if (DefineData.isCos) {
					mIsCos="y";
				}
				String msgnostr="";
				for (int i = 0; i < msgArray.length(); i++) {
					try {
						
						JSONObject json = (JSONObject) msgArray.get(i);
						
						dbHelper = MyDataBaseHelper.getDB(ProcessMessageService.this, getApplicationContext().getDir("database",MODE_PRIVATE).getPath() + "/" + DefineData.projectDBName + ".db", null, 1);
						// Deleting by number first means a message received again replaces its row
						// instead of duplicating it; the itype column is stored as 0 while the
						// JSON itype goes to imsgtype.
						dbHelper.getReadableDatabase().execSQL("delete from tbsmobilemessage where spromulgateno=?", new Object[] { json.getString("spromulgateno") });
						dbHelper.getReadableDatabase().execSQL("insert into tbsmobilemessage(spromulgateno,dtdate,dttime,stitle,itype,imsgtype)values(?,?,?,?,?,?)", new Object[] { json.getString("spromulgateno"),json.getString("dtdate"),json.getString("dttime"),json.getString("stitle"), 0, json.getString("itype") });
						
						NotificationManager notifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
						Intent intent = new Intent();
						intent.setClassName(ProcessMessageService.this, viewMessageActivityClassName);//跳转页面
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The extras appended here start with "&", so phpfile is expected to carry
						// its own query string.
						intent.putExtra("jumpUrl", json.getString("phpfile")+"&dbname="+DefineData.projectDBName+"&restartAppClass="+DefineData.mainActiveFullName+"&iscos="+mIsCos);
						intent.putExtra("serverIp", serverIp);
						intent.putExtra("serverProjectName", DefineData.serverProjectName);
						// A distinct request code per notification, with FLAG_UPDATE_CURRENT,
						// keeps each notification's own jumpUrl.
						PendingIntent pendingIntent = PendingIntent.getActivity(ProcessMessageService.this, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						Notification notification= new Notification.Builder(ProcessMessageService.this)
								.setAutoCancel(true)
								.setTicker(getString(tickerId))//跑马灯显示
								.setSmallIcon(appIconId)
								.setContentTitle(json.getString("messagetitle"))
								.setContentText(json.getString("stitle"))
								.setDefaults(Notification.DEFAULT_SOUND)
								.setWhen(System.currentTimeMillis())
								.setContentIntent(pendingIntent)//设置内容点击意图
								.build();
						notifyManager.notify(notifyid, notification);
						
						notifyid=notifyid+1;
						
						// Type-2 numbers are joined with commas, e.g. "A" then "B" gives "A,B"; a
						// JSONException skips the rest of that element only.
						if (json.getInt("itype")==2) {
							if ("".equals(msgnostr)) {
								msgnostr=json.getString("spromulgateno");
							} else {
								msgnostr=msgnostr+","+json.getString("spromulgateno");
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				try {
					// One request acknowledges every collected number; the response body is
					// discarded and errors are only logged.
					if (!"".equals(msgnostr)) {
						URL url = new URL("http://" + serverIp + "/"+DefineData.serverProjectName+requestUrl+"?opt=del&msgnostr="+msgnostr);
						HttpURLConnection tcp = (HttpURLConnection) url.openConnection();
						InputStreamReader is = new InputStreamReader(tcp.getInputStream());
						is.close();
						tcp.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
	}

	/**
	 * Builds the explicit intent used both to schedule and to cancel the alarm, so both sides name
	 * the same component.
	 */
	public static Intent createProcessMsgIntent(Context context,int msgTimeInterval,String className) {
		Intent intent = new Intent();
		intent.setClassName(context, className);
		intent.putExtra("msgTimeInterval", msgTimeInterval);
		return intent;
	}
	
	/**
	 * 实时跟踪数据表中时间间隔信息,有变化时取消原闹钟并按新间隔重新设置;
	 */
	private void mCheckTimeChange(){
		try {
			
			// Starting from the current interval means a missing "chkt" row counts as no change.
			Integer newTime=msgTimeInterval;
			
			MyDataBaseHelper dbHelper = MyDataBaseHelper.getDB(ProcessMessageService.this, getApplicationContext().getDir("database", MODE_PRIVATE).getPath() + "/" + DefineData.projectDBName + ".db", null, 1);
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select paramvalue from tbordersetup where paramfield=?", new String[]{"chkt"});
			if (cursor.moveToFirst()) {
				// A non-numeric value throws into the catch below, leaving the alarm as it is.
				newTime=Integer.valueOf(cursor.getString(0));
			}
			Log.d("mCheckTimeChange", "newTime:"+newTime);

			cursor.close();

			if (newTime.compareTo(msgTimeInterval)!=0) {
				
				// Example: interval 5 and "chkt" 30 cancels the old alarm and repeats every 30000
				// ms from elapsed time 0, which is already past, so it fires at once; that intent
				// carries 30, so the next check sees no change. Values of 5 or less are ignored.
				if(newTime > 5)
				{
					cancelIntent();
					
					AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
					Intent intent = createProcessMsgIntent(getApplicationContext(), newTime, thisMsgServiceName);
					PendingIntent sender = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, newTime*1000, sender);//循环动作间隔 单位:毫秒
				}
			}
			
			dbHelper.close();

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("yy-------", "this:"+this);
			Log.d("yy-------", "path:"+getApplicationContext().getDir("database", MODE_PRIVATE).getPath());
			Log.d("yy-------", "dbName:"+DefineData.projectDBName);
			Log.d("yy-------", "msgTimeInterval:"+msgTimeInterval);
		}
	}
	
	 /**
     * cancelIntent:(停止循环动作). <br/>
     */
	private void cancelIntent(){
		
		Log.d("cancelIntent", "cancelIntent");

		// Request code 0 and the same component match the PendingIntent created in
		// mCheckTimeChange.
		AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);//停止动作与开始动作必须使用相同的PendingIntent才有效
		Intent intent = createProcessMsgIntent(getApplicationContext(), msgTimeInterval, thisMsgServiceName);
		PendingIntent sender = PendingIntent.getService(getApplicationContext(), 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarm.cancel(sender);
	}
	
}
