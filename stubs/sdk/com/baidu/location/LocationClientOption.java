// Stand-in for the Baidu Location SDK's LocationClientOption. Of the options only "need address"
// changes what the stand-in reports; it reports coordinates as Android holds them, whatever the
// coordinate type or mode asked for.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    boolean mNeedAddress;

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setIsNeedAddress(boolean needAddress) {
        mNeedAddress = needAddress;
    }
}
