package com.zalvilix.cloudorders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class MyDataBaseHelper extends SQLiteOpenHelper {

	private static final Map<String, MyDataBaseHelper> helpers = new HashMap<String, MyDataBaseHelper>();

	/**
	 * 同一数据库文件共用一个帮助类和连接,后台取数线程和主线程都可使用
	 * */
	public static synchronized MyDataBaseHelper getDB(Context context, String name, CursorFactory factory, int version) {
		MyDataBaseHelper helper = helpers.get(name);
		if (helper == null) {
			helper = new MyDataBaseHelper(context.getApplicationContext(), name, factory, version);
			helpers.put(name, helper);
		}
		return helper;
	}

	private MyDataBaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table tbordersetup(paramfield text primary key, paramvalue text)");
		db.execSQL("create table tbsmobilemessage(spromulgateno text, dtdate text, dttime text, stitle text, itype integer, imsgtype text)");
	}

	/**
	 * 共用的连接不关闭:一个调用者的close()不能中断另一个线程正在进行的查询
	 * */
	@Override
	public void close() {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
