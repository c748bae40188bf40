/*
 * Binds a feed of blog posts to rows. Each row shows the author's avatar, a gender icon, a job tag
 * and name, the post text with expressions, the first picture, a topic link, the time, the
 * distance or city, and the comment and like counts. getView fills a cached Holder and hands parts
 * of the work to setJobTag, setUserImage and setLikeNum. Taps are routed through IntentUtil to the
 * topic, blog detail or profile screens. A like tap swaps the heart icon, floats an animated copy
 * over the row and reports the post to OnLikeCallback. The adapter never changes the counts or the
 * like flag itself.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.FaceHandlerUtil;
import com.zaldario.app.util.ImageUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.LogUtil;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

/**
 * 动态列表的adapter
 * 
 */
public class GoodTopicAdapter extends BaseAdapter {

    private Context mContext;

    private List<LocalBlogDetail> mList;

    /**
     * Optional. When it is null, likes still animate but are not reported.
     */
    private OnLikeCallback mLikeCallback;
    
    /**
     * The content font size in pixels plus 12, passed to FaceHandlerUtil when the post text is
     * rendered.
     */
    private int mBlogFontSize;
    
    /**
     * The requested picture size, taken from dimension resources in the constructor and used to
     * build the resized image URL.
     */
    private int imgWidth;
    
    private int imgHeight;

