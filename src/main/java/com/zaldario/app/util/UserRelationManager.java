/*
 * Keeps an in-memory map from user id to relation records holding name, avatar, fan and follow
 * flags, and remark name. The map is filled from protocol lists and changed by single-user calls.
 * One shared instance lives until onExit clears the map and drops the instance, so the next
 * getInstance builds an empty one. Lists of records can also be sorted by fan or follow time,
 * newest first.
 */
package com.zaldario.app.util;

import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.protocol.CsProtocol;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户关系管理器
 * 
 */
public class UserRelationManager {
	private static UserRelationManager mRelationManager;

	/**
	 * A plain HashMap with no synchronization; it is shared by every caller of the single
	 * instance.
	 */
	private Map<Long, LocalUserRelation> mRelationMap;;

	private UserRelationManager() {
		mRelationMap = new HashMap<Long, LocalUserRelation>();

	}

	public static UserRelationManager getInstance() {
		if (mRelationManager == null) {
			synchronized (UserRelationManager.class) {
				if (mRelationManager == null) {
					mRelationManager = new UserRelationManager();
				}
			}
		}
		return mRelationManager;
	}

	/**
	 * 注册用户关系信息
	 * 
	 * @param list
	 */
	public void register(List<CsProtocol.UserRelation> list) {
		if (list != null) {
			for (CsProtocol.UserRelation userRelation : list) {
				long key = userRelation.getUserId();
				LocalUserRelation relation;
				// An existing record is updated in place, so references held elsewhere see the new
				// values; its user id and any fan or follow times are left as they were. If the
				// list holds the same id twice, the later entry's fields win.
				if (mRelationMap.containsKey(key)) {
					// 已经存在
					relation = mRelationMap.get(key);
					relation.setUserName(userRelation.getUserName());
					relation.setHeadPicUrl(userRelation.getHeadPicUrl());
					relation.setFan(userRelation.getIsFan());
					relation.setFollow(userRelation.getIsFollow());
					relation.setRemarkName(userRelation.getRemarkName());
				} else {
					// 添加新的信息进来
					relation = new LocalUserRelation();
					relation.setFan(userRelation.getIsFan());
					relation.setFollow(userRelation.getIsFollow());
					relation.setUserId(userRelation.getUserId());
					relation.setUserName(userRelation.getUserName());
					relation.setHeadPicUrl(userRelation.getHeadPicUrl());
					relation.setRemarkName(userRelation.getRemarkName());
				}
				mRelationMap.put(userRelation.getUserId(), relation);
			}
		}
	}

	/**
	 * Returns the live map, so changes made by the caller change the manager's state.
	 */
	public Map<Long, LocalUserRelation> getRelationMap() {
		return mRelationMap;
	}

	/**
	 * 根据用户id获取对应的用户关系信息
	 * 
	 * @param userId
	 * @return
	 */
	public LocalUserRelation getRelationByUserId(long userId) {
		return mRelationMap.get(userId);
	}

	/**
	 * 设置关注状态
	 * 
	 * @param userId
	 */
	public void setFollow(long userId, boolean isFollow) {
		// The user must already be in the map; otherwise get returns null and this call throws
		// NullPointerException. The same holds for setFan.
		mRelationMap.get(userId).setFollow(isFollow);
	}

	/**
	 * 设置粉丝状态
	 * 
	 * @param userId
	 */
	public void setFan(long userId, boolean isFan) {
		mRelationMap.get(userId).setFan(isFan);
	}

	/**
	 * 添加用户关系访问
	 * 
	 * @param userRelation
	 */
	public void addFollow(LocalUserRelation userRelation) {
		if (userRelation != null) {
			// Replaces any existing record for this id with the given object, unlike register,
			// which updates the existing record in place.
			mRelationMap.put(userRelation.getUserId(), userRelation);
		}
	}

	/**
	 * 根据userId删除用户关系
	 * 
	 * @param userId
	 */
	public void removeRelation(long userId) {
		mRelationMap.remove(userId);
	}

	/**
	 * Code still holding the old instance sees an empty map after this call, while getInstance
	 * returns a fresh one.
	 */
	public void onExit() {
		if (mRelationMap != null) {
			mRelationMap.clear();
		}
		mRelationManager = null;
	}

	/**
	 * 通过时间进行排序
	 * 
	 * @param list
	 */
	public void sortUserRelation(List<LocalUserRelation> list, boolean isFan) {
		// Sorts the caller's list in place, newest time first.
		UserRelationComparator comparator = new UserRelationComparator(isFan);
		Collections.sort(list, comparator);
	}

	/**
	 * 根据粉丝或关注时间desc排序
	 * 
	 * 
	 */
	private class UserRelationComparator implements Comparator<LocalUserRelation> {
		private boolean isFan;

		public UserRelationComparator(boolean isFan) {
			this.isFan = isFan;
		}

		@Override
		public int compare(LocalUserRelation userRelation1, LocalUserRelation userRelation2) {
			// Equal times give 0, an earlier first record gives 1 so it sorts after, and a later
			// one keeps -1. For example, fan times 100 and 200 give 1, so the record with 200
			// comes first.
			int val = -1;
			if (isFan) {
				if (userRelation1.getFanTime() == userRelation2.getFanTime())
					val = 0;
				else if (userRelation1.getFanTime() < userRelation2.getFanTime())
					val = 1;
			} else {
				if (userRelation1.getFollowTime() == userRelation2.getFollowTime())
					val = 0;
				else if (userRelation1.getFollowTime() < userRelation2.getFollowTime())
					val = 1;
			}
			return val;
		}
	}

}
