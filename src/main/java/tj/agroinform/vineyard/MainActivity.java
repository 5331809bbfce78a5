/*
 * Hosts a WebView that shows a bundled HTML app for the stored language, gives that page a small
 * JavaScript bridge, and installs per-language content packages downloaded from an update server.
 * On start it picks the page, makes sure a local update.xml register exists, and runs
 * IfExistUpdate to compare that register with the server's in the background. The page can call
 * checkUpdate, which runs CompareXmlFiles to fill serverMap and deviceMap and list the languages
 * that are newer on the server or absent on the device. Both paths end in showUpdatesDialog, which
 * passes the chosen archive URLs to DownloadTask to fetch them, unzip them into the files
 * directory and record their versions from serverMap in update.xml. mProgressDialog is shared:
 * each stage creates or replaces it, and later stages dismiss it.
 */
package tj.agroinform.vineyard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class MainActivity extends Activity {
    WebView mWebView;
    /**
     * Language code to a map with the keys "name", "update-date", "update-version", "lang" and
     * "update-description" taken from the server register. IfExistUpdate fills only version and
     * date; CompareXmlFiles fills every key. DownloadTask reads version and date from here when it
     * records an installed package.
     */
    public HashMap<String, HashMap<String, String>> serverMap = new HashMap<>();
    /**
     * Same layout as serverMap, built by CompareXmlFiles from the local update.xml so device and
     * server versions can be compared per language.
     */
    public HashMap<String, HashMap<String, String>> deviceMap = new HashMap<>();
    /**
     * Set on every page load and passed to the page's JavaScript; it holds the version string
     * shown by the web content.
     */
    String verName;
    private AdView mAdView;
    private Tracker mTracker;
    /**
     * Activity-private preferences; the "language" key chooses which bundled index page onCreate
     * loads.
     */
    SharedPreferences sPref;
    /**
     * Asset URL of the start page, fixed once per activity instance in onCreate; a language change
     * takes effect only by restarting the activity.
     */
    String BASE_URL;
    /**
     * Shared by checkUpdate, both AsyncTasks and showUpdatesDialog. Each stage assigns a new
     * dialog, so code that dismisses it acts on whichever stage created it last.
     */
    ProgressDialog mProgressDialog;

    /**
     * Chooses the start page from the saved language, seeds and checks the update register, starts
     * ads and analytics, then sets up the WebView with its bridge and link routing before loading
     * the page.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sPref = getPreferences(MODE_PRIVATE);
        // With no saved choice, Russian is used.
        String language = sPref.getString("language", "ru");

        // Maps the code to its asset folder, e.g. "kg" gives the kg/index.html page; any other
        // code, such as "uz", falls back to the ru page.
        switch (language) {
            case "en":
                BASE_URL = "file:///android_asset/vineyard/en/index.html";
                break;
            case "ru":
                BASE_URL = "file:///android_asset/vineyard/ru/index.html";
                break;
            case "kg":
                BASE_URL = "file:///android_asset/vineyard/kg/index.html";
                break;
            case "tj":
                BASE_URL = "file:///android_asset/vineyard/tj/index.html";
                break;
            default:
                BASE_URL = "file:///android_asset/vineyard/ru/index.html";
                break;
        }
        setContentView(R.layout.activity_main);

        // The register lives in the app's private files directory, next to the unpacked language
        // folders.
        String register = applicationDataPath() + "/update.xml";
        // A missing register is created first, so the File.exists check inside IfExistUpdate
        // passes and the comparison can run on the first start.
        if (!new File(register).exists()) {
            XmlEditor xmlEditor = new XmlEditor();
            xmlEditor.filePath = register;
            xmlEditor.CreateXmlFile();
        }
        // Runs off the UI thread: the first argument is the local register path and the second is
        // the server register URL; the result may open the update dialog without any user request.
        new IfExistUpdate().execute(register, Utils.SERVER_UPDATE_XML_FILE);

        MobileAds.initialize(MainActivity.this, "YOUR_ADMOB_APP_ID");
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        //Set the dispatch period for analytics
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(24 * 60 * 60);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // The ad view is only shown once an ad has loaded and is removed from layout when loading
        // fails, so the WebView can use the space.
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                mAdView.setVisibility(View.GONE);
            }
        });

        mWebView = findViewById(R.id.webview);

        // Needed for the page's scripts and for the "Android" bridge below to be callable.
        mWebView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {// проверка на версию SDK
            mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // The page reaches WebAppInterface methods through a global JavaScript object named
        // "Android".
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        mWebView.setWebViewClient(new WebViewClient() {
            // Runs after each page finishes loading, so every page, including ones reached through
            // links, receives the version by calling its callFromActivity function.
            @Override
            public void onPageFinished(WebView view, String url) {
                verName = "1.5.71";
                mWebView.loadUrl("javascript:callFromActivity('" + verName + "')");
            }

            // Web, phone and mail links are handed to other apps through ACTION_VIEW; every other
            // URL, such as relative asset pages, stays inside this WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel:") || url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    // Reloads the current page after handing the link off, so the WebView stays on
                    // the page that had the link.
                    view.reload();
                    return true;
                } else {
                    // Returning true after loading it manually means the WebView does not load the
                    // same URL a second time.
                    view.loadUrl(url);
                }
                return true;
            }
        });
        mWebView.loadUrl(BASE_URL);
        mWebView.saveState(savedInstanceState);
    }

    public class WebAppInterface {
        Context mContext;
        /**
         * Separate from the activity's sPref field; changeLanguage fills it with the same activity
         * preferences before writing.
         */
        SharedPreferences sPref;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * The page reports each screen it shows; the name is sent to the shared analytics tracker
         * as a screen view.
         */
        @JavascriptInterface
        public void sendPageNameGoogleAnalytics(String pageName) {
            mTracker.setScreenName(pageName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * commit writes the new language synchronously, so it is already stored when the restarted
         * activity reads it in onCreate. The current instance is finished and a new one started,
         * which reruns the language switch and loads the new start page.
         */
        @JavascriptInterface
        public void changeLanguage(String lang) {
            sPref = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString("language", lang);
            ed.commit();
            Toast.makeText(mContext, "Язык приложения был изменен.", Toast.LENGTH_LONG).show();
            finish();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void checkForUpdate() {
            checkUpdate();
        }

        /**
         * Tells the page whether a downloaded package for the code was unpacked, by checking for
         * lang/index.html under the files directory, e.g. "ru" checks files/ru/index.html.
         */
        @JavascriptInterface
        public boolean languageExist(String lang) {
            return new File(applicationDataPath() + "/" + lang + "/index.html").exists();
        }

        /**
         * The Consumer is only called back with the result; an alert is shown only when no
         * connection is reported, and nothing happens when one is.
         */
        @JavascriptInterface
        public void checkInternet() {
            new InternetCheck(new InternetCheck.Consumer() {
                @Override
                public Boolean accept(Boolean internet) {
                    if (!internet) {
                        showAlertIsInternetConnected();
                    }
                    return true;
                }
            });
        }

        /**
         * A non-cancelable notice with a single button that just closes it; the page stays as it
         * was.
         */
        public void showAlertIsInternetConnected() {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    MainActivity.this);

            // Setting Dialog Title
            builder.setTitle("Уведомление")
                    .setMessage("Доступ к данным инструментам возможен ТОЛЬКО при подключении к Интернету!")
                    .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Root for update.xml, downloaded archives and unpacked language folders.
     */
    public String applicationDataPath() {
        return getFilesDir().getAbsolutePath();
    }

    /**
     * Fetches and parses the server register in the background, then on the UI thread compares it
     * with the local register and either shows a message, offers the languages that need an
     * update, or reports that none is available.
     */
    class CompareXmlFiles extends AsyncTask<String, Void, List<XmlModelServer>> {
        /**
         * Must be set before execute; checkUpdate assigns the same dialog as mProgressDialog, and
         * each result path dismisses it.
         */
        public ProgressDialog dialog;

        @Override
        protected List<XmlModelServer> doInBackground(String... params) {
            //создаем экземпляр класса парсера
            XmlParserServer parser = new XmlParserServer();

            // Any parsing or network failure turns into a null result, which onPostExecute reports
            // as a connection error.
            try {
                //выполняем парсинг фида с сервера
                return parser.processFeed("http://updates.example/mmarketprices/android/a_to_z/vineyard/update.xml");
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Works in steps: a non-empty status on the first server entry is a server message and
         * ends the check; otherwise server entries are grouped by language, the local register is
         * parsed the same way, and the two are compared.
         */
        protected void onPostExecute(final List<XmlModelServer> xmlModelsServer) {
            if (xmlModelsServer != null) {
                // The first entry carries the server's status; "ERROR" (any case) titles the
                // dialog as an error, any other non-empty status as a message, and the dialog
                // variant used ends the app after OK.
                XmlModelServer firstServer = xmlModelsServer.get(0);
                if (firstServer.getStatus().length() > 0) {
                    dialog.dismiss();
                    String title;
                    String message;
                    if (firstServer.getStatus().equalsIgnoreCase("ERROR")) {
                        title = "Ошибка";
                    } else {
                        title = "Сообщение";
                    }
                    message = firstServer.getComment();
                    Utils.showSimpleAlertDialogOKButtonWithExit(MainActivity.this, title, message, true);
                } else {
                    ArrayList<String> langListFullName = new ArrayList<>();
                    ArrayList<String> langListCode = new ArrayList<>();
                    ArrayList<String> langList = new ArrayList<>();

                    // Null entries from the parser are skipped in every loop that follows.
                    for (XmlModelServer xmlModel : xmlModelsServer) {
                        if (xmlModel != null) {
                            langList.add(xmlModel.getLang());
                        }
                    }

                    // One inner map per language; a language appearing twice keeps a single map.
                    for (String key : langList) {
                        if (!serverMap.containsKey(key)) {
                            serverMap.put(key, new HashMap<String, String>());
                        }
                    }

                    // For each language, every entry with that language overwrites the same keys,
                    // so when a language repeats the last matching entry wins.
                    for (String key : langList) {
                        for (XmlModelServer xmlModel : xmlModelsServer) {
                            if (xmlModel != null) {
                                if (key.equals(xmlModel.getLang())) {
                                    serverMap.get(key).put("name", xmlModel.getName());
                                    serverMap.get(key).put("update-date", xmlModel.getUpdateDate());
                                    serverMap.get(key).put("update-version", xmlModel.getUpdateVersion());
                                    serverMap.get(key).put("lang", xmlModel.getLang());
                                    serverMap.get(key).put("update-description", xmlModel.getUpdateDescription());
                                }
                            }
                        }
                    }

                    XmlParserDevice deviceParser = new XmlParserDevice();
                    List<XmlModelDevice> xmlModelsDevice;
                    try {
                        // Parses the local register written by XmlEditor; a failure in parsing or
                        // in the comparison below lands in the catch block at the end.
                        xmlModelsDevice = deviceParser.processFeed(applicationDataPath() + "/update.xml");

                        if (xmlModelsDevice != null) {
                            // An empty local register means nothing is installed yet, so the else
                            // branch below offers every language the server lists.
                            if (xmlModelsDevice.size() > 0) {
                                XmlModelDevice firstDevice = xmlModelsDevice.get(0);

                                // Same status handling as for the server entry, applied to the
                                // first local entry.
                                if (firstDevice.getStatus().length() > 0) {
                                    dialog.dismiss();
                                    String title;
                                    String message;
                                    if (firstDevice.getStatus().equalsIgnoreCase("ERROR")) {
                                        title = "Ошибка";
                                    } else {
                                        title = "Сообщение";
                                    }
                                    message = firstDevice.getComment();
                                    Utils.showSimpleAlertDialogOKButtonWithExit(MainActivity.this, title, message, true);
                                } else {
                                    ArrayList<String> listOfLang = new ArrayList<>();
                                    for (XmlModelDevice xmlModelDevice : xmlModelsDevice) {
                                        if (xmlModelDevice != null) {
                                            listOfLang.add(xmlModelDevice.getLang());
                                        }
                                    }

                                    for (String key : listOfLang) {
                                        if (!deviceMap.containsKey(key)) {
                                            deviceMap.put(key, new HashMap<String, String>());
                                        }
                                    }

                                    for (String key : listOfLang) {
                                        for (XmlModelDevice xmlModelDevice : xmlModelsDevice) {
                                            if (xmlModelDevice != null) {
                                                if (key.equals(xmlModelDevice.getLang())) {
                                                    deviceMap.get(key).put("name", xmlModelDevice.getName());
                                                    deviceMap.get(key).put("update-date", xmlModelDevice.getUpdateDate());
                                                    deviceMap.get(key).put("update-version", xmlModelDevice.getUpdateVersion());
                                                    deviceMap.get(key).put("lang", xmlModelDevice.getLang());
                                                    deviceMap.get(key).put("update-description", xmlModelDevice.getUpdateDescription());

                                                }
                                            }
                                        }
                                    }

                                    // Languages only on the device are skipped. Versions are
                                    // compared as floats, e.g. device "1.5" and server "1.6" give
                                    // 1.5 < 1.6, so the language is offered.
                                    for (String key : listOfLang) {
                                        if (serverMap.get(key) == null) {
                                            continue;
                                        }
                                        float deviceVersion = Float.parseFloat(deviceMap.get(key).get("update-version"));
                                        float serverVersion = Float.parseFloat(serverMap.get(key).get("update-version"));
                                        if (deviceVersion < serverVersion) {
                                            langListFullName.add(getFullLanguage(key));
                                            langListCode.add(key);
                                        }
                                    }

                                    // Server languages with no local entry are offered as new
                                    // installs; the two loops together build parallel name and
                                    // code lists for the dialog.
                                    for (String key : langList) {
                                        if (deviceMap.get(key) == null) {
                                            langListFullName.add(getFullLanguage(key));
                                            langListCode.add(key);
                                        }
                                    }

                                    // mProgressDialog is dismissed before the choice dialog opens;
                                    // with nothing to offer a plain notice is shown instead, which
                                    // does not end the app.
                                    if (langListFullName.size() > 0) {
                                        mProgressDialog.dismiss();
                                        showUpdatesDialog(langListFullName, langListCode);
                                    } else {
                                        if (mProgressDialog.isShowing()) {
                                            mProgressDialog.dismiss();
                                        }
                                        Utils.showSimpleAlertDialogOKButtonWithoutExit(MainActivity.this, getString(R.string.message), getString(R.string.no_update_available), true);
                                    }
                                }
                            } else {
                                // No local entries: every server language, in server order, is
                                // offered.
                                for (String key : langList) {
                                    langListFullName.add(getFullLanguage(key));
                                    langListCode.add(key);
                                }

                                if (langListFullName.size() > 0) {
                                    showUpdatesDialog(langListFullName, langListCode);
                                } else {
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                    Utils.showSimpleAlertDialogOKButtonWithoutExit(MainActivity.this, getString(R.string.message), getString(R.string.no_update_available), true);
                                }
                            }
                        } else {
                            // A null local parse result is reported as a connection error, and OK
                            // ends the whole process with System.exit.
                            dialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage("Возникла ошибка при соединении с сервером. " +
                                    "Либо сервер в данное время не доступен, или вы не имеете " +
                                    "доступ к Интернету. Пожалуйста, повторите чуть позже.")
                                    .setCancelable(false)
                                    .setTitle("Ошибка")
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    System.exit(0);
                                                }
                                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }

                    } catch (Exception e) {
                        // Any exception from the local parse or the comparison is logged and shown
                        // as its text in a dialog that leaves the app running.
                        Log.e("ERROR TAG", "xato: " + e.getMessage());
                        dialog.dismiss();
                        Utils.showSimpleAlertDialogOKButtonWithoutExit(MainActivity.this, "Ошибка", e.toString(), true);
                    }
                }
            } else {
                // The server feed could not be fetched or parsed; the dialog cannot be cancelled,
                // and its OK exits the process.
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Возникла ошибка при соединении с сервером. " +
                        "Либо сервер в данное время не доступен, или вы не имеете " +
                        "доступ к Интернету. Пожалуйста, повторите чуть позже.")
                        .setCancelable(false)
                        .setTitle("Ошибка")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        System.exit(0);
                                    }
                                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * The automatic check run from onCreate: it compares local and server registers and, when some
     * language is both older than the server copy and at least 30 days past its last local update,
     * offers it in the update dialog.
     */
    public class IfExistUpdate extends AsyncTask<String, String, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            try {
                ArrayList<String> arrayForNeedUpdate = null;
                // With no local register the task returns null and nothing is offered.
                if (new File(params[0]).exists()) {
                    arrayForNeedUpdate = new ArrayList<>();
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document deviceDoc = builder.parse(new File(params[0]));

                    // The server register is read straight from the URL; try-with-resources closes
                    // the stream after parsing.
                    URL serverAddress = new URL(params[1]);
                    Document serverDoc;
                    try (InputStream serverStream = serverAddress.openStream()) {
                        serverDoc = builder.parse(new InputSource(serverStream));
                    }

                    // Dates in the registers use the yyyy-MM-dd form; today's date is formatted
                    // the same way so both sides compare at day precision.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date();

                    String currentDate = sdf.format(date);
                    String setDate;
                    Calendar cal = Calendar.getInstance();

                    // The number of "update-date" elements sets how many local entries are read;
                    // the i-th "lang", "update-version" and "update-date" elements are taken to
                    // belong to the same entry, so each tag must appear once per entry in both
                    // documents.
                    for (int deviceIndex = 0; deviceIndex < deviceDoc.getElementsByTagName("update-date").getLength(); deviceIndex++) {
                        for (int serverIndex = 0; serverIndex < serverDoc.getElementsByTagName("lang").getLength(); serverIndex++) {
                            String deviceLang = deviceDoc.getElementsByTagName("lang").item(deviceIndex).getTextContent();
                            String serverLang = serverDoc.getElementsByTagName("lang").item(serverIndex).getTextContent();
                            String deviceUpVer = deviceDoc.getElementsByTagName("update-version").item(deviceIndex).getTextContent();
                            String serverUpVer = serverDoc.getElementsByTagName("update-version").item(serverIndex).getTextContent();

                            // Refills serverMap with server version and date on each pass so
                            // DownloadTask can record them after install; the outer loop rewrites
                            // the same values for each local entry.
                            serverMap.put(serverLang, new HashMap<String, String>());
                            serverMap.get(serverLang).put("update-version", serverUpVer);
                            serverMap.get(serverLang).put("update-date", serverDoc.getElementsByTagName("update-date").item(serverIndex).getTextContent());

                            if (deviceLang.equals(serverLang)) {
                                // An update is due when today is strictly after the local date
                                // plus 30 days and the server version is higher; e.g. a package
                                // updated 31 days ago with version 1.5 against server 1.6 is
                                // listed, one updated 10 days ago is not.
                                cal.setTime(sdf.parse(deviceDoc.getElementsByTagName("update-date").item(deviceIndex).getTextContent()));
                                cal.add(Calendar.DATE, 30);
                                setDate = sdf.format(cal.getTime());

                                if (sdf.parse(currentDate).after(sdf.parse(setDate)) && Float.parseFloat(deviceUpVer) < Float.parseFloat(serverUpVer)) {
                                    arrayForNeedUpdate.add(deviceLang);
                                }
                            }
                        }
                    }

                    // An empty list is turned into null, so onPostExecute only reacts when at
                    // least one language qualifies.
                    if (arrayForNeedUpdate != null && arrayForNeedUpdate.size() > 0) {
                        return arrayForNeedUpdate;
                    }
                }
                return null;
            } catch (Exception exception) {
                Log.d("Vineyard TAG", String.valueOf(exception.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> arrayForNeedUpdate) {
            // The dialog offer only appears when a network is active; otherwise the result is just
            // logged.
            if (arrayForNeedUpdate != null) {
                ArrayList<String> arrayFullName = new ArrayList<>();
                if (isNetworkAvailable()) {
                    // Created but not shown, because showUpdatesDialog calls isShowing on
                    // mProgressDialog and needs a dialog object to exist.
                    mProgressDialog = new ProgressDialog(MainActivity.this);
                    mProgressDialog.setMessage(getString(R.string.check_for_update));
                    mProgressDialog.setCancelable(false);
                    for (String str : arrayForNeedUpdate) {
                        arrayFullName.add(getFullLanguage(str));
                    }
                    // The code list is passed as built, with full names made in the same order so
                    // both lists stay index-aligned.
                    showUpdatesDialog(arrayFullName, arrayForNeedUpdate);
                } else {
                    Log.d("Vineyard TAG", "Network is not available");
                }
            }
        }
    }

    /**
     * Entry point for the manual check: with a network it shows a blocking progress dialog and
     * runs CompareXmlFiles, otherwise it warns that an internet connection is needed.
     */
    public void checkUpdate() {
        if (isNetworkAvailable()) {
            mProgressDialog = new ProgressDialog(MainActivity.this);
            mProgressDialog.setMessage(getString(R.string.check_for_update));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            // The dialog is handed to the task before execute, since onPostExecute dismisses it
            // through the task's own field.
            final CompareXmlFiles compareXmlFiles = new CompareXmlFiles();
            compareXmlFiles.dialog = mProgressDialog;
            compareXmlFiles.execute();
            // Cancelling the dialog would also cancel the background fetch.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    compareXmlFiles.cancel(true);
                }
            });
        } else {
            Utils.showSimpleAlertDialogOKButtonWithoutExit(MainActivity.this, getString(R.string.preduprejdenie), getString(R.string.connect_internet), false);
        }
    }

    /**
     * Only reports that an active network is connected, not whether the update server can be
     * reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Turns a code into the name shown in the update dialog, e.g. "en" gives English and "lib" the
     * additional-library resource string; an unknown code gives a fixed placeholder text and null
     * gives null.
     */
    public String getFullLanguage(String shortLang) {
        if (shortLang != null) {
            switch (shortLang) {
                case "tj":
                    return "Тоҷикӣ";
                case "en":
                    return "English";
                case "kg":
                    return "Кыргызский";
                case "ru":
                    return "Русский";
                case "uz":
                    return "Ӯзбекча";
                case "lib":
                    return getString(R.string.additional_library);
            }
            return "Неизвестный язык";
        }
        return null;
    }

    /**
     * items and languageCodes must be parallel lists, since a checked row's index is used to pick
     * its code; both are changed in place by the library handling below. mProgressDialog must be
     * non-null before the call, as both callers ensure.
     */
    public void showUpdatesDialog(ArrayList<String> items, final ArrayList<String> languageCodes) {
        final String addLibraryCode;
        // When the extra library arrives together with other languages it is hidden from the
        // choices and always downloaded; e.g. codes ru and lib show only Russian with the lib
        // archive preselected, while lib alone is shown as a normal choice.
        if (languageCodes.contains("lib") && languageCodes.size() > 1) {
            items.remove(items.indexOf(getString(R.string.additional_library)));
            languageCodes.remove("lib");
            addLibraryCode = "lib";
        } else {
            addLibraryCode = null;
        }
        // The array fixes the rows on display; later list changes do not alter them.
        final String[] item = items.toArray(new String[items.size()]);

        final ArrayList<String> mSelectedItems = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.available_updates))
                .setMultiChoiceItems(item, null,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                // Each row maps to the archive URL code.zip on the update server,
                                // e.g. "kg" gives kg.zip; unchecking removes the URL again, so the
                                // list reflects the final ticks.
                                String url = "http://updates.example/mmarketprices/android/a_to_z/vineyard/" + languageCodes.get(which) + ".zip";
                                if (isChecked) {
                                    mSelectedItems.add(url);
                                } else if (mSelectedItems.contains(url)) {
                                    mSelectedItems.remove(url);
                                }
                            }
                        }).setCancelable(false);
        // Closes whichever progress dialog is current before the choice dialog opens.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Added after the rows are set up, so the library archive is downloaded even when no row
        // is ticked.
        if (addLibraryCode != null) {
            mSelectedItems.add("http://updates.example/mmarketprices/android/a_to_z/vineyard/" + addLibraryCode + ".zip");
        }
        builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownloadTask downloadTask = new DownloadTask(MainActivity.this);
                // The selections go to the task as one string, the list's toString form with
                // brackets and comma separators, which DownloadTask splits apart again.
                downloadTask.execute(mSelectedItems.toString());
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    // обработчик для нажатия кнопки Назад
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // проверяем, что нажата кнопка Назад и в истории есть страницы
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        // Without page history, or for other keys, the default handling applies; Back then closes
        // the activity.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Downloads each selected archive into the files directory while holding a wake lock and
     * showing progress, then on the UI thread unpacks every zip, replaces the old language folder
     * and records the new version in update.xml.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * A partial wake lock keeps the CPU running during a long download with the screen off; it
         * is acquired in onPreExecute and released in onPostExecute.
         */
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {

                // Removes the list's brackets and splits on commas, e.g. "[a, b]" becomes "a" and
                // " b". With nothing selected the string is "[]", which leaves one empty entry
                // whose URL construction throws, so the exception text is returned.
                params[0] = params[0].substring(1, params[0].length() - 1);
                String[] urls = params[0].split(",");

                for (String url : urls) {
                    URL urlDownload = new URL(url);
                    // Archives are fetched one after another; the first non-200 response stops the
                    // loop, and archives already written stay on disk.
                    connection = (HttpURLConnection) urlDownload.openConnection();
                    connection.connect();

                    // ожидаем HTTP 200 OK, поэтому убеждаемся, что HTTP ответ был принят
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }

                    // полученный размер файла. ИСПОЛЬЗУЕТСЯ для расчета процентов
                    int fileLength = connection.getContentLength();

                    // загрузка файла
                    input = connection.getInputStream();
                    // Each archive is saved under its file name from the URL, e.g. ru.zip, which
                    // onPostExecute later finds at the same path.
                    output = new FileOutputStream(applicationDataPath() + "/" + fileNameFromUrl(url));

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    // Cancellation is checked between 4 KB reads; when set, the task stops at once
                    // and returns null.
                    while ((count = input.read(data)) != -1) {
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        total += count;

                        // Progress is only published when the server sent a length, e.g. 2048 of
                        // 8192 bytes gives 25; the same bar is reused for each archive in turn.
                        if (fileLength > 0) {
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        output.write(data, 0, count);
                    }
                    // Closed per archive so the next file can be written; the finally block closes
                    // whatever the last iteration left open.
                    output.close();
                    input.close();
                    connection.disconnect();
                }
                // The marker prefix tells onPostExecute that the whole list downloaded, as opposed
                // to an error text from the branches above.
                return "UrlForDwn" + params[0];
            } catch (Exception e) {
                return e.toString();
            } finally {
                // Close errors in the cleanup are ignored, so the returned result or error text is
                // not replaced.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Runs on the UI thread before the download; the new progress dialog replaces
         * mProgressDialog and starts without a known size.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // захватываем WakeLock
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();

            mProgressDialog = new ProgressDialog(MainActivity.this);
            mProgressDialog.setMessage(getString(R.string.downloading_content_of_app));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // если нам известно количество, устанавливаем его
            mProgressDialog.setIndeterminate(false);
            // Progress values are percentages, so the maximum is always 100.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Released before anything else, so the lock does not outlive the download whichever
            // branch follows.
            mWakeLock.release();

            String downloadedUrls;
            // Results starting with the marker mean success; any other text is an error message
            // shown in a toast.
            if (result.substring(0, 9).equals("UrlForDwn")) {
                Toast.makeText(context, getString(R.string.download_completed), Toast.LENGTH_SHORT).show();
                downloadedUrls = result.substring(8);
                // Split on the same commas as in doInBackground; only entries whose file name ends
                // in zip are processed.
                String[] arrayForUnzip = downloadedUrls.split(",");
                for (String url : arrayForUnzip) {
                    String fileName = fileNameFromUrl(url);
                    String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                    if (extension.equals("zip")) {
                        // The language code is the file name without ".zip", e.g. "kg.zip" gives
                        // "kg", which names both the unpacked folder and the register entry.
                        String langCode = fileName.substring(0, fileName.length() - 4);//Записываем языковой код

                        //Удаляем старую версию папки с прилож-ем
                        File langFolder = new File(applicationDataPath() + "/" + langCode);
                        // The old folder is removed first so files dropped from the new package do
                        // not remain.
                        if (langFolder.isDirectory()) {
                            deleteRecursive(langFolder);
                        }

                        //Запускаем распаковку архива с обновлением и записываем необходимые значения в файл update.xml
                        UnZipFile unZipFile = new UnZipFile();
                        unZipFile.filePath = applicationDataPath() + "/" + fileName;
                        unZipFile.destination = applicationDataPath() + "/";
                        // Unpacks into the files directory root; the archive is expected to
                        // contain its own language folder.
                        unZipFile.unzip();
                        //Удаляем скачанный архив
                        File zipFile = new File(applicationDataPath() + "/" + fileName);
                        boolean deleted = zipFile.delete();

                        if (deleted) {
                            System.out.println("File " + fileName + " deleted.");
                        } else {
                            System.out.println("File " + fileName + " not deleted.");
                        }

                        // Version and date come from serverMap, which IfExistUpdate or
                        // CompareXmlFiles filled before the dialog appeared; the register then
                        // reflects the server values of the package just installed.
                        String addXmlAppUpdateVersion = serverMap.get(langCode).get("update-version");
                        String addXmlAppUpdateDate = serverMap.get(langCode).get("update-date");

                        XmlEditor xmlEditor = new XmlEditor();

                        xmlEditor.filePath = applicationDataPath() + "/update.xml";
                        xmlEditor.addXmlAppName = Utils.APP_NAME;
                        xmlEditor.addXmlAppLang = langCode;
                        xmlEditor.addXmlAppUpdateDate = addXmlAppUpdateDate;
                        xmlEditor.addXmlAppUpdateVersion = addXmlAppUpdateVersion;

                        xmlEditor.XmlEdit(langCode, addXmlAppUpdateVersion, addXmlAppUpdateDate);
                        Log.d("TAGGG2", BASE_URL);
                        // Only when the start page is the one built from the app name is the
                        // installed language saved and the activity restarted, so the new folder's
                        // language is chosen on the next onCreate.
                        if (BASE_URL.equals("file:///android_asset/" + Utils.APP_NAME.toLowerCase() + "/index.html")) {
                            Log.d("TAGGG3", "Hello world");
                            sPref = getPreferences(MODE_PRIVATE);
                            SharedPreferences.Editor ed = sPref.edit();
                            ed.putString("language", langCode);
                            ed.commit();

                            finish();
                            startActivity(getIntent());
                        }
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getString(R.string.update_installed), Toast.LENGTH_LONG);
                        toast.show();
                        Log.d("RESULT TAG", "FINISHED");
                    }
                }
            } else {
                // Error texts, such as an HTTP status or an exception, are shown to the user and
                // printed.
                Toast.makeText(context, "Ошибка: " + result, Toast.LENGTH_LONG).show();
                System.out.println("Ошибка: " + result);
            }
            // Closes the download progress dialog in both branches.
            mProgressDialog.dismiss();
        }

        /**
         * Removes depth-first, children before their directory, because File.delete does not
         * remove a directory that still has entries.
         */
        void deleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }

        /**
         * Derives the stored name from the URL with the extension found in it, e.g. a URL ending
         * in ru.zip gives "ru.zip".
         */
        public String fileNameFromUrl(String url) {
            return URLUtil.guessFileName(url, null, MimeTypeMap.getFileExtensionFromUrl(url));
        }
    }
}
