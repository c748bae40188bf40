// Stand-in for the Umeng update SDK's listener. Status 0 update, 1 no update, 2 no wifi, 3 timeout.
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
