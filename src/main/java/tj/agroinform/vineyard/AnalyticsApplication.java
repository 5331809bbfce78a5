/*
 * Application subclass that hands every caller one shared analytics Tracker, created on the first
 * request.
 */
package tj.agroinform.vineyard;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    /**
     * Null until the first getDefaultTracker call; the method's lock on this object keeps two
     * threads from each creating one.
     */
    private Tracker mTracker;

    // Gets the default Tracker for this Application, made once.
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_TRACKING_ID");
        }
        return mTracker;
    }
}