    public GoodTopicAdapter(Context context, List<LocalBlogDetail> list, OnLikeCallback callback){
        mContext = context;
        mList = list;
        mLikeCallback = callback;
        mBlogFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.home_blog_content_font_size) + 12;
        imgWidth = mContext.getResources().getDimensionPixelSize(R.dimen.blog_image_width);
        imgHeight = mContext.getResources().getDimensionPixelSize(R.dimen.blog_image_height);
    }
    
    private void computerImageWidth(){
        int[] size = CommonUtil.getScreenWH(mContext);
        int imgMargin = mContext.getResources().getDimensionPixelSize(R.dimen.home_tab_good_image_margin);
        int radius = mContext.getResources().getDimensionPixelSize(R.dimen.medium_head_size);
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.home_tab_good_padding);
        int margin1 = mContext.getResources().getDimensionPixelSize(R.dimen.home_tab_good_content_margin_left);
        int margin2 = mContext.getResources().getDimensionPixelSize(R.dimen.home_tab_good_sub_content_margin);
        imgWidth = (size[0] - padding * 2 - margin2 * 2 - (radius + margin1) - imgMargin * 2) / 3;
        imgHeight = imgWidth * 2 / 3;
    }

    public void addNews(List<LocalBlogDetail> list){
        mList.addAll(list);
    }
    /**
     * Prepends the whole batch in its given order, so list[0] becomes row 0. Like addNews, it does
     * not notify the view.
     */
    public void insertData(List<LocalBlogDetail> list){
        mList.addAll(0,list);
    }
    public List<LocalBlogDetail> getListData() {
        return mList;
    }

    /**
     * Swaps the reference without notifying. getCount and getView use the new list on their next
     * call.
     */
    public void setListData(List<LocalBlogDetail> list) {
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when insertData prepends rows.
        return position;
    }

    private void setImageView(final ImageView imageView, String url){
        // A null or empty URL leaves the view as it is, so callers set a placeholder first. A
        // bitmap is applied only if one arrived and has not been recycled.
        if(!TextUtils.isEmpty(url)){
            BlosImageLoader.getImageLoader().displayImage(url, imageView, new BlosImageLoadingListener(){

                @Override
                public void onLoadingComplete(String imageUri, View view,
                        Bitmap loadedImage) {
                    if(loadedImage != null && !loadedImage.isRecycled()){
                        imageView.setImageBitmap(loadedImage);
                    }
                }
            });
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Child views are looked up once per inflated row and cached in a Holder stored as the
        // row's tag.
        if(convertView == null) {
            holder = new Holder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.good_blog_item, parent, false);
            holder.userIcon = (ImageView) convertView.findViewById(R.id.blog_user_image);
            holder.userName = (TextView) convertView.findViewById(R.id.blog_user_name);
            holder.userSex = (ImageView) convertView.findViewById(R.id.blog_user_sex);
            holder.blogContent = (TextView) convertView.findViewById(R.id.blog_content);
            holder.blogImg = (ImageView) convertView.findViewById(R.id.blog_image);
            holder.blogTime = (TextView) convertView.findViewById(R.id.blog_send_time);
            holder.address = (TextView) convertView.findViewById(R.id.blog_address);
            holder.blogCommentNum = (TextView) convertView.findViewById(R.id.blog_comment_num);
            holder.commentArea = convertView.findViewById(R.id.area_comment);
            holder.blogLikeNum = (TextView) convertView.findViewById(R.id.blog_like_num);
            holder.topicName = (TextView) convertView.findViewById(R.id.blog_distance);
            holder.animView = (TextView) convertView.findViewById(R.id.anim_like);
            holder.likeArea = convertView.findViewById(R.id.area_like);
            holder.imgLike = (ImageView) convertView.findViewById(R.id.img_like);
            holder.userJob = (TextView)convertView.findViewById(R.id.user_job);
            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }

        final LocalBlogDetail blogDetail = mList.get(position);

        // The avatar is reset before the asynchronous load, so a recycled row does not briefly
        // show the previous author.
        holder.userIcon.setImageResource(R.drawable.icon_head_no_img);

        //user sex
        boolean isGirl = (blogDetail.getBlogFlag() & 1L) == 1L;
        // Bit 0 of the blog flag picks the icon. A flag of 5 (binary 101) gives the girl icon, and
        // 4 (binary 100) gives the boy icon.
        if(isGirl){
            holder.userSex.setImageResource(R.drawable.icon_girl);
        } else {
            holder.userSex.setImageResource(R.drawable.icon_boy);
        }
        
        setJobTag(holder.userJob, blogDetail);

        //set head image
        setUserImage(holder.userIcon, blogDetail);
        //set head image onclick
        holder.userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPersonInfo(blogDetail);
            }
        });

      //set user name
        if(!TextUtils.isEmpty(blogDetail.getUserName())){
            // The name is cleared explicitly so a recycled row does not keep the old name.
            holder.userName.setText(blogDetail.getUserName());
        } else {
            holder.userName.setText("");
        }
        
      //set content
        if(!TextUtils.isEmpty(blogDetail.getBlogContent())){
            holder.blogContent.setVisibility(View.VISIBLE);
            // The text goes through FaceHandlerUtil at the enlarged font size. Posts with no text
            // hide the view.
            holder.blogContent.setText(FaceHandlerUtil.getInstace().getExpressionString(mContext, blogDetail.getBlogContent(), mBlogFontSize));
        } else {
            holder.blogContent.setVisibility(View.GONE);
        }
        
        //set image view
        List<String> list = blogDetail.getBlogPicUrl();
        if(list != null && list.size() > 0){
            // Only the first picture is shown. Its URL is rebuilt by ImageUtil for imgWidth by
            // imgHeight, and it loads over a default placeholder.
            String imgUrl = ImageUtil.getKsYunImageUrl(list.get(0), imgWidth, imgHeight, true);
            LogUtil.i("devtag", "---imgUrl = " + imgUrl);
            holder.blogImg.setVisibility(View.VISIBLE);
            holder.blogImg.setImageResource(R.drawable.icon_big_image_default);
            setImageView(holder.blogImg, imgUrl);
        } else {
            holder.blogImg.setVisibility(View.GONE);
        }

        //set topic name
        if(TextUtils.isEmpty(blogDetail.getTopicName())){
            holder.topicName.setVisibility(View.GONE);
        }else{
            holder.topicName.setText(blogDetail.getTopicName());
            holder.topicName.setVisibility(View.VISIBLE);
            //set topic click event
            holder.topicName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh LocalTopicDetail carrying only the id and name is built for the
                    // topic screen.
                    LocalTopicDetail topicDetail = new LocalTopicDetail();
                    topicDetail.setTopicId(blogDetail.getTopicId());
                    topicDetail.setTopicName(blogDetail.getTopicName());
                    IntentUtil.gotoTopicListActivity(mContext, topicDetail);
                }
            });
        }
        //set time
        holder.blogTime.setText(CommonUtil.getTimeDesc(mContext, blogDetail.getBlogTime()));
        //set address
        int dis = CommonUtil.getDistanceKm(mContext, blogDetail.getLatitude(), blogDetail.getLongitude());
        
        // The distance wins when it is from 1 to 100 km, so 37 shows " · 37" followed by the km
        // label. A distance of 0 or above 100 falls back to the city name, and the field hides if
        // the city is empty too.
        if ( dis <= 100 && dis > 0) {
        	holder.address.setVisibility(View.VISIBLE);
        	holder.address.setText(" · "+ dis +mContext.getString(R.string.distance_km));
		} else if(!blogDetail.getCityName().isEmpty()){
			holder.address.setVisibility(View.VISIBLE);
			holder.address.setText(" · "+blogDetail.getCityName());
		}else {
			holder.address.setVisibility(View.GONE);
		}
        //set total comment
        if(blogDetail.getTotalReplyCount() == 0){
            // Zero replies shows an empty label rather than "0".
            holder.blogCommentNum.setText("");
        } else {
            holder.blogCommentNum.setText(new StringBuilder(String.valueOf(blogDetail.getTotalReplyCount())).toString());
        }
        blogDetail.getBlogId();
        holder.commentArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment area passes the reply count, while a tap anywhere else on the row
                // passes -1. Both pass true.
                IntentUtil.gotoBlogDetail(mContext, blogDetail, blogDetail.getTotalReplyCount(), true);
            }
        });
        //set total like
        setLikeNum(holder.blogLikeNum, convertView, blogDetail);

        //blog 
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.gotoBlogDetail(mContext, blogDetail, -1, true);
            }
        });

        return convertView;
    }
    
    /**
     * Tags are separated by "|": field 0 is the vocation and field 2 is an organisation. A string
     * made only of separators, such as "||", splits to an empty array. The loop then finds no
     * non-empty field, and the view hides before tags[0] is read.
     */
    private void setJobTag(TextView txtJob, LocalBlogDetail blogDetail){
        String blogTags = blogDetail.getBlogTags();
        if(!TextUtils.isEmpty(blogTags)){
            String[] tags = blogTags.split("\\|");
            boolean showTag = false;
            for(int i = 0; i < tags.length; i++){
                if(!TextUtils.isEmpty(tags[i])){
                    showTag = true;
                    break;
                }
            }
            if(!showTag){
                txtJob.setVisibility(View.GONE);
                return;
            }
            txtJob.setVisibility(View.VISIBLE);
            String vocationTag = tags[0];
            String orgTag = "";
            // split drops trailing empty fields, so "Teacher|x|" has only two fields and orgTag
            // stays empty.
            if(tags.length > 2){
                orgTag = tags[2];
            }
            // The organisation is shown when "学生" ends with the vocation tag and field 2 is
            // non-empty. An empty vocation also passes this test. For example, "Teacher|x|School"
            // shows Teacher, while "|x|School" shows School.
            if("学生".endsWith(vocationTag)){
                if(TextUtils.isEmpty(orgTag)){
                    txtJob.setText(vocationTag);
                }else{
                    txtJob.setText(orgTag);
                }
            }else{
                txtJob.setText(vocationTag);
            }
        }else{
            txtJob.setVisibility(View.GONE);
        }
    }

    /**
     * 显示user head
     */
    private void setUserImage(ImageView imageView, LocalBlogDetail blogDetail){
        //判断是否是自己的head
        UserProfile myProfile = LocalData.getUserProfile();
        // The author is compared with the logged-in user. For the user's own posts, the head
        // picture stored in the local database is wrapped as a file URI and takes priority.
        long userId = myProfile.getUserId();
        String url = "";
        if(userId == blogDetail.getUserId()){
            //从本地获取自己的头像信息
            UserInfo userInfo = DBAccesser.getInstance(mContext).getUserInfo(String.valueOf(userId));
            if(userInfo != null && !TextUtils.isEmpty(userInfo.getHeadPic())){
                url = ImageDownloader.Scheme.FILE.wrap(userInfo.getHeadPic());
            }
        }
        // Falls back to the post's server URL when the post is someone else's or no local picture
        // exists.
        if(TextUtils.isEmpty(url)){
            url = blogDetail.getUserHeadPicUrl();
        }
        setImageView(imageView, url);
    }

    /**
     * set like view
     */
    private void setLikeNum(final TextView txtLike, final View convertView, final LocalBlogDetail localDetail){
        // The Holder comes from the row tag, which getView set before calling this method.
        final Holder holder = (Holder) convertView.getTag();
        if(localDetail.getTotalLikeCount() == 0){
            txtLike.setText("");
        } else {
            txtLike.setText(new StringBuilder(String.valueOf(localDetail.getTotalLikeCount())).toString());
        }

        // The resting icon follows isInLikeList each time the row is bound.
        if(localDetail.isInLikeList()){
            holder.imgLike.setImageResource(R.drawable.icon_like_blog);
        } else {
            holder.imgLike.setImageResource(R.drawable.icon_not_like_blog);
        }

        holder.likeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView animView = holder.animView;
                // Both icons show the state the tap switches to: a liked post gets the empty heart
                // and an unliked one the filled heart. The flag itself is not changed here.
                if(localDetail.isInLikeList()){
                    animView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_not_like_blog, 0, 0, 0);
                    holder.imgLike.setImageResource(R.drawable.icon_not_like_blog);
                }else{
                    animView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_like_blog, 0, 0, 0);
                    holder.imgLike.setImageResource(R.drawable.icon_like_blog);
                }
                // Raises the floating view above its siblings so the animation draws on top of the
                // row.
                animView.bringToFront();
                int[] locChild = new int[2];
                int[] locRoot = new int[2];
                // The like area's offset from the row's top-left corner becomes the view's
                // margins. For example, an area at (600, 1240) in a row at (0, 1200) gives margins
                // of (600, 40).
                holder.likeArea.getLocationOnScreen(locChild);
                convertView.getLocationOnScreen(locRoot);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(locChild[0] - locRoot[0], locChild[1] - locRoot[1], 0, 0);
                animView.setLayoutParams(params);
                
                // Doubles the size around the default pivot at the view's top-left corner.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f); 
                
                // type -1 is not a defined type, so the values are used as absolute pixels
                Animation translateAnimation = new TranslateAnimation(
                        -1, 0.0f, -1, - holder.blogLikeNum.getWidth() / 2,
                        -1, 0.0f, -1, - holder.blogLikeNum.getHeight() * 2);
                
                Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                // The true flag makes all three animations share the set's interpolator.
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(translateAnimation);
                animationSet.addAnimation(alphaAnimation);
                animationSet.addAnimation(scaleAnimation);
                
                // A duration set on the AnimationSet applies to every child, so the move, fade and
                // scale all run for one second.
                animationSet.setDuration(1000);
                animView.setVisibility(View.VISIBLE);
                //添加动画监听者
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The post is reported from the fade's start hook, once per tap. Any
                        // change to the count or the flag is left to the callback and a later
                        // rebind.
                        if(mLikeCallback != null){
                            mLikeCallback.onLike(localDetail);
                        }
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hides the floating copy again once the fade finishes.
                        animView.setVisibility(View.GONE);
                    }
                });
                
                animView.startAnimation(animationSet);
            }
        });
    }

    private void gotoPersonInfo(LocalBlogDetail blogDetail){
        long userId = LocalData.getUserProfile().getUserId();
        // The user's own post opens their own blog list. Anyone else's opens that user's profile,
        // passing their id and name.
        if(userId == blogDetail.getUserId()){
            //我的动态
            IntentUtil.gotoMyBlogListActivity(mContext);
        }else{
            //他的动态
            IntentUtil.gotoOtherInfoActivity(mContext, blogDetail.getUserId(), blogDetail.getUserName());
        }
    }

    class Holder{
        ImageView userIcon, blogImg, userSex, imgLike;
        TextView userName, blogContent, blogTime, address, topicName,
        blogCommentNum, blogLikeNum, animView, userJob;
        View likeArea, commentArea;
    }


    /**
     * like callback
     *
     */
    public interface OnLikeCallback{
        /**
         * Receives the tapped post. The adapter does not update its like count.
         */
        public void onLike(LocalBlogDetail localBlogDetail);
    }
}
