// Stand-in for the Umeng feedback SDK's feedback screen: a list of what was sent, a text box and
// a send button. Sending keeps the text in FeedbackAgent (with the contact and remark the app set
// through setUserInfo), so it is listed again when the screen is opened again; an empty text is
// not sent.
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

public class ConversationActivity extends Activity {
    private EditText mEdit;
    private ArrayAdapter<FeedbackAgent.Sent> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<FeedbackAgent.Sent>(this, android.R.layout.simple_list_item_1,
                FeedbackAgent.sSent);
        list.setAdapter(mAdapter);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mEdit = new EditText(this);
        mEdit.setHint("请输入您的意见和建议");
        layout.addView(mEdit);
        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mEdit.getText().toString().trim();
                if (text.length() == 0) {
                    Toast.makeText(ConversationActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                mAdapter.add(new FeedbackAgent.Sent(text));
                mEdit.setText("");
            }
        });
        layout.addView(send);
        setContentView(layout);
    }
}
