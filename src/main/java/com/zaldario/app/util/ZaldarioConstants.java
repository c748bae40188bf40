/*
 * Collects the app's shared constants in one class so that every writer and reader of a value uses
 * the same literal: third-party app keys, size, count and timeout limits, integer request codes,
 * and string keys grouped by prefix (INTENT_, SP_, PREF_, ACTION_, REG_). Every field is a static
 * final compile-time constant, so its value is copied into the classes that use it, and those
 * classes must be rebuilt after a value changes. Nothing here is computed at runtime beyond
 * constant arithmetic such as 100L * 1024 * 1024 = 104857600 bytes.
 */
package com.zaldario.app.util;

public class ZaldarioConstants {

  /* 微信相关 */
  public static final String WX_APP_ID = "YOUR_WX_APP_ID";
  /**
   * Kept next to WX_APP_ID; the two are independent literals, and nothing here checks that they
   * belong to the same registration.
   */
  public static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";

  /* 融云相关 */
  public static final String RONG_DEV_APP_KEY = "YOUR_RONG_DEV_APP_KEY";
  /**
   * The development and online keys sit side by side; this class does not choose between them, so
   * whichever caller reads one decides the environment.
   */
  public static final String RONG_ONLINE_APP_KEY = "YOUR_RONG_ONLINE_APP_KEY";

  /* 提交文件相关 */
  public static final String PACKAGE_ENV = "pkg_env";
  // 文件缓存最大大小100M
  public static final long MAX_FILE_CACHE_SIZE = 100L * 1024 * 1024;
  // 发帖图片文件数为9
  public static final int POST_IMAGE_COUNT = 9;
  // 连接超时时间3000ms
  public static final int MAX_CONNECT_TIMEOUT = 3000;
  // UI线程超时时间10000ms
  public static final int MAX_UI_ASYNC_TIMEOUT = 10000;
  // 列表加载的默认数量
  public static final int DATA_COUNT = 20;
  // 更多布拉丝跳转来源-首页
  public static final int MORE_FROM_HOME = 1;
  // 更多布拉丝跳转来源-帖子详情页
  public static final int MORE_FROM_BLOG_DETAIL = 2;

  // 请求相册拿一张图的参数
  public static final int REQUEST_PICTURE = 3;
  // 请求相册拿多张图的参数
  public static final int REQUEST_SELECT_PICTURE = 4;
  // 设置昵称
  public static final int REQUEST_SET_NICK = 3000;
  // 设置个性签名
  public static final int REQUEST_SET_SIGN = 3001;
  // 设置账号
  public static final int REQUEST_SET_ACCOUNT = 3002;
  // 设置性别
  public static final int REQUEST_SET_GENDER = 3003;
  // 设置职业
  public static final int REQUEST_SET_VOCATION = 3004;
  // 设置个人标签
  public static final int REQUEST_SET_TAG = 3005;
  // 设置我的二维码
  public static final int REQUEST_SET_QRCODE = 3006;
  // 设置我的兴趣
  public static final int REQUEST_SET_INTEREST = 3007;
  // 设置头像
  public static final int REQUEST_SET_HEAD = 3008;
  // 发表红人活动
  public static final int REQUEST_POST_PLAY = 3009;
  // 发表日志动弹
  public static final int REQUEST_POST_BLOG = 3010;
  // 设置毕业院校
  public static final int REQUEST_SET_UNIVERSITY = 3011;
  // 设置生日
  public static final int REQUEST_SET_BIRTHDAY = 3012;
  // 切换城市
  public static final int REQUEST_CHAGNE_CITY = 3013;
  // 动弹/评论 举报
  public static final int REQUEST_REPORT = 3014;
  // 删除动弹回调
  public static final int REQUEST_DEL_BLOG = 3015;
  // 普通圈圈展开更多回调
  public static final int REQUEST_MORE = 3016;
  // 从其它地方选择头像
  public static final int REQUEST_HEAD_FROM_OTHER = 3017;
  // 修改圈圈
  public static final int REQUEST_EDIT_TOPIC = 3018;
  // 批量选择图片
  public static final int REQUEST_SELECT_MULTI_PICS = 3019;
  // 设置圈圈类型
  public static final int REQUEST_SET_TOPIC_TYPE = 3020;

