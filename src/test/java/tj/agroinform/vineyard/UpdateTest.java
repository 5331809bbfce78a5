/*
 * Robolectric tests of the update flow, from the page's update button to files on the device. Each
 * test serves a temporary folder through a local HTTP server that the JVM proxy settings put in
 * front of plain HTTP requests. It writes the server's update.xml and per-language zips into that
 * folder and may seed the device register files/update.xml. Helpers then run the check, tick
 * dialog items and press Download, and settle waits for the background tasks before results are
 * read from dialogs, toasts, the register and the unpacked folders.
 */
package tj.agroinform.vineyard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * One day in milliseconds, 86,400,000; the long literal matters because 40 * DAY, about 3.46
     * billion, would overflow an int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File served;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // UpdateServer maps a request's path onto the site folder, so files written here answer
        // requests for /mmarketprices/android/a_to_z/vineyard/... on any host.
        served = folder.newFolder("site", "mmarketprices", "android", "a_to_z", "vineyard");
        server = UpdateServer.start(new File(folder.getRoot(), "site"), 0);
        // Through the proxy each request carries the full URL, so the app reaches this server with
        // its own URLs unchanged.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing the properties keeps later tests in the same JVM from sending requests to the
        // stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void downloadsUnpacksAndRegistersNewLanguages() throws Exception {
        serve(app("2026-11-01", "1.2", "en") + app("2026-11-02", "2.5", "kg"), "en", "kg");
        MainActivity activity = start();
        MainActivity.WebAppInterface android = checkForUpdate(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступные обновления", shadowOf(dialog).getTitle());
        // Items carry the languages' display names in the order of the server's entries.
        assertEquals("English", shadowOf(dialog).getItems()[0]);
        assertEquals("Кыргызский", shadowOf(dialog).getItems()[1]);
        // Ticking both items downloads and unpacks both zips before the register is read.
        download(dialog, 0, 1);

        String register = new String(Files.readAllBytes(new File(activity.getFilesDir(), "update.xml").toPath()), StandardCharsets.UTF_8);
        for (String lang : new String[]{"en", "kg"}) {
            assertTrue(new File(activity.getFilesDir(), lang + "/index.html").isFile());
            // Each language ends as an unpacked folder holding index.html, and its downloaded zip
            // is deleted afterwards.
            assertFalse(new File(activity.getFilesDir(), lang + ".zip").exists());
            assertTrue(android.languageExist(lang));
        }
        // The register stores each installed entry with the same element text the server sent, so
        // the app() string is found verbatim.
        assertTrue(register, register.contains(app("2026-11-01", "1.2", "en")));
        assertTrue(register, register.contains(app("2026-11-02", "2.5", "kg")));
        assertEquals("Обновление установлено", ShadowToast.getTextOfLatestToast());

        // With the register now matching the server, a second check offers nothing.
        checkForUpdate(activity);
        assertEquals("Нет доступных обновлений.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void libraryListedFirstStillDownloadsTheTickedLanguage() throws Exception {
        serve(app("2026-11-01", "1.0", "lib") + app("2026-11-01", "1.0", "en"), "lib", "en");
        MainActivity activity = start();
        checkForUpdate(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The lib entry gets no dialog item, so the only item, index 0, is English; lib's zip is
        // still unpacked along with it.
        assertEquals(1, shadowOf(dialog).getItems().length);
        download(dialog, 0);
        assertTrue(new File(activity.getFilesDir(), "en/index.html").isFile());
        assertTrue(new File(activity.getFilesDir(), "lib/index.html").isFile());
    }

    @Test
    public void serverStatusErrorShowsItsComment() throws Exception {
        // A status of ERROR puts the entry's comment into an error dialog instead of a list.
        serve("<app><status>ERROR</status><comment>Сервер на обслуживании</comment></app>");
        checkForUpdate(start());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Ошибка", dialog.getTitle());
        assertEquals("Сервер на обслуживании", dialog.getMessage());
    }

    @Test
    public void unreachableServerShowsErrorDialog() throws Exception {
        // The proxy still points at the stopped port, so the connection fails.
        server.stop(0);
        checkForUpdate(start());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Ошибка", dialog.getTitle());
        assertTrue(dialog.getMessage().toString().startsWith("Возникла ошибка при соединении с сервером."));
    }

    @Test
    public void languageTheServerLacksOrMissingRegisterEndsTheCheck() throws Exception {
        serve(app("2026-11-01", "1.0", "ru"), "ru");
        File register = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update.xml");
        // The register holds only en, which the server does not offer; the check still lists ru.
        Files.write(register.toPath(), ("<mobile-app>" + app("2026-01-01", "1.0", "en") + "</mobile-app>").getBytes(StandardCharsets.UTF_8));
        MainActivity activity = start();
        checkForUpdate(activity);
        assertEquals("Русский", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);

        assertTrue(register.delete());
        checkForUpdate(activity);
        // Without a register the check ends in an error dialog and dismisses its progress dialog.
        assertEquals("Ошибка", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(activity.mProgressDialog.isShowing());
    }

    @Test
    public void noNetworkShowsWarning() throws Exception {
        MainActivity activity = start();
        // With no active network, the check shows a warning.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        checkForUpdate(activity);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Предупреждение", dialog.getTitle());
        assertEquals("Для проверки обновлений подключитесь к Интернету.", dialog.getMessage());
    }

    @Test
    public void remindsOfNewerVersionAfterThirtyDays() throws Exception {
        serve(app("2026-12-01", "1.1", "en"), "en");
        File register = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update.xml");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

        // The register's date is written relative to now in the default time zone; ten days ago
        // gives no reminder at startup.
        Files.write(register.toPath(), ("<mobile-app>" + app(day.format(new Date(System.currentTimeMillis() - 10 * DAY)), "1.0", "en") + "</mobile-app>").getBytes(StandardCharsets.UTF_8));
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Forty days ago is past the reminder limit, so start alone, without pressing update,
        // opens the update dialog for the newer version.
        Files.write(register.toPath(), ("<mobile-app>" + app(day.format(new Date(System.currentTimeMillis() - 40 * DAY)), "1.0", "en") + "</mobile-app>").getBytes(StandardCharsets.UTF_8));
        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("English", shadowOf(dialog).getItems()[0]);
        download(dialog, 0);
        assertTrue(new File(activity.getFilesDir(), "en/index.html").isFile());
        // After the download, the register holds the server's newer entry.
        assertTrue(new String(Files.readAllBytes(register.toPath()), StandardCharsets.UTF_8).contains(app("2026-12-01", "1.1", "en")));
    }

    // An entry as the server's update.xml and the register write it.
    static String app(String date, String version, String lang) {
        // Element order and spelling must match the register text exactly for the contains()
        // checks to pass.
        return "<app><name>Vineyard</name><update-date>" + date + "</update-date><update-version>" + version
                + "</update-version><lang>" + lang + "</lang></app>";
    }

    // The server's update.xml holds these entries; each code gets <code>.zip holding <code>/index.html.
    void serve(String entries, String... codes) throws Exception {
        // An entry whose code is not among codes has no zip, and the server answers its download
        // with 404.
        Files.write(new File(served, "update.xml").toPath(),
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mobile-app>" + entries + "</mobile-app>").getBytes(StandardCharsets.UTF_8));
        for (String code : codes) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, code + ".zip")))) {
                // A folder entry comes first, then the code's index.html with body
                // <html>code</html>; closing the stream writes the archive's central directory.
                zip.putNextEntry(new ZipEntry(code + "/"));
                zip.putNextEntry(new ZipEntry(code + "/index.html"));
                zip.write(("<html>" + code + "</html>").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static MainActivity start() {
        // setup runs the activity through create, start and resume, and settle lets startup tasks
        // such as the reminder check finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    // What the page's update button does; returns once the check has ended.
    static MainActivity.WebAppInterface checkForUpdate(MainActivity activity) {
        MainActivity.WebAppInterface android = android(activity);
        android.checkForUpdate();
        settle();
        return android;
    }

    // The object the app registered for its pages as "Android".
    static MainActivity.WebAppInterface android(MainActivity activity) {
        // The name is the one the pages use for this object in JavaScript.
        return (MainActivity.WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Android");
    }

    // Ticks the given items of the update dialog, presses Download and waits for the download to end.
    static void download(AlertDialog dialog, int... items) {
        for (int item : items) {
            // Each click toggles the item's tick in the multi-choice list, so clicking the same
            // index twice would untick it.
            shadowOf(dialog).clickOnItem(item);
        }
        // The positive button starts the download of every ticked language.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    // AsyncTask.execute runs tasks one after another: once a task started now (after the main looper
    // has started what it had pending) has posted its result, every task before it has posted its own.
    static void settle() {
        // Idling first lets the main looper start any task it has queued, so the probe task below
        // runs after them.
        shadowOf(Looper.getMainLooper()).idle();
        final AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done.set(true);
            }
        }.execute();
        // Sixty seconds at most; each pass sleeps 20 ms and then idles the main looper so that
        // onPostExecute callbacks, including the probe's, run.
        long end = System.currentTimeMillis() + 60000;
        while (!done.get()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
