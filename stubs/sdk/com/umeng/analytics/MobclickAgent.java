// Stand-in for the Umeng analytics SDK's MobclickAgent: events and errors are not reported anywhere.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {
    public static void onEventValue(Context context, String eventId, Map<String, String> attributes, int value) {
    }

    public static void reportError(Context context, Throwable error) {
    }
}
