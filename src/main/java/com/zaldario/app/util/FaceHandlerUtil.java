/*
 * Loads the emoji list once, through the lazily created singleton, into a code-to-drawable map and
 * keyboard pages. The map is then used to lay image spans over emoji codes in text. Pages and map
 * are filled only in the constructor and only read afterwards.
 */
package com.zaldario.app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.zaldario.app.R;
import com.zaldario.app.bean.ChatEmoji;
import com.zaldario.app.custom.ZaldarioApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji support. The asset "emoji" lists one emoji a line as "drawable_name,[code]"; text carries
 * the codes and is shown with the drawables in their place.
 */
public class FaceHandlerUtil {
	private static final String TAG = "FaceHandlerUtil";
	/** Emojis on one keyboard page; the delete key follows them. */
	private static final int PAGE_SIZE = 20;
	/**
	 * Matches a bracketed run with no brackets inside; in "[[smile]" it matches "[smile]".
	 */
	private static final Pattern EMOJI_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");
	private static FaceHandlerUtil mInstance;

	/**
	 * Keyboard pages in file order, each ending with a delete key whose code is empty.
	 */
	public List<List<ChatEmoji>> emojiLists = new ArrayList<List<ChatEmoji>>();
	private Map<String, Integer> mEmojiMap = new HashMap<String, Integer>();

	private FaceHandlerUtil(Context context) {
		List<String> lines = FileUtil.getEmojiFile(context, "emoji");
		// With no file, both map and pages stay empty: no code is valid, and text is returned
		// without images.
		if (lines == null) {
			LogUtil.e(TAG, "emoji list not found");
			return;
		}
		List<ChatEmoji> all = new ArrayList<ChatEmoji>();
		for (String line : lines) {
			String[] parts = line.split(",");
			// getIdentifier gives 0 for an unknown name. split always yields at least one part, so
			// parts[0] exists even on a malformed line.
			int resId = context.getResources().getIdentifier(parts[0], "drawable", context.getPackageName());
			// Lines without exactly one comma, or naming no drawable, are dropped. A repeated code
			// keeps the later drawable in the map but appears twice in the pages.
			if (parts.length == 2 && resId != 0) {
				mEmojiMap.put(parts[1], resId);
				all.add(new ChatEmoji(resId, parts[1]));
			}
		}
		for (int i = 0; i < all.size(); i += PAGE_SIZE) {
			// Example: 45 emojis give pages of 20, 20 and 5, which become 21, 21 and 6 with the
			// delete key. The copy keeps the added key out of all.
			List<ChatEmoji> page = new ArrayList<ChatEmoji>(all.subList(i, Math.min(i + PAGE_SIZE, all.size())));
			page.add(new ChatEmoji(R.drawable.face_del_icon, ""));
			emojiLists.add(page);
		}
	}

	/**
	 * synchronized so that two callers arriving first build only one instance.
	 */
	public static synchronized FaceHandlerUtil getInstace() {
		if (mInstance == null) {
			mInstance = new FaceHandlerUtil(ZaldarioApplication.getGlobalContext());
		}
		return mInstance;
	}

	public boolean isValidEmoji(String code) {
		return mEmojiMap.containsKey(code);
	}

	/**
	 * The picked emoji's code as text with its drawable over it.
	 */
	public SpannableString addFace(Context context, int emojiResId, String character) {
		SpannableString span = new SpannableString(character);
		setImageSpan(context, span, emojiResId, 0, character.length(), CommonUtil.dip2px(context, 20));
		return span;
	}

	/**
	 * The text with every known emoji code drawn as its drawable, size px square.
	 */
	public SpannableString getExpressionString(Context context, String text, int size) {
		SpannableString span = new SpannableString(text);
		Matcher matcher = EMOJI_PATTERN.matcher(text);
		while (matcher.find()) {
			// Codes not in the map stay as plain text.
			Integer resId = mEmojiMap.get(matcher.group());
			if (resId != null) {
				setImageSpan(context, span, resId, matcher.start(), matcher.end(), size);
			}
		}
		return span;
	}

	private void setImageSpan(Context context, SpannableString span, int resId, int start, int end, int size) {
		Drawable drawable = context.getResources().getDrawable(resId);
		// The bounds set the square size at which the ImageSpan draws the drawable.
		drawable.setBounds(0, 0, size, size);
		// Exclusive at both ends, so text typed next to an emoji does not join its span.
		span.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
