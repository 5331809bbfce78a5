/*
 * Checks what a fresh MainActivity shows: the page for the saved language, Russian when none is
 * saved, a hidden ad banner, and the app version handed to the page once it finishes loading.
 */
package tj.agroinform.vineyard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnRussianPageHidesAdAndSendsVersion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // AdView posts its load failure to the main looper; idling runs that callback so the
        // activity's failure handling is done before the visibility check.
        ShadowLooper.idleMainLooper();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        assertEquals("file:///android_asset/vineyard/ru/index.html", web.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        // onPageFinished answers by loading a javascript: URL that calls the page's
        // callFromActivity with the version string.
        assertEquals("javascript:callFromActivity('1.5.71')", web.getLastLoadedUrl());
    }

    @Test
    public void startsOnSavedLanguagePage() {
        // getPreferences(MODE_PRIVATE) of MainActivity is the file named after the activity
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("language", "tj").commit();
        // commit writes synchronously, so the preference is in place before onCreate reads it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/vineyard/tj/index.html",
                shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
