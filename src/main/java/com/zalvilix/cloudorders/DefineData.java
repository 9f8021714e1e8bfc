package com.zalvilix.cloudorders;

public class DefineData {
	public static String projectDBName="cos";//数据库文件名,也作为dbname传给服务器
	public static String serverProjectName="cos";//服务器上的项目目录
	public static boolean isCos=true;
	public static String mainActiveFullName="com.zalvilix.cloudorders.MainActivity";
}
