// Stand-in for the Google Mobile Ads SDK (not served as a jar by any registry here): only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
