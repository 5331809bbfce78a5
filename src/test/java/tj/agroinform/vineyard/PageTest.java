/*
 * Robolectric tests of what the app's pages can trigger: the JavaScript interface's analytics,
 * toast, language and connection calls, and the WebView client's link and back-key handling. Each
 * test starts from a fully set-up MainActivity. It then drives the interface object or the
 * WebView's shadow directly and checks the resulting log, toast, dialog, intent or loaded URL.
 */
package tj.agroinform.vineyard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private MainActivity.WebAppInterface android;

    @Before
    public void start() {
        // UpdateTest.start also waits out the activity's startup background tasks, so their
        // results have been posted before the test acts.
        activity = UpdateTest.start();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        android = UpdateTest.android(activity);
    }

    @Test
    public void pageNameGoesToAnalyticsAsScreenView() {
        android.sendPageNameGoogleAnalytics("en/index");
        ShadowLog.LogItem hit = ShadowLog.getLogsForTag("Tracker").get(0);
        assertEquals(Log.INFO, hit.type);
        // The Tracker logs its tracking id, the hit type and the screen name; matching only the
        // end keeps the test independent of the id.
        assertTrue(hit.msg, hit.msg.endsWith("screenview hit: en/index"));
    }

    @Test
    public void showToastShowsTheText() {
        android.showToast("Привет!");
        assertEquals("Привет!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeLanguageSavesItAndRestartsOnItsPage() {
        android.changeLanguage("kg");
        assertTrue(activity.isFinishing());
        assertEquals("Язык приложения был изменен.", ShadowToast.getTextOfLatestToast());
        // changeLanguage starts MainActivity again; building that same intent shows that the new
        // activity reads the saved code and opens kg's index page.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("file:///android_asset/vineyard/kg/index.html",
                shadowOf((WebView) restarted.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void unreachableCheckHostShowsWarning() {
        android.checkInternet();
        // The check finishes on a background task, so settle must run before its dialog exists.
        UpdateTest.settle();
        assertEquals("Уведомление", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void outsideLinksOpenOutsideAndFileLinksLoadInside() {
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/a"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        // An outside link is handed to a viewer app and consumed, leaving the WebView on the
        // Russian start page.
        assertEquals("file:///android_asset/vineyard/ru/index.html", web.getLastLoadedUrl());

        web.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/vineyard/en/index.html");
        assertEquals("file:///android_asset/vineyard/en/index.html", web.getLastLoadedUrl());
        // A file URL is loaded into the WebView itself and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backKeyGoesBackInHistoryElseDefault() {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        web.setCanGoBack(true);
        // With history present, the key-down alone is consumed and goes back once.
        assertTrue(activity.dispatchKeyEvent(down));
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        assertEquals(1, web.getGoBackInvocations());
        // Without history, both events fall to the default back handling, which finishes the
        // activity and leaves the goBack count at one.
        assertTrue(activity.isFinishing());
    }
}
