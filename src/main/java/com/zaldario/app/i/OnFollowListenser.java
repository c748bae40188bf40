/*
 * Callback that receives a LocalUserRelation after a follow action.
 */
package com.zaldario.app.i;

import com.zaldario.app.bean.LocalUserRelation;

public interface OnFollowListenser {

    public void onFollow(LocalUserRelation relation);
}
