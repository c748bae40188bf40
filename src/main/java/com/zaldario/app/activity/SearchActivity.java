/*
 * Only inflates the search layout; no views are looked up or bound after that.
 */
package com.zaldario.app.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.zaldario.app.R;

public class SearchActivity extends BaseActivity {

	private ListView mlisListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
	}

}
