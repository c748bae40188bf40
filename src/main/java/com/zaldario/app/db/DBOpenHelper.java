/*
 * Opens the app's SQLite database and brings its schema to the current version by replaying
 * numbered steps, each creating or altering tables defined in DBConstantDefine. A new database
 * runs every step from version zero; an older one runs only the steps above its stored version.
 */
package com.zaldario.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper{
	
	private static final String TAG = "DBOpenHelper";
	private static final String DBNAME = "zaldario.db";
	/**
	 * Raising this without adding a matching step to onUpgrade would mark databases as upgraded
	 * with no schema change.
	 */
	private static final int CURRENT_DB_VERSION = 6;
	
	public DBOpenHelper(Context context) {
		super(context, DBNAME, null, CURRENT_DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Passing 0 as the old version makes onUpgrade run steps 1 to 6 in order, so a new install
		// builds the same schema as an upgraded one.
		Log.i(TAG, "create database version " + CURRENT_DB_VERSION);
		// 创建最新版本的库
		onUpgrade(db, 0, CURRENT_DB_VERSION);
	}

	/**
	 * The empty body replaces SQLiteOpenHelper's default, which throws, so opening with a lower
	 * version keeps the newer schema as it is.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "update database from " + oldVersion + " to " + newVersion);

		int updatingVersion = oldVersion;
		int upgradeTo = 1;
		
		// A step runs only when the database is below it and the target reaches it; for example,
		// oldVersion 3 skips steps 1 to 3 and runs 4, 5 and 6.
		if(updatingVersion < upgradeTo && newVersion >= upgradeTo){
			Log.i(TAG, "update database: " + upgradeTo);
			//创建用户表
			db.execSQL(DBConstantDefine.create_table_user_info);
			updatingVersion = upgradeTo;
		}
		
		upgradeTo = 2;
		if(updatingVersion < upgradeTo && newVersion >= upgradeTo){
			Log.i(TAG, "update database: " + upgradeTo);
			//创建未读列表查询表
			db.execSQL(DBConstantDefine.create_table_new_affair);
			updatingVersion = upgradeTo;
		}
		
		upgradeTo = 3;
		if(updatingVersion < upgradeTo && newVersion >= upgradeTo){
			Log.i(TAG, "update database: " + upgradeTo);
			//创建聊天用户信息表
			db.execSQL(DBConstantDefine.create_table_chat);
			updatingVersion = upgradeTo;
		}
		
		upgradeTo = 4;
		if(updatingVersion < upgradeTo && newVersion >= upgradeTo){
			Log.i(TAG, "update database: " + upgradeTo);
			//创建聊天用户信息表添加辅助列
			String add_account_column = "ALTER TABLE " + DBConstantDefine.CHAT_USER_INFO_TABLE 
					+ " ADD COLUMN " +  DBConstantDefine.ChatUserColumns.ACCOUNT + " TEXT;";
			db.execSQL(add_account_column);
			updatingVersion = upgradeTo;
		}
		
		upgradeTo = 5;
		if(updatingVersion < upgradeTo && newVersion >= upgradeTo){
			Log.i(TAG, "update database: " + upgradeTo);
			//增加话题点赞表
			db.execSQL(DBConstantDefine.create_table_topic_like);
			updatingVersion = upgradeTo;
		}
		
		upgradeTo = 6;
		if(updatingVersion < upgradeTo && newVersion >= upgradeTo){
			Log.i(TAG, "update database: " + upgradeTo);
			//增加发布博客图片参数表
			db.execSQL(DBConstantDefine.create_table_blog_image);
			//增加发布博客内容表
			db.execSQL(DBConstantDefine.create_table_blog_content);
		}
	}
}
