// Stand-in for the AIR runtime that loads the extension: the part of its Java API that this
// project calls. On a phone the runtime brings the real com.adobe.fre.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/**
 * A context that the extension creates. The host hands it its activity and receives the status
 * events that it dispatches.
 */
public abstract class FREContext {

    /** Receives each status event that a context dispatches. */
    public interface StatusEventListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;
    private StatusEventListener statusEventListener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setStatusEventListener(StatusEventListener listener) {
        this.statusEventListener = listener;
    }

    /** Hands the event to the host's listener; with none set, the event is dropped. */
    public void dispatchStatusEventAsync(String code, String level) {
        if (statusEventListener != null) {
            statusEventListener.onStatusEvent(code, level);
        }
    }
}
