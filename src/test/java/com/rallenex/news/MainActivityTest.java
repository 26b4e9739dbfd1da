/*
 * Robolectric tests that launch MainActivity and drive its WebView, WebViewClient callbacks, back
 * handling and refresh. They then check loaded URLs, started intents, toasts, dialogs, preferences
 * and the rows in the SQLite database. The helpers fetch the WebView and its client through the
 * shadow, wait for queued AsyncTask work and read UploadData and ImeiUploaded directly. Tests that
 * read rows written off the main thread drain the background first.
 */
package com.rallenex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdView;
import com.rallenex.news.dataBase.SqlHelper;
import com.rallenex.news.utils.SharedPref;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START = "https://rss.newsportal.example/News.aspx";

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.MWebView);
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** Waits for the work already handed to AsyncTask's serial executor. */
    private static void drainBackground() throws Exception {
        // AsyncTask.execute uses the serial executor, so this empty task runs only after
        // everything queued before it; waiting on it waits for them too, and times out after ten
        // seconds.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.execute(done);
        done.get(10, TimeUnit.SECONDS);
    }

    private static List<String> queued(Context context, String srvName) {
        List<String> data = new ArrayList<>();
        // Collects Data from every UploadData row with that SrvName; the bound argument keeps the
        // name out of the SQL text.
        try (SqlHelper sqlHelper = new SqlHelper(context);
             Cursor c = sqlHelper.getReadableDatabase().rawQuery("Select Data from UploadData where SrvName = ?", new String[]{srvName})) {
            while (c.moveToNext()) data.add(c.getString(0));
        }
        return data;
    }

    private static int uploadedFlag(Context context) {
        // Reads the Uploaded flag from the first ImeiUploaded row, the one onCreate seeds with 0.
        try (SqlHelper sqlHelper = new SqlHelper(context); Cursor c = sqlHelper.SqlQueryEx("Select Uploaded from ImeiUploaded")) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void freshLaunchShowsTheNewsPageAndBanner() {
        MainActivity activity = launch(launcher());
        WebView webView = webView(activity);
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getDatabaseEnabled());
        assertNotNull(activity.findViewById(R.id.swipeToRefresh));
        AdView banner = activity.findViewById(R.id.publisherAdView);
        // The stub AdView only sets a grey background when loadAd runs, so a non-null background
        // shows the banner was requested.
        assertNotNull("the banner ad is requested", banner.getBackground());
    }

    @Test
    public void pushedStoryOpensAndQueuesFeedback() throws Exception {
        MainActivity activity = launch(launcher().putExtra("ContentID", "123").putExtra("ScheduleID", "S9"));
        // ContentID is appended to the start URL as DisplayPage.
        assertEquals(START + "?DisplayPage=123", shadowOf(webView(activity)).getLastLoadedUrl());
        // Feedback is written by FeedbackAsyncTask, so the queue is read only after it has run.
        drainBackground();
        List<String> feedback = queued(activity, "Feedback");
        assertEquals(1, feedback.size());
        JSONObject data = new JSONObject(feedback.get(0));
        assertEquals("S9", data.getString("ScheduleId"));
        // A story opened from a push is reported with status code 7.
        assertEquals("7", data.getString("StatusCode"));
    }

    @Test
    public void portalLinksStayAndOthersGoOut() {
        MainActivity activity = launch(launcher());
        WebViewClient client = client(activity);
        WebView webView = webView(activity);
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://rss.newsportal.example/News.aspx?p=2"));
        // Scheme and host case do not matter, and a subdomain of the portal also stays in the
        // WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "HTTP://m.NewsPortal.example/a"));
        // A host that merely ends in the same letters, and a non-web scheme, both leave the app
        // through ACTION_VIEW with the exact URL.
        for (String url : new String[]{"https://xnewsportal.example/", "mailto:desk@newsportal.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent out = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(url, out.getDataString());
        }
    }

    @Test
    public void whatsAppLinkSharesTheDecodedText() {
        MainActivity activity = launch(launcher());
        // The text parameter is percent-decoded, so %20, %3A and %2F become a space, a colon and a
        // slash.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "whatsapp://send?text=Rain%20in%20Oslo%3A%20https%3A%2F%2Fnewsportal.example%2FA1"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The SEND intent goes through a chooser rather than straight to one app.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Using..", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Rain in Oslo: https://newsportal.example/A1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thirdClickLoadsAndShowsAnInterstitial() {
        MainActivity activity = launch(launcher());
        WebViewClient client = client(activity);
        for (int click = 1; click <= 3; click++) {
            assertTrue(client.shouldOverrideUrlLoading(webView(activity), "clicked://story"));
            assertEquals(click, SharedPref.getIntegerInPref(activity, "CLICK_COUNT", 0));
            assertNull(ShadowDialog.getLatestDialog());
        }
        // Idling runs the stub interstitial's posted load callback; after it the count is back at
        // 0 and the ad is showing as a dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SharedPref.getIntegerInPref(activity, "CLICK_COUNT", -1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void progressStartsAtTenWrapsAt85AndEndsAt100() {
        MainActivity activity = launch(launcher());
        WebViewClient client = client(activity);
        WebView webView = webView(activity);
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        client.onPageStarted(webView, START, null);
        // Each resource adds 1, so 10 plus 74 loads gives 84; the 75th would reach 85 and sets 55
        // instead, so the bar never looks full before the page ends.
        assertEquals(10, bar.getProgress());
        for (int i = 0; i < 74; i++) client.onLoadResource(webView, START);
        assertEquals(84, bar.getProgress());
        client.onLoadResource(webView, START);
        assertEquals(55, bar.getProgress());
        client.onPageFinished(webView, START);
        assertEquals(100, bar.getProgress());
        // Once onPageFinished has set 100, further resource loads leave it there.
        client.onLoadResource(webView, START);
        assertEquals(100, bar.getProgress());
    }

    @Test
    public void finishedPageKeepsTheUserAgentToken() {
        MainActivity activity = launch(launcher());
        CookieManager.getInstance().setCookie(START, "a=1");
        // Only the UsrAgentToken cookie is taken for START; the other cookie is ignored.
        CookieManager.getInstance().setCookie(START, "UsrAgentToken=tok42");
        client(activity).onPageFinished(webView(activity), START);
        assertEquals("tok42", activity.getSharedPreferences("NewsPref", Context.MODE_PRIVATE).getString("USER_AGENT_TOKEN", null));
        // With no cookies the stored token becomes an empty string rather than keeping the old
        // one.
        CookieManager.getInstance().removeAllCookies(null);
        client(activity).onPageFinished(webView(activity), START);
        assertEquals("", activity.getSharedPreferences("NewsPref", Context.MODE_PRIVATE).getString("USER_AGENT_TOKEN", null));
    }

    @Test
    public void deviceDataIsQueuedOnceWithTheStoredToken() throws Exception {
        MainActivity activity = launch(launcher());
        // Device data is queued only with READ_PHONE_STATE granted; the next test shows the other
        // case.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        try (SqlHelper sqlHelper = new SqlHelper(activity)) {
            ContentValues token = new ContentValues();
            token.put("Token", "fcm-token-1");
            sqlHelper.getWritableDatabase().insert("FcmToken", null, token);
        }
        // Two finished pages, each drained, must give a single FcmData row, with the Uploaded flag
        // left at 1.
        for (int page = 0; page < 2; page++) {
            client(activity).onPageFinished(webView(activity), START);
            drainBackground();
        }
        List<String> rows = queued(activity, "FcmData");
        assertEquals(1, rows.size());
        assertEquals("fcm-token-1", new JSONObject(rows.get(0)).getString("FcmToken"));
        assertEquals(1, uploadedFlag(activity));
    }

    @Test
    public void deviceDataWaitsForThePhoneStatePermission() throws Exception {
        MainActivity activity = launch(launcher());
        // Only location is granted, so the activity asks for READ_PHONE_STATE, queues nothing and
        // leaves the flag at its seeded 0.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        client(activity).onPageFinished(webView(activity), START);
        drainBackground();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        assertTrue(queued(activity, "FcmData").isEmpty());
        assertEquals(0, uploadedFlag(activity));
    }

    @Test
    public void loadErrorShowsTheOfflineScreenUntilTheNetworkIsBack() {
        MainActivity activity = launch(launcher());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps Robolectric's connected network info so it can be restored below.
        NetworkInfo online = cm.getActiveNetworkInfo();
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "offline", START);
        // A load error swaps the WebView for the offline screen, so its id no longer resolves.
        assertNull(webView(activity));
        assertNotNull(activity.findViewById(R.id.no_internet_try_again));

        // With no active network, try again keeps the offline screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.no_internet_try_again).performClick();
        assertNull(webView(activity));

        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network back, try again rebuilds the WebView on the start page.
        activity.findViewById(R.id.no_internet_try_again).performClick();
        assertEquals(START, shadowOf(webView(activity)).getLastLoadedUrl());

        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "offline", START);
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals(START, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    private static RenderProcessGoneDetail renderGone(boolean crashed) {
        // A fake detail whose didCrash answers as asked.
        return new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return crashed;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        };
    }

    @Test
    public void rendererKilledForMemoryDropsTheWebViewButACrashDoesNot() {
        MainActivity activity = launch(launcher());
        WebView webView = webView(activity);
        WebViewClient client = client(activity);
        // A crash is not handled and the WebView stays; returning false leaves the crash to
        // Android, which ends the app in a real run.
        assertFalse(client.onRenderProcessGone(webView, renderGone(true)));
        assertNotNull(webView(activity));
        // A renderer killed for memory is handled: the WebView is taken out of the layout and
        // destroyed.
        assertTrue(client.onRenderProcessGone(webView, renderGone(false)));
        assertNull(webView(activity));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void pullToRefreshRebuildsOnTheStartPage() throws Exception {
        MainActivity activity = launch(launcher().putExtra("ContentID", "55"));
        WebView before = webView(activity);
        // The refresh listener is private in SwipeRefreshLayout, so reflection fetches it and
        // calls it as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeToRefresh))).onRefresh();
        assertNotSame(before, webView(activity));
        assertTrue("the replaced WebView is released", shadowOf(before).wasDestroyCalled());
        // The launch opened ContentID 55, yet the rebuilt WebView loads the plain start page.
        assertEquals(START, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void backWalksHistoryThenNeedsTwoPressesWithinTwoSeconds() {
        MainActivity activity = launch(launcher());
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        // While the WebView has history, back steps back in it once and does not show the quit
        // toast.
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("Press Back again to Quit", ShadowToast.getTextOfLatestToast());
        // After two seconds the first press has lapsed, so the next press counts as a new first
        // one and the activity stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A second press inside the window finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRebuildsTheWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        WebView before = webView(controller.get());
        // Recreation builds a new WebView on the start page with its client set again.
        controller.recreate();
        WebView after = webView(controller.get());
        assertNotSame(before, after);
        assertEquals(START, shadowOf(after).getLastLoadedUrl());
        assertNotNull(shadowOf(after).getWebViewClient());
    }
}
