/*
 * Holds the SQLite table names, the CREATE TABLE statements built from them and, in nested
 * classes, the column names those statements use, so schema text and column keys come from one
 * place. Each statement is concatenated from the column constants when the class loads, so
 * renaming a constant changes the statement too. DBOpenHelper runs some of these statements, plus
 * an ALTER built from CHAT_USER_INFO_TABLE and ChatUserColumns.ACCOUNT, while stepping the schema
 * version up.
 */
package com.zaldario.app.db;

public class DBConstantDefine {
	
	/**
	 * The create strings here and the ALTER TABLE statement in DBOpenHelper both use these table
	 * names, so a rename must keep them in step; existing databases keep the old table name, since
	 * no version step renames tables.
	 */
	public static final String CONVERSATION_TABLE = "tab_conversation";
	public static final String MESSAGE_TABLE = "tab_message";
	public static final String NEW_AFFAIR_TABLE = "tab_new_affair";
	public static final String USER_INFO_TABLE = "tab_user_info";
	public static final String CHAT_USER_INFO_TABLE = "tab_chat_user_info";
	public static final String TOPIC_LIKED_TABLE = "tab_topic_like";
	public static final String BLOG_IMAGE_TABLE = "tab_blog_image";
	public static final String BLOG_CONTENT_TABLE = "tab_blog_content";
	
	/**
	 * Every create statement uses IF NOT EXISTS, so running it against a database that already has
	 * the table is a no-op rather than an error. Its id column is INTEGER PRIMARY KEY
	 * AUTOINCREMENT, which SQLite fills with a rising rowid when an insert leaves it out.
	 */
	public static final String create_table_conversation = "CREATE TABLE IF NOT EXISTS "+ CONVERSATION_TABLE + " ("
			   + ConversationColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	           + ConversationColumns.USER_ID + " VARCHAR(24),"
	           + ConversationColumns.USER_NAME + " VARCHAR(32),"
	           + ConversationColumns.USER_PIC + " VARCHAR(256));";
	
	/**
	 * conversationId is a plain INTEGER with no FOREIGN KEY clause, so SQLite does not tie message
	 * rows to tab_conversation rows.
	 */
	public static final String create_table_message = "CREATE TABLE IF NOT EXISTS "+ MESSAGE_TABLE + " ("
	           + MessageColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	           + MessageColumns.CONVERSATION_ID + " INTEGER,"
	           + MessageColumns.CONVERSATION_CONTENT + " VARCHAR(512),"
	           + MessageColumns.CONVERSATION_TIME + " VARCHAR(24),"
	           + MessageColumns.STATE + " VARCHAR(1));";
	
	/**
	 * SQLite does not enforce declared lengths such as VARCHAR(64): a longer string is stored
	 * whole, and the type only gives the column TEXT affinity.
	 */
	public static final String create_table_new_affair = "CREATE TABLE IF NOT EXISTS "+ NEW_AFFAIR_TABLE + " ("
	           + NewAffairColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	           + NewAffairColumns.AFFAIR_ID + " VARCHAR(64),"
	           + NewAffairColumns.USER_ID + " VARCHAR(64),"
	           + NewAffairColumns.AFFAIR_TYPE + " INTEGER,"
	           + NewAffairColumns.FROM_USER_ID + " VARCHAR(64),"
	           + NewAffairColumns.FROM_USER_NAME + " VARCHAR(128),"
	           + NewAffairColumns.FROM_USER_HEAD_PIC + " VARCHAR(256),"
	           + NewAffairColumns.MAIN_ID + " VARCHAR(64),"
	           + NewAffairColumns.SUB_ID + " VARCHAR(64),"
	           + NewAffairColumns.REFER_DESC + " VARCHAR(256),"
	           + NewAffairColumns.PIC_URL + " VARCHAR(256),"
			   + NewAffairColumns.AFFAIR_CONTENT + " VARCHAR(512),"
			   + NewAffairColumns.CREATE_TIME + " VARCHAR(64));";
	
