/*
 * Shows six user slots and, when the follow button is tapped, sends a FOLLOW_FRIENDS_REQ message
 * built by the activity. handleCsMessage handles replies. It ignores them while the fragment is
 * hidden, toasts an error result, and on a successful FOLLOW_FRIENDS_RESP finishes the activity
 * with RESULT_OK.
 */
package com.zaldario.app.fragment.register;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.custom.view.UserImageView;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

public class FollowFriendsFragment extends BaseFragment {
  private static final String TAG = FollowFriendsFragment.class.getCanonicalName();
  /**
   * Parallel to NAME_ID_LIST: index i in both arrays names the image and name views of the same
   * slot, six slots in each.
   */
  private static final int[] IMAGE_ID_LIST = {
    R.id.user_image0, R.id.user_image1, R.id.user_image2,
    R.id.user_image3, R.id.user_image4, R.id.user_image5,
  };
  private static final int[] NAME_ID_LIST = {
    R.id.user_name0, R.id.user_name1, R.id.user_name2,
    R.id.user_name3, R.id.user_name4, R.id.user_name5,
  };

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view =
        inflater.inflate(R.layout.fragment_register_follow_friends, container, false);

    TextView buttonFollow = (TextView)view.findViewById(R.id.button_follow);
    buttonFollow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CsProtocol.CsMessage.Builder builder =
            mActivity.newCsMessageBuilder(CsProtocol.Command.FOLLOW_FRIENDS_REQ);
        builder.getFollowFriendsReqBuilder();
        
        for (int i = 0; i < IMAGE_ID_LIST.length; ++i) {
          // Views are looked up through the activity rather than this fragment's inflated view.
          UserImageView userImageView =
              (UserImageView)mActivity.findViewById(IMAGE_ID_LIST[i]);
          userImageView.getUserId();
        }
        
        sendMessage(builder);
      }
    });

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void handleCsMessage(int operationId, int result, CsProtocol.CsMessage resp) {
    super.handleCsMessage(operationId, result, resp);
    // Replies that arrive while the fragment is not visible are logged and dropped without
    // touching the UI.
    if (!isVisible()) {
      LogUtil.d(TAG, "received " + resp.getCmd() + " msg when fragment invisible.");
      return;
    }
    
    // The do/while(false) lets break jump straight to re-enabling the button when the reply has no
    // common response.
    do {
      if (!resp.hasCommonResp()) {
        break;
      }
      if (CsProtocol.ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
        Toast.makeText(mActivity,
            mActivity.getErrorString(resp.getCommonResp().getResult()),
            Toast.LENGTH_LONG).show();
        // An error result returns before the last line, so the follow button is not re-enabled on
        // this path.
        return;
      }
      
      // Only the follow response closes the activity; other successful commands fall through to
      // re-enabling the button.
      if (CsProtocol.Command.FOLLOW_FRIENDS_RESP == resp.getCmd()) {
        mActivity.setResult(Activity.RESULT_OK);
        mActivity.finish();
      }
    } while (false);

    mActivity.findViewById(R.id.button_follow).setEnabled(true);
  }
}
