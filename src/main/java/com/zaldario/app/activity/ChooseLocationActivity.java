/*
 * Centers a map at zoom 17 on the last located point from BaiduLocationUtil and marks that point
 * with two markers, one per icon. The map view's onDestroy is forwarded before the base class's.
 */
package com.zaldario.app.activity;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.zaldario.app.R;
import com.zaldario.app.util.BaiduLocationUtil;

public class ChooseLocationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_location);
		
		MapView mapView = (MapView) findViewById(R.id.choose_map);
		
		BaiduMap map = mapView.getMap();
		LatLng point = BaiduLocationUtil.getLastPoint();
		BitmapDescriptor icon = 
				BitmapDescriptorFactory.fromResource(R.drawable.location_choosed);
		MarkerOptions options = new MarkerOptions().icon(icon).position(point);
		map.addOverlay(options);
		
		icon = BitmapDescriptorFactory.fromResource(R.drawable.current_location);
		// The same options object is reused with only its icon changed, so the second marker sits
		// on the same point as the first.
		options.icon(icon);
		map.addOverlay(options);
		
		MapStatus mMapStatus = new MapStatus.Builder().target(point).zoom(17)
				.build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		map.setMapStatus(mMapStatusUpdate);
	}
	
	@Override
	protected void onDestroy() {
		((MapView) findViewById(R.id.choose_map)).onDestroy();
		super.onDestroy();
	}
}
