/*
 * Shows a comment-entry screen: on creation it inflates the layout, finds the message field and
 * send button, registers the activity as the button's click listener and sets the field's hint
 * from a string resource.
 */
package com.zaldario.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zaldario.app.R;

public class PostCommentActivity extends BaseActivity implements View.OnClickListener {
	private EditText mEdtMessage;
	private Button mBtnSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_comment_layout);
		initView();

	}

	private void initView() {
		mEdtMessage = (EditText) findViewById(R.id.comment_edit);
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		mEdtMessage.setHint(R.string.play_leave_message_hint);
	}

	@Override
	public void onClick(View v) {
	}

}