	/**
	 * Counts such as blog_num are INTEGER, while flags such as gender are one-character text.
	 * Editing this string changes only databases created after the edit, because IF NOT EXISTS
	 * skips an existing table.
	 */
	public static final String create_table_user_info = "CREATE TABLE IF NOT EXISTS "+ USER_INFO_TABLE + " ("
	           + UserInfoColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	           + UserInfoColumns.USER_ID + " VARCHAR(64),"
	           + UserInfoColumns.USER_FLAG + " VARCHAR(64),"
	           + UserInfoColumns.MOBILE_NUM + " VARCHAR(12),"
	           + UserInfoColumns.HEAD_PIC + " VARCHAR(256),"
	           + UserInfoColumns.NICK + " VARCHAR(128),"
	           + UserInfoColumns.SIGN + " VARCHAR(256),"
	           + UserInfoColumns.GENDER + " VARCHAR(1),"
	           + UserInfoColumns.BIRTHDAY + " VARCHAR(16),"
	           + UserInfoColumns.VOCATION + " VARCHAR(64),"
	           + UserInfoColumns.UNIVERSITY + " VARCHAR(128),"
	           + UserInfoColumns.TAGS + " VARCHAR(64),"
	           + UserInfoColumns.INTEREST + " VARCHAR(256),"
			   + UserInfoColumns.BLOG_NUM + " INTEGER,"
			   + UserInfoColumns.FOLLOW_NUM + " INTEGER,"
			   + UserInfoColumns.FANS_NUM + " INTEGER,"
			   + UserInfoColumns.PLAY_NUM + " INTEGER,"
			   + UserInfoColumns.UPLOAD_LOGO_STATE + " VCHAR(1),"
			   + UserInfoColumns.SEND_STATE + " VCHAR(1));";
	
	/**
	 * This statement has no account column. DBOpenHelper's version 4 step adds
	 * ChatUserColumns.ACCOUNT with ALTER TABLE, and a fresh install runs that step after this one,
	 * so adding the column here would make the ALTER fail with a duplicate column.
	 */
	public static final String create_table_chat = "CREATE TABLE IF NOT EXISTS "+ CHAT_USER_INFO_TABLE + " ("
	           + ChatUserColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	           + ChatUserColumns.USER_ID + " TEXT,"
	           + ChatUserColumns.USER_NAME + " TEXT,"
	           + ChatUserColumns.USER_PIC + " TEXT);";
	
	public static final String create_table_topic_like = "CREATE TABLE IF NOT EXISTS "+ TOPIC_LIKED_TABLE + " ("
	           + TopicLikedColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	           + TopicLikedColumns.ACCOUNT + " TEXT,"
	           + TopicLikedColumns.TOPIC_ID + " TEXT,"
	           + TopicLikedColumns.BLOG_ID + " TEXT);";
	
	public static final String create_table_blog_image = "CREATE TABLE IF NOT EXISTS "+ BLOG_IMAGE_TABLE + " ("
	           + BlogImageColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	           + BlogImageColumns.ACCOUNT + " TEXT,"
	           + BlogImageColumns.PIC_ID + " TEXT,"
	           + BlogImageColumns.PIC_PATH + " TEXT,"
	           + BlogImageColumns.CREATE_TIME + " TEXT);";
	
	/**
	 * showAddress, latitude, longitude and state are declared INTEGER. With INTEGER affinity,
	 * SQLite stores a fractional value such as 31.5 as REAL rather than truncating it.
	 */
	public static final String create_table_blog_content = "CREATE TABLE IF NOT EXISTS "+ BLOG_CONTENT_TABLE + " ("
	           + BlogContentColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	           + BlogContentColumns.ACCOUNT + " TEXT,"
	           + BlogContentColumns.CREATE_TIME + " TEXT,"
	           + BlogContentColumns.CONTENT + " TEXT,"
	           + BlogContentColumns.SHOW_ADDRESS + " INTEGER,"
	           + BlogContentColumns.LATITUDE + " INTEGER,"
	           + BlogContentColumns.LONGITUDE + " INTEGER,"
	           + BlogContentColumns.CITY + " TEXT,"
	           + BlogContentColumns.POI + " TEXT,"
	           + BlogContentColumns.TOPIC_ID + " TEXT,"
	           + BlogContentColumns.STATE + " INTEGER);";
	
	/**
	 * Each nested class lists the column names of one table. ID is "id" in every one, so a query
	 * joining two of these tables must qualify it with the table name.
	 */
	public static final class ConversationColumns{
		public static final String ID="id";//自增 key
		public static final String USER_ID="userId";// 用户ID
		public static final String USER_NAME="userName";// 用户名
		public static final String USER_PIC="userPic";//用户头像
	}
	
