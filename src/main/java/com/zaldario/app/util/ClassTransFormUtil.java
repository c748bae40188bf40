/*
 * Converts received CsProtocol messages (replies, likes, user relations, blog, play, topic and
 * affair records) into the app's Local* beans, and builds LocalBlogDetail entries for blogs
 * written on the device from BlogBean drafts. Every list method returns null, not an empty list,
 * when given null or an empty list, so callers must check for null. Composite converters reuse the
 * simpler ones: a topic converts its owner through registerGeneral and its blogs through
 * registerBlogDetailList, which uses registerBlogDetail, which in turn uses registerReply and
 * registerBlogLike.
 */
package com.zaldario.app.util;

import android.content.Context;

import com.zaldario.app.bean.BlogBean;
import com.zaldario.app.bean.LocalAffair;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalBlogIdInfo;
import com.zaldario.app.bean.LocalBlogLike;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalPlayDetail;
import com.zaldario.app.bean.LocalReply;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.protocol.CsProtocol;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class ClassTransFormUtil {
	
	/*
	 * 注册 回复
	 * */
	public static List<LocalReply> registerReply(List<CsProtocol.Reply> reply) {
		// Stays null when the input is null or empty, so the caller receives null rather than an
		// empty list.
		List<LocalReply> mReply = null;
		if (reply == null || reply.size() == 0) {
			return (ArrayList<LocalReply>) mReply;
		}
		// Each reply is copied field by field into a new LocalReply, keeping the input order, so
		// position i in the result matches position i in the input.
		mReply = new ArrayList<LocalReply>();
		for (CsProtocol.Reply r : reply) {
			LocalReply lr = new LocalReply();
			lr.setCityId(r.getCityId());
			lr.setLatitude(r.getLatitude());
			lr.setLongitude(r.getLongitude());
			lr.setMainId(r.getMainId());
			lr.setReplyContent(r.getReplyContent());
			lr.setReplyFlag(r.getReplyFlag());
			lr.setReplyId(r.getReplyId());
			lr.setReplyTime(r.getReplyTime());
			lr.setToUserHeadPicUrl(r.getToUserHeadPicUrl());
			lr.setToUserId(r.getToUserId());
			lr.setToUserName(r.getToUserName());
			lr.setUserHeadPicUrl(r.getUserHeadPicUrl());
			lr.setUserId(r.getUserId());
			lr.setUserName(r.getUserName());
			lr.setToReplyId(r.getToReplyId());
			lr.setPoiName(r.getPoiName());
			mReply.add(lr);
		}
		return (ArrayList<LocalReply>) mReply;
	}
	
	/*
	 * 注册 喜欢
	 * */
	public static List<LocalBlogLike> registerBlogLike(List<CsProtocol.BlogLike> like) {
		// Same contract as registerReply: null or empty input gives null, otherwise one
		// LocalBlogLike per like, in order.
		List<LocalBlogLike> mLike = null;
		if (like == null || like.size() == 0) {
			return (ArrayList<LocalBlogLike>) mLike;
		}
		mLike = new ArrayList<LocalBlogLike>();
		for (CsProtocol.BlogLike l : like) {
			LocalBlogLike ll = new LocalBlogLike();
			ll.setLikeTime(l.getLikeTime());
			ll.setUserHeadPicUrl(l.getUserHeadPicUrl());
			ll.setUserId(l.getUserId());
			ll.setUserName(l.getUserName());
			mLike.add(ll);
		}
		return (ArrayList<LocalBlogLike>) mLike;
	}
	
	/*
	 * 注册 粉丝信息
	 * */

	public static List<LocalUserRelation> registerUserLocation(
			List<CsProtocol.UserRelation> userRelation) {
		// Returns null for null or empty input; otherwise one LocalUserRelation per relation, with
		// the is-prefixed flags stored through setters without that prefix.
		List<LocalUserRelation> mUserRelation = null;
		if (userRelation == null || userRelation.size() == 0) {
			return (ArrayList<LocalUserRelation>) mUserRelation;
		}
		mUserRelation = new ArrayList<LocalUserRelation>();
		for (CsProtocol.UserRelation u : userRelation) {
				LocalUserRelation lu = new LocalUserRelation();
				lu.setActiveFollow(u.getIsActiveFollow());
				lu.setFan(u.getIsFan());
				lu.setFanLikeCount(u.getFanLikeCount());
				lu.setFanReplyCount(u.getFanReplyCount());
				lu.setFanTime(u.getFanTime());
				lu.setFollow(u.getIsFollow());
				lu.setFollowFlag(u.getFollowFlag());
				lu.setFollowTime(u.getFollowTime());
				lu.setHeadPicUrl(u.getHeadPicUrl());
				lu.setIntimacy(u.getIntimacy());
				lu.setLikeFollowCount(u.getLikeFollowCount());
				lu.setRemarkName(u.getRemarkName());
				lu.setReplyFollowCount(u.getReplyFollowCount());
				lu.setUserDesc(u.getUserDesc());
				lu.setUserId(u.getUserId());
				lu.setUserName(u.getUserName());
				lu.setGender(u.getGender());
				// The tag is optional on the message, so a missing tag is stored as an empty
				// string rather than whatever the getter returns when the field is unset.
				String tag = "";
				if(u.hasTag()) {
					tag = u.getTag();
				}
				lu.setUserTag(tag);
				mUserRelation.add(lu);
		}
		return (ArrayList<LocalUserRelation>) mUserRelation;
	}
	
	/*
	 * 注册 blog list
	 * */
	public static List<LocalBlogDetail> registerBlogDetailList(
			List<CsProtocol.BlogDetail> result) {
		// Returns null for null or empty input; entries for which registerBlogDetail gives null
		// are skipped, so the result can be shorter than the input.
		List<LocalBlogDetail> mResult = null;
		if (result == null || result.size() == 0) {
			return (ArrayList<LocalBlogDetail>) mResult;
		}
		mResult = new ArrayList<LocalBlogDetail>();
		for (CsProtocol.BlogDetail b : result) {
			LocalBlogDetail lb = registerBlogDetail(b);
			if(lb!=null){
				mResult.add(lb);
			}
		}
		return (ArrayList<LocalBlogDetail>) mResult;
	}
	
	/*
	 * 注册 blog detail
	 * */
	public static LocalBlogDetail registerBlogDetail(
			CsProtocol.BlogDetail result) {
		// Returns null only when the message itself is null; otherwise every field is filled, and
		// nested replies and likes may be null through registerReply and registerBlogLike.
		LocalBlogDetail lb = null;
		if (result != null) {
			lb = new LocalBlogDetail();
			lb.setBlogId(result.getBlogId());
			lb.setUserId(result.getUserId());
			lb.setUserName(result.getUserName());
			lb.setUserHeadPicUrl(result.getUserHeadPicUrl());
			lb.setUserDesc(result.getUserDesc());
			lb.setBlogContent(result.getBlogContent());
			// Picture URLs are copied into a new ArrayList only when there is at least one, so a
			// blog with no pictures gets null instead of an empty list.
			List<String> mBlogPicUrlList = null;
			List<String> blogPicUrlList = result.getBlogPicUrlList();
			if(blogPicUrlList!=null && blogPicUrlList.size() > 0) {
				mBlogPicUrlList = new ArrayList<String>();
				for(String s : blogPicUrlList) {
					mBlogPicUrlList.add(s);
				}
			}
			lb.setBlogPicUrl(mBlogPicUrlList);
			lb.setBlogTime(result.getBlogTime());
			lb.setBlogFlag(result.getBlogFlag());
			lb.setCityName(result.getCityName());
			lb.setLatitude(result.getLatitude());
			lb.setLongitude(result.getLongitude());
			lb.setTotalReplyCount(result.getTotalReplyCount());
			// Static and moving replies are two separate lists on the message and are converted
			// separately, each possibly null.
			lb.setStaticReply(ClassTransFormUtil.registerReply(result
					.getStaticReplyList()));
			lb.setMovingReply(ClassTransFormUtil.registerReply(result
					.getMovingReplyList()));
			lb.setTotalLikeCount(result.getTotalLikeCount());
			lb.setLike(ClassTransFormUtil.registerBlogLike(result.getLikeList()));
			lb.setInLikeList(result.getInLikeList());
			lb.setBlogTags(result.getBlogTags());
			lb.setPoiName(result.getPoiName());
			// The topic and banner fields are optional, so each one is read only when its
			// has-method reports it present; otherwise the default is kept, for example topicId 0,
			// an empty topicName and false flags.
			long topicId = 0;
			String topicName = "";
			String topicPicUrl = "";
			boolean inBanner = false;
			boolean inRecommend = false;
			boolean isTopicAdmin = false;
			if(result.hasTopicId()) {
				topicId = result.getTopicId();
			}
			if(result.hasTopicName()) {
				topicName = result.getTopicName();
			}
			if(result.hasTopicPicUrl()) {
				topicPicUrl = result.getTopicPicUrl();
			}
			if(result.hasInBanner()) {
				inBanner = result.getInBanner();
			}
			if(result.hasInRecommend()) {
				inRecommend = result.getInRecommend();
			}
			if(result.hasIsTopicAdmin()) {
				isTopicAdmin = result.getIsTopicAdmin();
			}
			lb.setTopicId(topicId);
			lb.setTopicName(topicName);
			lb.setTopicPicUrl(topicPicUrl);
			lb.setInBanner(inBanner);
			lb.setInRecommend(inRecommend);
			lb.setTopicAdmin(isTopicAdmin);
		}
		return lb;
	}
	
	/*
	 * 注册 发送本地blog 相关
	 * */
	public static List<LocalBlogDetail> registerLocalBlogList(Context context, List<BlogBean> result,long topicId,String topicName) {
		// Builds display entries for blogs written on this device, stamping each with the current
		// user's identity and the given topic; returns null for null or empty input.
		List<LocalBlogDetail> mResult = null;
		if (result == null || result.size() == 0) {
			return (ArrayList<LocalBlogDetail>) mResult;
		}
		// The profile and the stored UserInfo are fetched once, before the loop, and shared by
		// every entry; the database lookup is keyed by the user id turned into a string.
		UserProfile userP = LocalData.getUserProfile();
		UserInfo info = DBAccesser.getInstance(context).getUserInfo(String.valueOf(userP.getUserId()));
		mResult = new ArrayList<LocalBlogDetail>();
		for (BlogBean result_s : result) {
			LocalBlogDetail lb = new LocalBlogDetail();
			// Each entry gets blogId -1 and zero like and reply counts, as it is built from the
			// local BlogBean rather than from a server record.
			lb.setBlogId(-1);
			lb.setUserId(userP.getUserId());
			lb.setUserHeadPicUrl(userP.getUserLogo());
			lb.setUserName(info.getNick());
			lb.setInLikeList(false);
			lb.setTotalLikeCount(0);
			lb.setTotalReplyCount(0);
			lb.setBlogContent(result_s.getContent());
			List<String> filePathList = result_s.getImagePaths();
			if(filePathList!=null) {
				List<String> mPathList = new ArrayList<String>();
				for(String pathUrl : filePathList) {
					String mPath = ImageDownloader.Scheme.FILE.wrap(pathUrl) ;
					mPathList.add(mPath);
				}
				// The picture list is set only when non-empty, so an empty path list leaves the
				// picture URL list unset.
				if(mPathList.size()>0) {
					lb.setBlogPicUrl(mPathList);
				}
			}
			lb.setBlogTime(result_s.getCreateTime());
			// The blog flag comes from the user's gender: gender 2 gives flag 1, and any other
			// value, such as 1 or 0, gives flag 0.
			int gender = info.getGender();
			long flag = 0;
			if(gender == 2) {
				flag = 1;
			}
			lb.setBlogFlag(flag);
			lb.setCityName(result_s.getCityName());
			lb.setLatitude(result_s.getLatitude());
			lb.setLongitude(result_s.getLongitude());
			// Tags are joined with a pipe separator in the order vocation, tag, university; a
			// vocation of teacher, a tag of music and a university of X give teacher|music|X.
			StringBuffer mTag = new StringBuffer();
			mTag.append(info.getVocation()).append("|").append(info.getTag()).append("|").append(info.getUniversity());
			lb.setBlogTags(mTag.toString());
			lb.setTopicId(topicId);
			lb.setTopicName(topicName);
			mResult.add(lb);
		}
		return (ArrayList<LocalBlogDetail>) mResult;
	}
	
	/*
	 * 注册 General
	 * */
	public static LocalGeneral registerGeneral(CsProtocol.General general) {
		// Returns null only for a null message; optional flag, tag, type and desc are set only
		// when present, so absent ones keep LocalGeneral's own defaults.
		LocalGeneral mGeneral = null;
		if(general!=null) {
			mGeneral = new LocalGeneral();
			mGeneral.setId(general.getId());
			mGeneral.setName(general.getName());
			mGeneral.setPicUrl(general.getPicUrl());
			if(general.hasFlag()) {
				mGeneral.setFlag(general.getFlag());
			}
			if(general.hasTag()) {
				mGeneral.setTag(general.getTag());
			}
			if(general.hasType()) {
				mGeneral.setType(general.getType());
			}
			if(general.hasDesc()) {
				mGeneral.setDesc(general.getDesc());
			}
		}
		return mGeneral;
	}
	
	/*
	 * 注册 Generals
	 * */
	public static List<LocalGeneral> registerGeneralList(List<CsProtocol.General> general) {
		// Null or empty input gives null; every element is passed to registerGeneral and added
		// without filtering, keeping the input order.
		List<LocalGeneral> mGeneral = null;
		if(general==null || general.size()==0) {
			return (ArrayList<LocalGeneral>)mGeneral;
		}
		mGeneral = new ArrayList<LocalGeneral>();
		for(CsProtocol.General g : general) {
			mGeneral.add(registerGeneral(g));
		}
		return (ArrayList<LocalGeneral>)mGeneral;
	}
	
	/*
	 * 注册 PlayDetail
	 * */
	public static LocalPlayDetail registerPlayDetail(CsProtocol.PlayDetail detail) {
		// Returns null for a null message; attendees go through registerGeneralList and replies
		// through registerReply, so either can be null when its list is empty.
		LocalPlayDetail mDetail = null;
		if(detail!=null) {
			mDetail = new LocalPlayDetail();
			mDetail.setAddress(detail.getAddress());
			mDetail.setAttend(detail.getIsAttend());
			mDetail.setAttendUser(registerGeneralList(detail.getAttendUserList()));
			mDetail.setBeginTime(detail.getBeginTime());
			mDetail.setCityName(detail.getCityName());
			mDetail.setCreateTime(detail.getCreateTime());
			mDetail.setEndTime(detail.getEndTime());
			mDetail.setLatitude(detail.getLatitude());
			mDetail.setLongitude(detail.getLongitude());
			mDetail.setMaxNum(detail.getMaxNum());
			mDetail.setPicUrl(detail.getPicUrl());
			mDetail.setPlayDesc(detail.getPlayDesc());
			mDetail.setPlayFlag(detail.getPlayFlag());
			mDetail.setPlayId(detail.getPlayId());
			mDetail.setPlayName(detail.getPlayName());
			mDetail.setPlayType(detail.getPlayType());
			mDetail.setReply(registerReply(detail.getReplyList()));
			mDetail.setSponsorHeadPicUrl(detail.getSponsorHeadPicUrl());
			mDetail.setSponsorId(detail.getSponsorId());
			mDetail.setSponsorName(detail.getSponsorName());
			mDetail.setTotalAttendNum(detail.getTotalAttendNum());
			mDetail.setTotalReplyNum(detail.getTotalReplyNum());
		}
		return mDetail;
	}
	
	/*
	 * 注册 PlayDetail List
	 * */
	public static List<LocalPlayDetail> registerPlayList(List<CsProtocol.PlayDetail> result) {
		// Null entries are dropped, so the result can be shorter than the input; null or empty
		// input gives null.
		List<LocalPlayDetail> mResult = null;
		if(result==null || result.size()==0) {
			return (ArrayList<LocalPlayDetail>)mResult;
		}
		mResult = new ArrayList<LocalPlayDetail>();
		for(CsProtocol.PlayDetail pd : result) {
			LocalPlayDetail lpd = registerPlayDetail(pd);
			if(lpd!=null) {
				mResult.add(lpd);
			}
		}
		return (ArrayList<LocalPlayDetail>)mResult;
	}
	
	/*
	 * 注册 Blog BlogIdInfo List
	 * */
	public static List<LocalBlogIdInfo> registerBlogIdInfo(List<CsProtocol.BlogIdInfo> blogFrom) {
		// Each element becomes a LocalBlogIdInfo holding only the blog id and where it came from;
		// null or empty input gives null.
		List<LocalBlogIdInfo> mResult = null;
		if(blogFrom ==null || blogFrom.size() == 0) {
			return (ArrayList<LocalBlogIdInfo>)mResult;
		}
		mResult = new ArrayList<LocalBlogIdInfo>();
		for(CsProtocol.BlogIdInfo bi : blogFrom) {
			LocalBlogIdInfo lbi = new LocalBlogIdInfo();
			lbi.setBlogId(bi.getBlogId());
			lbi.setBlogFrom(bi.getBlogFrom());
			mResult.add(lbi);
		}
		return (ArrayList<LocalBlogIdInfo>)mResult;
	}
	
	/**
	 * 注册 affair
	 * */
	public static List<LocalAffair> registerAffair(List<CsProtocol.Affair> affair) {
		List<LocalAffair> mAffair = null;
		if(affair == null || affair.size() == 0) {
			return (ArrayList<LocalAffair>)mAffair;
		}
		mAffair = new ArrayList<LocalAffair>();
		for(CsProtocol.Affair ai : affair) {
			LocalAffair af = new LocalAffair();
			af.setAffairContent(ai.getAffairContent());
			af.setAffairId(ai.getAffairId());
			// The affair type is stored as its enum number rather than the enum constant.
			af.setAffairType(ai.getAffairType().getNumber());
			af.setCreateTime(ai.getCreateTime());
			af.setFromUserHeadPicUrl(ai.getFromUserHeadPicUrl());
			af.setFromUserId(ai.getFromUserId());
			af.setFromUserName(ai.getFromUserName());
			af.setMainId(ai.getMainId());
			af.setPicUrl(ai.getPicUrl());
			af.setReferDesc(ai.getReferDesc());
			af.setSubId(ai.getSubId());
			af.setUserId(ai.getUserId());
			mAffair.add(af);
		}
		return (ArrayList<LocalAffair>)mAffair;
	}
	
	/**
	 * 注册 TopicDetail
	 * */
	public static List<LocalTopicDetail> registerTopicDetailList(List<CsProtocol.TopicDetail> topic) {
		// Null or empty input gives null; each topic's picture URLs are copied into a new list
		// only when non-empty, otherwise stored as null.
		List<LocalTopicDetail> mTopic = null;
		if(topic == null || topic.size() == 0) {
			return (ArrayList<LocalTopicDetail>)mTopic;
		}
		mTopic = new ArrayList<LocalTopicDetail>();
		for(CsProtocol.TopicDetail t : topic) {
			LocalTopicDetail ld = new LocalTopicDetail();
			ld.setTopicId(t.getTopicId());
			ld.setTopicName(t.getTopicName());
			List<String> mTopicUrl = null;
			List<String> topicUrl = t.getPicUrlList();
			if(topicUrl!=null && topicUrl.size() > 0) {
				mTopicUrl = new ArrayList<String>();
				for(String u : topicUrl) {
					mTopicUrl.add(u);
				}
			}
			ld.setPicUrl(mTopicUrl);
			// The owner goes through registerGeneral, and the blogs go through
			// registerBlogDetailList, which gives null for a topic whose blog list is empty.
			ld.setOwnerUser(registerGeneral(t.getOwnerUser()));
			ld.setTopicDesc(t.getTopicDesc());
			ld.setCreateTime(t.getCreateTime());
			ld.setCityName(t.getCityName());
			ld.setLongitude(t.getLongitude());
			ld.setLatitude(t.getLatitude());
			ld.setPoiName(t.getPoiName());
			ld.setTopicFlag(t.getTopicFlag());
			ld.setTopicTag(t.getTopicTag());
			ld.setTotalBlogCount(t.getTotalBlogCount());
			ld.setBlog(registerBlogDetailList(t.getBlogList()));
			ld.setTotalLikeUserCount(t.getTotalLikeUserCount());
			ld.setInLikeList(t.getInLikeList());
			ld.setInBanner(t.getInBanner());
			ld.setInRecommend(t.getInRecommend());
			ld.setNewBlogCount(t.getNewBlogCount());
			mTopic.add(ld);
		}
		return (ArrayList<LocalTopicDetail>)mTopic;
	}

}
