// Stand-in for the Baidu Map SDK's PoiResult: one page of places and the total number found.
// With nothing found (or a page past the end) getAllPoi() is null.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public class PoiResult {
    private final List<PoiInfo> mPage;
    private final int mTotal;

    PoiResult(List<PoiInfo> page, int total) {
        mPage = page.isEmpty() ? null : page;
        mTotal = total;
    }

    public List<PoiInfo> getAllPoi() {
        return mPage;
    }

    public int getTotalPoiNum() {
        return mTotal;
    }
}