	public static final class MessageColumns{
		public static final String ID="id";//自增
		public static final String CONVERSATION_ID="conversationId";//对话ID
		public static final String CONVERSATION_CONTENT="conversationContent";//对话内容
		public static final String CONVERSATION_TIME="conversationTime";//对话时间
		public static final String STATE="state";//消息状态
	}
	
	public static final class NewAffairColumns{
		public static final String ID="id";//自增
		public static final String AFFAIR_ID="affairId";//未读红点事务ID
		public static final String USER_ID="userId";//接收人ID
		public static final String AFFAIR_TYPE="affairType";//事务类型
		public static final String FROM_USER_ID="fromUserId";//发送人ID
		public static final String FROM_USER_NAME="fromUserName";//发送人
		public static final String FROM_USER_HEAD_PIC="fromUserHeadPic";//发送人头像
		public static final String MAIN_ID="mainId";//主题ID
		public static final String SUB_ID="subId";//评论ID
		public static final String REFER_DESC="referDesc";//主题或评论内容
		public static final String PIC_URL="picUrl";//图片链接
		public static final String AFFAIR_CONTENT="affairContent";//评论
		/**
		 * Unlike the createTime columns of the blog tables, this name is snake_case, so code
		 * reading the column must use this constant rather than a shared name.
		 */
		public static final String CREATE_TIME="create_time";//创建时间
	}
	
	public static final class UserInfoColumns {
		public static final String ID="id";//自增
		public static final String USER_ID = "userId";				//用户id
		public static final String USER_FLAG = "userFlag";			//用户ID标记
		public static final String MOBILE_NUM = "mobileNum";		//电话号码
		public static final String HEAD_PIC = "head_pic";			//头像地址
		public static final String NICK = "nick";					//昵称
		public static final String SIGN = "sign";					//签名
		public static final String GENDER = "gender";				//性别
		public static final String BIRTHDAY = "birthday";			//出生日期
		public static final String VOCATION = "vocation";			//职业
		public static final String UNIVERSITY = "university";		//学校
		public static final String TAGS = "tags";					//性格标签
		public static final String INTEREST = "interest";			//兴趣标签
		public static final String BLOG_NUM = "blog_num";		    //博客数量
		public static final String FOLLOW_NUM = "follow_num";		//关注数量
		public static final String FANS_NUM = "fans_num";			//粉丝数量
		public static final String PLAY_NUM = "play_num";			//播放数量
		public static final String UPLOAD_LOGO_STATE = "uploadState";//上传logo状态
		public static final String SEND_STATE = "send";			    //上传发送邮件状态
	}
	
	/**
	 * ACCOUNT is the only column here that create_table_chat leaves out; it exists only once
	 * DBOpenHelper's version 4 step has run.
	 */
	public static final class ChatUserColumns{
		public static final String ID="id";		//自增
		public static final String ACCOUNT="account";
		public static final String USER_ID = "userId";
		public static final String USER_NAME = "userName";
		public static final String USER_PIC = "userPic";
	}
	
	public static final class TopicLikedColumns{
		public static final String ID="id";		//自增
		public static final String ACCOUNT="account";
		public static final String TOPIC_ID="topicId";	//topic id
		public static final String BLOG_ID="blogId";	//blog id
	}
	
	public static final class BlogImageColumns{
		public static final String ID="id";		//自增
		public static final String ACCOUNT="account";
		public static final String PIC_ID="picId";			//图片ID
		public static final String PIC_PATH="picPath";		//图片path
		public static final String CREATE_TIME="createTime";
	}
	
	public static final class BlogContentColumns{
		public static final String ID="id";		//自增
		public static final String ACCOUNT="account";
		public static final String CREATE_TIME="createTime";
		public static final String CONTENT="content";				//发布内容
		public static final String SHOW_ADDRESS="showAddress";		//是否显示地址
		public static final String LATITUDE="latitude";				//纬度
		/**
		 * The value starts with a capital letter. SQLite matches column names without regard to
		 * case, so "longitude" in hand-written SQL still finds it.
		 */
		public static final String LONGITUDE="Longitude";			//经度
		public static final String CITY="city";						//地址
		public static final String POI="poi";						//兴趣点
		public static final String TOPIC_ID="topicID"; 				//话题id
		public static final String STATE="state";					//数据状态：0-待发送 1-成功发送
	}
}