  /**
   * The literal value, not the constant name, is what must match between the code that writes a
   * value under this key and the code that reads it.
   */
  public static final String INTENT_USER_NICK = "userNick";
  /**
   * Must stay distinct from every other key put into the same Intent or Bundle, or one value
   * overwrites the other.
   */
  public static final String INTENT_USER_URL = "userUrl";
  /**
   * Unlike SP_CITY ("loc_city"), this value is camelCase, so the two never address the same entry
   * even if both are used for a city.
   */
  public static final String INTENT_CITY_NAME = "cityName";
  // 微信回调
  public static final String INTENT_USER_INFO = "userInfo";
  // POI名称
  public static final int REQUEST_POI_NAME = 2;
  // 活动开始日期
  public static final String POST_ACT_DATE = "postActDate";
  // 活动开始时间
  public static final String POST_ACT_TIME = "postActTime";
  // 活动标题
  public static final String POST_ACT_TITLE = "postActTitle";
  // 活动类型
  public static final String POST_ACT_TYPE = "postActType";
  // 活动简介
  public static final String POST_ACT_INTRO = "postActIntro";
  // 活动图片
  public static final String POST_ACT_IMG = "postActImg";
  // 活动地址
  public static final String POST_ACT_ADDRESS = "postActAddress";
  // 活动对象
  public static final String POST_ACT_PERSON = "postActPerson";
  // 消息
  public static final String INTENT_BLOG_REPLY = "blogReply";
  // 消息
  public static final String INTENT_BLOG_LIKE = "blogLike";
  // 话题
  public static final String INTENT_TOPIC_LIKE = "topicLike";
  // 帖子详情
  public static final String INTENT_BLOG_DETAIL = "blogDetail";
  // 动弹ID
  public static final String INTENT_BLOG_ID = "blogId";
  // 动弹评论数
  public static final String INTENT_BLOG_REPLY_NUM = "blogReplyNum";
  // 小布拉丝主题panel的History
  public static final String INTENT_INTEREST_KEY = "interestKey";
  // 小布拉丝主题panel的History
  public static final String INTENT_INTEREST_VALUE = "interestValue";
  // 会话Id
  public static final String INTENT_CONVERSATION_ID = "conversationId";
  // 会话标题
  public static final String INTENT_CONVERSATION_TITLE = "conversationTitle";
  // 消息ID
  public static final String INTENT_MESSAGE_ID = "messageId";
  // 聊天对象
  public static final String INTENT_CHAT_MSG = "chatMsg";
  // 讨论组名称
  public static final String INTENT_TOPIC_NAME = "topicName";
  // 讨论组owner
  public static final String INTENT_TOPIC_OWNER = "topicOwner";
  // 讨论组ID
  public static final String INTENT_TOPIC_ID = "topicId";
  // 动弹列表界面的动弹对象
  public static final String INTENT_BLOG_BEAN = "blogBean";
  // 评论数
  public static final String INTENT_COMMENT_NUM = "commentNum";
  // 假数据列表
  public static final String PAGE_HOME_BANNER = "home_banner.txt";
  /**
   * Each PAGE_ value is a bare file name with no directory; where the file is read from is left to
   * the code that loads it.
   */
  public static final String PAGE_HOME_MINE = "home_mine.txt";
  public static final String PAGE_HOME_LIST = "home_list.txt";
  public static final String PAGE_HOME_FRIEND = "home_friend.txt";
  public static final String PAGE_HOME_RECOMMEND = "home_recommend.txt";
  /**
   * The find page has its own two files, separate from the home_ set above.
   */
  public static final String PAGE_FIND_LIST = "find_list.txt";
  public static final String PAGE_FIND_LIKE = "find_like.txt";
  // 圈圈详情
  public static final String INTENT_TOPIC_DETAIL = "topicDetail";
  // 活动ID
  public static final String INTENT_PLAY_ID = "playId";
  // 发表布拉丝的分享标题
  public static final String INTENT_TOPIC_TITLE = "topicTitle";
  // 发表布拉丝的分享内容
  public static final String INTENT_TOPIC_DESC = "topicDesc";
  /**
   * Snake_case like INTENT_SET_FROM and INTENT_SET_KEY, unlike most camelCase INTENT_ values; case
   * and underscore must match exactly wherever the key is read.
   */
  public static final String INTENT_HEAD_TYPE = "head_type";
  // 发表布拉丝的图标
  public static final String INTENT_TOPIC_PIC = "topicPic";
  // 聊天图片路径
  public static final String INTENT_FILE_PATH = "imgPath";
  // 图片URL
  public static final String INTENT_PIC_URL = "picUrl";
  // 用户ID字符串
  public static final String INTENT_USER_ID = "userId";
  // 个人设置项
  public static final String INTENT_SET_FROM = "set_from";
  // 个人设置项
  public static final String INTENT_SET_KEY = "set_key";
  // 帖子详情
  public static final String INTENT_PLAY_DETAIL = "playDetail";
  // 动弹来源
  public static final String INTENT_BLOG_FROM = "blogFrom";

