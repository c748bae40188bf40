/*
 * Starts the app's screens, each method building an explicit Intent for one activity class,
 * putting its arguments under fixed string keys and starting it. Methods that take an Activity
 * mostly use startActivityForResult, so the result returns to that activity's onActivityResult
 * with the given request code; methods that take a Context start the screen without waiting for a
 * result. Key names are reused across screens but not always with one type: "set_from" is a
 * boolean for the blog detail and main screens and an int for the setting edit and select screens.
 * "set_key" carries a String, an int or an image count depending on the target. The keys here must
 * match the keys each target activity reads, so renaming one needs the same change on both sides.
 */
package com.zaldario.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zaldario.app.R;
import com.zaldario.app.activity.ActDetailActivity;
import com.zaldario.app.activity.AllActsActivity;
import com.zaldario.app.activity.BlogDetailActivity;
import com.zaldario.app.activity.BlogInterestListActivity;
import com.zaldario.app.activity.FullscreenImageActivity;
import com.zaldario.app.activity.ImageSelectActivity;
import com.zaldario.app.activity.InviteFriendsActivity;
import com.zaldario.app.activity.LoginActivity;
import com.zaldario.app.activity.MainActivity;
import com.zaldario.app.activity.MoreInterestActivity;
import com.zaldario.app.activity.MyBlogListActivity;
import com.zaldario.app.activity.MyFansListActivity;
import com.zaldario.app.activity.MyFollowListActivity;
import com.zaldario.app.activity.MyLikedTopicActivity;
import com.zaldario.app.activity.NewsActivity;
import com.zaldario.app.activity.OtherInfoActivity;
import com.zaldario.app.activity.OtherInterestActivity;
import com.zaldario.app.activity.PlayListActivity;
import com.zaldario.app.activity.PostActActivity;
import com.zaldario.app.activity.PostBlogActivity;
import com.zaldario.app.activity.PostBlogsListActivity;
import com.zaldario.app.activity.PostMultiImageActivity;
import com.zaldario.app.activity.PostTopicActivity;
import com.zaldario.app.activity.PostTopicsListActivity;
import com.zaldario.app.activity.SearchAllActivity;
import com.zaldario.app.activity.SearchTopicActivity;
import com.zaldario.app.activity.TopicCategoryActivity;
import com.zaldario.app.activity.TopicFollowedListActivity;
import com.zaldario.app.activity.TopicListActivity;
import com.zaldario.app.activity.setting.AboutActivity;
import com.zaldario.app.activity.setting.NewMsgNotifyActivity;
import com.zaldario.app.activity.setting.SelectedActivity;
import com.zaldario.app.activity.setting.SettingActivity;
import com.zaldario.app.activity.setting.SettingBirthdayActivity;
import com.zaldario.app.activity.setting.SettingCommonActivity;
import com.zaldario.app.activity.setting.SettingEditActivity;
import com.zaldario.app.activity.setting.SettingHeadPicActivity;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.activity.setting.SettingInterestActivity;
import com.zaldario.app.activity.setting.SettingPrivateActivity;
import com.zaldario.app.activity.setting.SettingQrcodeActivity;
import com.zaldario.app.activity.setting.SettingTagActivity;
import com.zaldario.app.activity.setting.SettingUniversityActivity;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalTopicDetail;

import java.util.ArrayList;
import java.util.List;

public class IntentUtil
{
    /**
     * Sends the blog by its long id under "blogId"; the overload below sends a whole
     * LocalBlogDetail under "blogDetail" instead, so one call fills only one of the two keys.
     */
    public static void gotoBlogDetail(Context context, long blogId, int commentNum, boolean setFrom)
    {
        Intent intent = new Intent(context, BlogDetailActivity.class);
        
        intent.putExtra("blogId", blogId);
        intent.putExtra("commentNum", commentNum);
        intent.putExtra("set_from", setFrom);
        
        context.startActivity(intent);
    }
    
    /**
     * The LocalBlogDetail goes through putExtra, so its type must match one of the Serializable or
     * Parcelable overloads for this to compile.
     */
    public static void gotoBlogDetail(Context context, LocalBlogDetail blogDetail, int commentNum, boolean setFrom)
    {
        Intent intent = new Intent(context, BlogDetailActivity.class);
        
        intent.putExtra("blogDetail", blogDetail);
        intent.putExtra("commentNum", commentNum);
        intent.putExtra("set_from", setFrom);
        
        context.startActivity(intent);
    }
    
