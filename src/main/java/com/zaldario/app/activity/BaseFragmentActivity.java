package com.zaldario.app.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TextView;

import com.zaldario.app.util.FileUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Host of step or tab fragments: one BaseFragment per position in mReferenceMap, a Bundle shared
 * between them, and replies routed back to the fragment at the position that sent the request.
 */
public abstract class BaseFragmentActivity extends BaseActivity {
    private static final String TAG = "BaseFragmentActivity";
    private static final String FRAGMENT_KEY = "fragment:";

    protected Map<Integer, BaseFragment> mReferenceMap = new HashMap<Integer, BaseFragment>();
    protected FragmentManager fragmentManager;
    protected int mCurrentPosition;
    private Bundle mBundle = new Bundle();
    private String mFragmentTag = TAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
        // After a configuration change the system has restored the fragments; they go back to
        // their positions, so createFragment shows them instead of adding a second one.
        if (savedInstanceState != null) {
            for (String key : savedInstanceState.keySet()) {
                if (key.startsWith(FRAGMENT_KEY)) {
                    mReferenceMap.put(Integer.valueOf(key.substring(FRAGMENT_KEY.length())),
                            (BaseFragment) fragmentManager.getFragment(savedInstanceState, key));
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (Map.Entry<Integer, BaseFragment> entry : mReferenceMap.entrySet()) {
            fragmentManager.putFragment(outState, FRAGMENT_KEY + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Shows the fragment of position, creating it on its first visit.
     */
    public abstract void createFragment(int position, Bundle bundle);

    /**
     * Names this host in the log.
     */
    public void setFragmentTag(String tag) {
        mFragmentTag = tag;
    }

    public void hideFragments() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (BaseFragment fragment : mReferenceMap.values()) {
            transaction.hide(fragment);
        }
        transaction.commit();
    }

    public Bundle getmBundle() {
        return mBundle;
    }

    public TextView getRightTxtView() {
        return mTxtRight;
    }

    public int getCurrentPostion() {
        return mCurrentPosition;
    }

    /**
     * A reply goes to the fragment at the position it was sent from (arg1, see sendMessage).
     */
    @Override
    public void handleCsMessage(int arg1, int arg2, CsProtocol.CsMessage resp) {
        super.handleCsMessage(arg1, arg2, resp);
        BaseFragment fragment = mReferenceMap.get(arg1);
        if (fragment != null) {
            fragment.handleCsMessage(arg1, arg2, resp);
        } else {
            LogUtil.e(TAG, mFragmentTag + ": no fragment at " + arg1 + " for " + resp.getCmd());
        }
    }

    /**
     * The reply cached by saveData under fileName (in this user's data directory), or null.
     */
    public CsProtocol.CsMessage parseLocalData(String fileName) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(new File(FileUtil.getDataCacheDir(this), fileName));
            return CsProtocol.CsMessage.parseFrom(in);
        } catch (Exception e) {
            LogUtil.d(TAG, "no cached " + fileName);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void saveData(CsProtocol.CsMessage resp, String fileName) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(FileUtil.getDataCacheDir(this), fileName));
            resp.writeTo(out);
        } catch (Exception e) {
            LogUtil.e(TAG, "cache " + fileName + " failed", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