  // 个人信息相关
  public static final String REG_NICK = "regNick";
  /**
   * REG_ values follow regNick's camelCase pattern; each must stay unique among them, since two
   * equal literals would address the same entry.
   */
  public static final String REG_SIGN = "regSign";
  public static final String REG_ACCOUNT = "regAccount";
  public static final String REG_SEX = "regSex";
  public static final String REG_JOB = "regJob";
  public static final String REG_TAG = "regTag";
  /**
   * Phone and verification-code keys sit among the profile fields; nothing here separates
   * registration-only keys from editable ones.
   */
  public static final String REG_PHONE = "regPhone";
  public static final String REG_VCODE = "regVcode";
  public static final String REG_INTEREST = "regInterest";
  public static final String REG_UNIVERSITY = "regUniversity";
  /**
   * REQUEST_SET_BIRTHDAY (3012) shares the topic only in name, since no constant here maps request
   * codes to keys.
   */
  public static final String REG_BIRTHDAY = "regBirthday";

  // 消息相关
  public static final String BLOG_END_TIME = "end_time";
  /**
   * Snake_case like BLOG_END_TIME; keys that end up in the same store must stay distinct.
   */
  public static final String LAST_CHAT_MSG_TIME = "last_chat_msg_time";

  // 设置开关（PREF_SETTING中）：新消息提醒
  public static final String SP_NOTIFY_NEW_MSG = "notify_new_msg";
  /**
   * The sound and shake switches are separate keys from SP_NOTIFY_NEW_MSG, so this class does not
   * make them depend on the main switch.
   */
  public static final String SP_NOTIFY_SOUND = "notify_sound";
  public static final String SP_NOTIFY_SHAKE = "notify_shake";
  // 接收的消息：评论我的、赞我的、关注我的、评论我的活动
  public static final String SP_NOTIFY_COMMENT = "notify_comment";
  /**
   * Each message type has its own switch key, so adding a type means adding another distinct key
   * here.
   */
  public static final String SP_NOTIFY_LIKE = "notify_like";
  public static final String SP_NOTIFY_FOLLOW = "notify_follow";
  public static final String SP_NOTIFY_PLAY_COMMENT = "notify_play_comment";
  // 私聊选项：仅我关注的人可以私聊我
  public static final String SP_CHAT_ONLY_FOLLOW = "chat_only_follow";
  // 常规选项：关闭声音
  public static final String SP_SOUND_OFF = "sound_off";

