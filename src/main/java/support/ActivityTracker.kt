package support

import android.app.Activity

/**
 * Keeps the activity it last tracked.
 */
class ActivityTracker {
    var activity: Activity? = null
        private set

    fun track(activity: Activity) {
        this.activity = activity
    }
}