    public static void gotoAllActs(Context context)
    {
        Intent intent = new Intent(context, AllActsActivity.class);
        
        context.startActivity(intent);
    }
    
    public static void gotoActDetail(Context context, long playId)
    {
        Intent intent = new Intent(context, ActDetailActivity.class);
        
        intent.putExtra("playId", playId);
        
        context.startActivity(intent);
    }
    
    /**
     * Opens the same activity as gotoActDetail but puts no "playId" extra.
     */
    public static void gotoCategoryDetail(Context context)
    {
        Intent intent = new Intent(context, ActDetailActivity.class);
        
        context.startActivity(intent);
    }
    
    public static void gotoMyBlogListActivity(Context context)
    {
        Intent intent = new Intent(context, MyBlogListActivity.class);
        
        context.startActivity(intent);
    }
    
    /**
     * The flag is stored under "set_from" as a boolean, the same key and type gotoBlogDetail uses.
     */
    public static void gotoMainActivity(Context context, boolean reg)
    {
        Intent intent = new Intent(context, MainActivity.class);
        
        intent.putExtra("set_from", reg);
        
        context.startActivity(intent);
    }
    
    /**
     * The user id goes under "userId" as a long; gotoPlayListActivity, gotoOtherInfoActivity and
     * gotoPostTopicsActivity use the same key and type.
     */
    public static void gotoPostBlogListActivity(Context context, long userId)
    {
        Intent intent = new Intent(context, PostBlogsListActivity.class);
        
        intent.putExtra("userId", userId);
        
        context.startActivity(intent);
    }
    
    public static void gotoMyFansActivity(Context context)
    {
        Intent intent = new Intent(context, MyFansListActivity.class);
        
        context.startActivity(intent);
    }
    
    /**
     * Here "set_key" holds an int, unlike the String the setting screens put under that key.
     */
    public static void gotoMyFollowActivity(Context context, int key)
    {
        Intent intent = new Intent(context, MyFollowListActivity.class);
        
        intent.putExtra("set_key", key);
        
        context.startActivity(intent);
    }
    
    public static void gotoPlayListActivity(Context context, long userId)
    {
        Intent intent = new Intent(context, PlayListActivity.class);
        
        intent.putExtra("userId", userId);
        
        context.startActivity(intent);
    }
    
    /**
     * The nickname travels as a String under "userNick" beside the long "userId".
     */
    public static void gotoOtherInfoActivity(Context context, long userId, String userNick)
    {
        Intent intent = new Intent(context, OtherInfoActivity.class);
        
        intent.putExtra("userId", userId);
        
        intent.putExtra("userNick", userNick);
        
        context.startActivity(intent);
    }
    
    /**
     * The interest string goes under "interestValue"; gotoBlogInterestList uses the same key for a
     * different screen.
     */
    public static void gotoInterestListActivity(Context context, String interestValue)
    {
        Intent intent = new Intent(context, OtherInterestActivity.class);
        
        intent.putExtra("interestValue", interestValue);
        
        context.startActivity(intent);
    }
    
    public static void gotoNewsActivity(Context context)
    {
        Intent intent = new Intent(context, NewsActivity.class);
        
        context.startActivity(intent);
    }
    
    public static void gotoLoginActivity(Context context)
    {
        Intent intent = new Intent(context, LoginActivity.class);
        
        context.startActivity(intent);
    }
    
    //我的资料设置
    public static void gotoSettingInfoActivity(Context context)
    {
        Intent intent = new Intent(context, SettingInfoActivity.class);
        
        context.startActivity(intent);
    }
    
    /**
     * setFrom is used twice, as the int "set_from" extra and as the request code. The number the
     * target reads from the intent is the same one the caller gets back as requestCode in
     * onActivityResult.
     */
    public static void gotoSettingEditActivity(Activity act, String key, int setFrom)
    {
        Intent intent = new Intent(act, SettingEditActivity.class);
        
        intent.putExtra("set_key", key);
        intent.putExtra("set_from", setFrom);

        act.startActivityForResult(intent, setFrom);
    }