  // IM登出广播
  public static final String ACTION_LOGOUT_USER = "com.zaldario.app.action.LOGOUT_USER";
  // Rong链接成功广播
  public static final String ACTION_CONNECTED_RONG_SERVER = "com.zaldario.app.action.CONNECTED_RONG_SERVER";
  // IM接收到聊天消息广播
  public static final String ACTION_RECEIVED_CHAT_MSG = "com.zaldario.app.action.RECEIVED_CHAT_MSG";
  // 更新消息
  public static final String ACTION_UPDATE_AFFAIR = "com.zaldario.app.action.UPDATE_AFFAIR";
  // 刷新个人信息
  public static final String ACTION_REFRESH_USERINFO = "com.zaldario.app.action.REFRESH_USER_INFO";
  // 新的布拉丝已发送广播
  public static final String ACTION_POST_PLAY_SUCCESS = "com.zaldario.app.action.POST_PLAY_SUCCESS";
  // 新的日志已发送广播
  public static final String ACTION_POST_BLOG_SUCCESS = "com.zaldario.app.action.POST_BLOG_SUCCESS";
  // 删除日志已成功广播
  public static final String ACTION_DEL_BLOG_SUC = "com.zaldario.app.action.DEL_BLOG_SUC";
  // 启动检查消息服务
  public static final String ACTION_CHECK_PUSH_SERVICE = "com.zaldario.app.action.CHECK_PUSH_SERVICE";
  // 创建好圈圈的action
  public static final String ACTION_CREATE_TOPIC = "com.zaldario.app.action.CREATE_TOPIC";
  // 更新好圈圈的action
  public static final String ACTION_UPDATE_TOPIC = "com.zaldario.app.action.UPDATE_TOPIC";
  // 我加入新圈圈的action
  public static final String ACTION_FOLLOWED_TOPIC = "com.zaldario.app.action.FOLLOWED_TOPIC";
  // 退出圈圈的action
  public static final String ACTION_CANCEL_FOLLOW_TOPIC = "com.zaldario.app.action.CANCEL_FOLLOW_TOPIC";;
  // 已读圈圈的感叹号
  public static final String ACTION_READ_TOPIC = "com.zaldario.app.action.READ_TOPIC";
  // 刷新头像的action
  public static final String ACTION_REFRESH_USER_HEADPIC = "com.zaldario.app.action.REFRESH_USER_HEADPIC";
  // 刷新消息数目的action
  public static final String ACTION_REFRESH_AFFAIR_NUM = "com.zaldario.app.action.REFRESH_AFFAIR_NUM";
  // 刷新好友的动态
  public static final String ACTION_REFRESH_FOLLOW = "com.zaldario.app.action.REFRESH_FOLLOW_NUM";
  // 新的用户消息
  public static final String ACTION_NEW_USER_AFFAIR = "com.zaldario.app.action.NEW_USER_AFFAIR";
  // 评论自己圈圈的动弹
  public static final String ACTION_BLOG_REPLY = "com.zaldario.app.action.BLOG_REPLY";
  // 点赞圈圈/动弹/评论的action
  public static final String ACTION_BLOG_LIKE = "com.zaldario.app.action.BLOG_LIKE";

  // Preference的KEY
  public static final String PREF_AFFAIR = "affair";
  /**
   * Four preference names, each a distinct lower-case word; PREF_SETTING is the one the SP_NOTIFY_
   * comment above refers to.
   */
  public static final String PREF_HOST = "host";
  public static final String PREF_SETTING = "setting";
  public static final String PREF_USER = "user";

  // Session相关参数
  public static final String SP_KEY = "skey";

  // 管理员信息相关参数
  public static final String SP_ADMIN_KEY = "admin_skey";
  /**
   * Its value "admin_user_id" differs from SP_USER_ID ("user_id"), so admin and normal user IDs
   * can be held at the same time.
   */
  public static final String SP_ADMIN_ID = "admin_user_id";

  // 注册步骤
  public static final String SP_REG_STEP = "reg_step";

  // 定位
  public static final String SP_CITY = "loc_city";
  /**
   * The POI key next to SP_CITY is an independent entry.
   */
  public static final String SP_POI = "loc_poi";
  /**
   * Latitude and longitude are separate keys, so both must be read to rebuild one point; one
   * without the other gives only half a coordinate.
   */
  public static final String SP_LATITUDE = "loc_latitude";
  public static final String SP_LONGITUDE = "loc_longitude";

  // 基础信息
  public static final String SP_USER_ID = "user_id";
  /**
   * Basic user fields share the "user_" value prefix; SP_ADMIN_ID's value only contains it, and
   * keys match whole strings, not prefixes.
   */
  public static final String SP_USER_NAME = "user_name";
  public static final String SP_USER_LOGO = "user_logo";

  // 最后一条消息ID
  public static final String LAST_NOTIFY_AFFAIR_ID = "last_notify_affair_id";
  // 消息数目
  public static final String NEW_AFFAIR_NUM = "new_affair_num";
  // 请求个人消息的间隔
  public static final int GET_AFFAIR_HEART_TIME = 60 * 1000;
  // 最后一次指导版本
  public static final String LAST_GUIDE_VERSION = "last_guide_version";
  // 最后一张推送图
  public static final String NEW_AFFAIR_PIC = "new_affair_pic";
  // 上次清理缓存时间
  public static final String LAST_CLEAR_DISC_TIME = "last_clear_disc_time";

}
