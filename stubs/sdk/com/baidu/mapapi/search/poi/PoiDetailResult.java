// Stand-in for the Baidu Map SDK's PoiDetailResult (the stand-in never looks up place details).
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
