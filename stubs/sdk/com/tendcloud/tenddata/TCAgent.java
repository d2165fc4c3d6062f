// Stand-in for TalkingData's analytics SDK (not served by any registry): it records the
// events the app reports in memory and sends nothing.
package com.tendcloud.tenddata;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TCAgent {
    public static final List<String> events = new ArrayList<String>();

    public static synchronized void onEvent(Context context, String eventId, String label, Map<String, Object> params) {
        events.add(params == null ? eventId + ":" + label : eventId + ":" + label + ":" + params);
    }

    public static void onResume(Context context) {
        onEvent(context, "page_start", context.getClass().getSimpleName(), null);
    }

    public static void onPause(Context context) {
        onEvent(context, "page_end", context.getClass().getSimpleName(), null);
    }
}
