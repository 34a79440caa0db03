// Stand-in for the analytics SDK, which no registry serves: it only logs each event.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId) {
        Log.i("MobclickAgent", context.getPackageName() + ": " + eventId);
    }
}
