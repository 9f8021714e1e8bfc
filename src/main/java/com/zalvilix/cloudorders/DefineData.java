package com.zalvilix.cloudorders;

public class DefineData {
	public static final String projectDBName="cos";//数据库文件名,也作为dbname传给服务器
	public static final String serverProjectName="cos";//服务器上的项目目录
	public static final boolean isCos=true;
	public static final String mainActiveFullName="com.zalvilix.cloudorders.MainActivity";
}