    /**
     * Same extras and request-code scheme as gotoSettingEditActivity, aimed at SelectedActivity.
     */
    public static void gotoSelectedActivity(Activity act, String key, int setFrom)
    {
        Intent intent = new Intent(act, SelectedActivity.class);
        
        intent.putExtra("set_key", key);
        intent.putExtra("set_from", setFrom);
        
        act.startActivityForResult(intent, setFrom);
    }
    
    /**
     * Unlike the two methods above, setFrom is only the request code and is not put as an extra;
     * regSex goes as a boolean.
     */
    public static void gotoSettingTagActivity(Activity act, String key, boolean regSex, int setFrom)
    {
        Intent intent = new Intent(act, SettingTagActivity.class);
        
        intent.putExtra("set_key", key);
        intent.putExtra("regSex", regSex);
        
        act.startActivityForResult(intent, setFrom);
    }

    /**
     * Sends no extras; setFrom serves only as the request code.
     */
    public static void gotoSettingQrcodeActivity(Activity act, int setFrom)
    {
        Intent intent = new Intent(act, SettingQrcodeActivity.class);
        
        act.startActivityForResult(intent, setFrom);
    }
    
    /**
     * Only "set_key" is sent; setFrom is used just as the request code.
     */
    public static void gotoSettingInterestActivity(Activity act, String key, int setFrom)
    {
        Intent intent = new Intent(act, SettingInterestActivity.class);
        
        intent.putExtra("set_key", key);
        
        act.startActivityForResult(intent, setFrom);
    }
    
    /**
     * The image url is sent under "imgPath", and setFrom is the request code.
     */
    public static void gotoSettingHeadPic(Activity act, String url, int setFrom)
    {
        Intent intent = new Intent(act, SettingHeadPicActivity.class);
        
        intent.putExtra("imgPath", url);
        
        act.startActivityForResult(intent, setFrom);
    }
    
    /**
     * The current university string is sent under "regUniversity".
     */
    public static void gotoSelectUniversity(Activity act, String university, int setFrom)
    {
        Intent intent = new Intent(act, SettingUniversityActivity.class);
        
        intent.putExtra("regUniversity", university);
        
        act.startActivityForResult(intent, setFrom);
    }
    
    /**
     * The birthday is sent as a long under "regBirthday".
     */
    public static void gotoSettingBirthday(Activity act, long Birthday, int setFrom)
    {
        Intent intent = new Intent(act, SettingBirthdayActivity.class);
        
        intent.putExtra("regBirthday", Birthday);
        
        act.startActivityForResult(intent, setFrom);
    }

    //其他设置
    public static void gotoSettingActivity(Context context, String nick)
    {
        // The nickname goes under "regNick", and the screen starts without waiting for a result.
        Intent intent = new Intent(context, SettingActivity.class);
        
        intent.putExtra("regNick", nick);
        
        context.startActivity(intent);
    }
    
    public static void gotoAboutActivity(Context context)
    {
        Intent intent = new Intent(context, AboutActivity.class);
        
        context.startActivity(intent);
    }
    
    public static void gotoSettingCommonActivity(Context context)
    {
        Intent intent = new Intent(context, SettingCommonActivity.class);
        
        context.startActivity(intent);
    }
    
    public static void gotoNewMsgSettingActivity(Context context)
    {
        Intent intent = new Intent(context, NewMsgNotifyActivity.class);
        
        context.startActivity(intent);
    }
    
    public static void gotoSettingPrivateActivity(Context context)
    {
        Intent intent = new Intent(context, SettingPrivateActivity.class);
        
        context.startActivity(intent);
    }
    
    public static void gotoBlogInterestList(Context context, String interestValue)
    {
        Intent intent = new Intent(context, BlogInterestListActivity.class);
        
        intent.putExtra("interestValue", interestValue);
        
        context.startActivity(intent);
    }

	//跳到多图发布页
	public static void gotoPostMultiImage(Activity activity, long topicId, String topicName)
	{
		// The topic id and name are sent as a long "topicId" and a String "topicName".
		Intent intent = new Intent(activity, PostMultiImageActivity .class);
		intent.putExtra("topicId", topicId);
		intent.putExtra("topicName", topicName);
		activity.startActivity(intent);
		// overridePendingTransition must follow startActivity directly, so that
		// R.anim.down_to_up_in plays for the entering screen and R.anim.stay_position for the
		// current one in place of the default transition.
		activity.overridePendingTransition(R.anim.down_to_up_in, R.anim.stay_position);
	}

