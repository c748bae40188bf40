/*
 * Profile form with nickname, university, a birthday picked through a date dialog and a gender
 * radio group. Submit reads the fields at click time, builds a SET_PROFILE_REQ through the
 * activity and passes it to sendMessage. handleCsMessage handles the reply: it ignores it when the
 * fragment is not visible or the command is not SET_PROFILE_RESP, shows a toast for an error
 * result, and on success hides the soft keyboard. The vocation radio group listener does nothing.
 */
package com.zaldario.app.fragment.register;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 设置资料界面的Fragment
 */
public class SetProfileFragment extends BaseFragment {
	/**
	 * Used as the log tag in handleCsMessage.
	 */
	private static final String TAG = SetProfileFragment.class.getCanonicalName();

	// 1: male, 2: female
	private int mGender = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View newView = inflater.inflate(R.layout.fragment_register_set_profile, container, false);

        final TextView editBirthday = (TextView)newView.findViewById(R.id.edit_birthday);
        editBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on today's date.
				Calendar c = Calendar.getInstance();
				Dialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
						// The picker's month is zero-based, hence +1, and no zero padding is
						// added; for example 5 March 2001 becomes "2001-3-5", which the "yyyy-M-d"
						// pattern at submit parses back.
						editBirthday.setText(new StringBuilder().
								append(year)
								.append("-").append(month + 1)
								.append("-").append(dayOfMonth).toString());
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

				dialog.setTitle(R.string.text_set_birthday);
				dialog.show();
			}
		});

		RadioGroup genderGroup = (RadioGroup)newView.findViewById(R.id.radio_group_gender);
		genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than radio_male sets 2, including -1, which RadioGroup passes when
				// the check is cleared.
				switch (checkedId) {
					case R.id.radio_male:
						mGender = 1;
						break;

					default:
						mGender = 2;
						break;
				}
			}
		});

		RadioGroup vocationGroup = (RadioGroup)newView.findViewById(R.id.radio_group_vocation);
		vocationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			}
		});

		TextView buttonSubmitProfile = (TextView)newView.findViewById(R.id.button_submit_profile);
		buttonSubmitProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nickname and university are sent exactly as typed, untrimmed and possibly empty.
				String nickName = ((TextView)newView.findViewById(R.id.edit_nickname)).getText().toString();
				String orgName = ((TextView)newView.findViewById(R.id.edit_university)).getText().toString();
				String birthday = ((TextView)newView.findViewById(R.id.edit_birthday)).getText().toString();

				CsProtocol.CsMessage.Builder reqBuilder = mActivity.newCsMessageBuilder(CsProtocol.Command.SET_PROFILE_REQ);
				CsProtocol.SetProfileReq.Builder builderSetProfile = reqBuilder.getSetProfileReqBuilder();

				// mGender holds 1 or 2 and is turned into a GenderType by number.
				builderSetProfile.setNickname(nickName).setGender(CsProtocol.GenderType.valueOf(mGender)).setOrgName(orgName);
				// The picked "year-month-day" text becomes epoch millis; with none picked it is left out.
				Date date = new SimpleDateFormat("yyyy-M-d", Locale.US).parse(birthday, new ParsePosition(0));
				// The ParsePosition overload of parse returns null on failure instead of throwing
				// ParseException, so a null check is enough here.
				if (date != null) builderSetProfile.setBirthday(date.getTime());

				sendMessage(reqBuilder);
			}
		});

        return newView;
    }

	@Override
	public void handleCsMessage(int arg1, int arg2, CsProtocol.CsMessage resp) {
		super.handleCsMessage(arg1, arg2, resp);
		// Replies that arrive while the fragment is not visible are only logged and dropped.
		if (!isVisible()) {
			LogUtil.d(TAG, "received " + resp.getCmd() + " msg when fragment invisible.");
			return;
		}

		if (resp.getCmd() != CsProtocol.Command.SET_PROFILE_RESP) {
			LogUtil.d(TAG, "received " + resp.getCmd() + " msg when unexpecting.");
			return;
		}

		// A failed result is shown as a long toast using the activity's text for that error code.
		if (CsProtocol.ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
			Toast.makeText(mActivity, mActivity.getErrorString(resp.getCommonResp().getResult()),Toast.LENGTH_LONG).show();
			return;
		}

		// On success the only effect here is hiding the soft keyboard, and only when the input
		// method is active and some view holds focus.
		InputMethodManager im = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = mActivity.getCurrentFocus();
		if (im.isActive() && focus != null) {
			im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
									   InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
