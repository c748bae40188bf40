/*
 * Base for one home-screen section: it owns a layout inflated from a resource id and offers empty
 * lifecycle, message and title-bar hooks for subclasses to override.
 */
package com.zaldario.app.home;

import android.view.LayoutInflater;
import android.view.View;

import com.zaldario.app.activity.BaseFragment;
import com.zaldario.protocol.CsProtocol;

public class HomeBaseView {

    protected BaseFragment mFragment;
    protected View mView;
    private int resId;
    
    protected boolean isLoadSucess=false;

    public HomeBaseView(BaseFragment fragment, int resId) {
        this.mFragment = fragment;
        this.resId = resId;
        // Inflates at construction with a null parent, so the layout root's own layout_ attributes
        // are not applied here.
        mView = LayoutInflater.from(mFragment.getBaseFragmentActivity()).inflate(resId, null);
    }
    
    public View getView() {
        if (mView == null) {
            LayoutInflater lf = LayoutInflater.from(mFragment.getBaseFragmentActivity());
            mView = lf.inflate(resId, null);
        }
        return mView;
    }

    public void onCreate() {
    }

    public void onDestory() {
    }

    public void onHiddenChanged(boolean hide) {

    }

    public void handleCsMessage(CsProtocol.CsMessage csMessage) {

    }

    public void onClickTitleBar() {

    };
	/**
	 * Stays false unless a subclass sets the protected flag after loading.
	 */
	public boolean isLoadSuccess() {
		return isLoadSucess;
	}
}