	//跳到编辑动态页
	public static void gotoPostBlog(Activity activity, long topicId, int requestCode)
	{
		Intent intent = new Intent(activity, PostBlogActivity.class);
		
		intent.putExtra("topicId", topicId);
		
		// Uses requestCode for the result and the same transition pair as gotoPostMultiImage.
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.down_to_up_in, R.anim.stay_position);
	}

	//跳到编辑活动页
	public static void gotoPostPlay(Activity activity, int requestCode)
	{
		// Unlike the two post screens above, this sends no extras and sets no custom transition.
		Intent intent = new Intent(activity, PostActActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
    
    public static void gotoMoreInterest(Context context)
    {
        Intent intent = new Intent(context, MoreInterestActivity.class);

        context.startActivity(intent);
    }
    
    /**
     * The whole LocalTopicDetail is sent under "topicDetail"; gotoInviteActivity uses the same
     * key.
     */
    public static void gotoTopicListActivity(Context context, LocalTopicDetail localTopicDetail)
    {
        Intent intent = new Intent(context, TopicListActivity.class);
        
        intent.putExtra("topicDetail", localTopicDetail);
        
        context.startActivity(intent);
    }
    
    /**
     * justCreate goes as a boolean beside the topic detail.
     */
    public static void gotoInviteActivity(Context context, LocalTopicDetail localTopicDetail, boolean justCreate)
    {
        Intent intent = new Intent(context, InviteFriendsActivity.class);
        
        intent.putExtra("topicDetail", localTopicDetail);
        
        intent.putExtra("justCreate", justCreate);
        
        context.startActivity(intent);
    }

    /**
     * Only the topic id is sent, as a long "topicId".
     */
    public static void gotoTopicFollowedList(Context context, long topicId)
    {
        Intent intent = new Intent(context, TopicFollowedListActivity.class);
        
        intent.putExtra("topicId", topicId);
        
        context.startActivity(intent);
    }

    public static void gotoPostTopicActivity(Context context)
    {
        Intent intent = new Intent(context, PostTopicActivity.class);

        context.startActivity(intent);
    }

    public static void gotoSearchTopicActivity(Context context)
    {
        Intent intent = new Intent(context, SearchTopicActivity.class);

        context.startActivity(intent);
    }
    
    public static void gotoSearchActivity(Context context)
    {
    	Intent intent = new Intent(context, SearchAllActivity.class);

    	context.startActivity(intent);
    }

    public static void gotoPostTopicsActivity(Context context, long userId)
    {
        Intent intent = new Intent(context, PostTopicsListActivity.class);
        
        intent.putExtra("userId", userId);
        
        context.startActivity(intent);
    }

    /**
     * The number of images wanted goes under "set_key" as an int; from is the request code.
     */
    public static void gotoImageSelectActivity(Activity act, int needCount, int from)
    {
        Intent intent = new Intent(act, ImageSelectActivity.class);

        intent.putExtra("set_key", needCount);
        
        act.startActivityForResult(intent, from);
    }

    /**
     * picsUrl must be an ArrayList, since it is cast to one for putStringArrayListExtra and any
     * other List type throws ClassCastException here. The tapped index goes under "position".
     */
    public static void gotoImageBrowserActivity(Context context, int clickIndex, List<String> picsUrl)
    {
        Intent intent = new Intent(context, FullscreenImageActivity.class);

        intent.putExtra("position", clickIndex);
        intent.putStringArrayListExtra("picsUrl", (ArrayList<String>) picsUrl);

        context.startActivity(intent);
    }

    /**
     * Sends the category name as "typeName" and its id as a long "categoryId".
     */
    public static void gotoTopicCateActivity(Context context, String typeName, long categoryId)
    {
        Intent intent = new Intent(context, TopicCategoryActivity.class);
        
        intent.putExtra("typeName", typeName);
        intent.putExtra("categoryId", categoryId);
        
        context.startActivity(intent);
    }
    
    public static void gotoMyLikedTopicActivity(Context context)
    {
        Intent intent = new Intent(context, MyLikedTopicActivity.class);
        
        context.startActivity(intent);
    }
}
