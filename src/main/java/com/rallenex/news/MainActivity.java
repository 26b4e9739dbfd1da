/*
 * Shows a news portal inside a WebView with a banner ad, and onCreate, onRestoreInstanceState,
 * pull-to-refresh and the retry paths all go through loadActivity to inflate the layout and, for a
 * new load, rebuild and point the WebView. The inner WebViewClient decides where each link goes:
 * portal pages stay in the WebView, share and click-marker links are handled in the app, and other
 * links go to an outside app. It drives the progress bar through the shared progressCnt counter.
 * After each finished page it stores a cookie token and, on Android M and above, queues a
 * device-info upload row until a stored flag marks it done. A main-frame load error swaps the
 * screen for a no-internet layout whose retry button leads back to loadActivity through onClick.
 */
package com.rallenex.news;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rallenex.news.dataBase.SqlHelper;
import com.rallenex.news.utils.FeedbackAsyncTask;
import com.rallenex.news.utils.LogMgr;
import com.rallenex.news.utils.NetworkAndDeviceInfo;
import com.rallenex.news.utils.SharedPref;
import com.rallenex.news.utils.Utils;

import java.net.URLDecoder;

public class MainActivity extends Activity implements View.OnClickListener {
    private WebView mWebView;
    /**
     * Set by the first back press that finds no WebView history and cleared by a delayed task 2000
     * ms later; a second press inside that window leaves the activity.
     */
    private boolean doubleBackPressed = false;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private Context mContext;
    /**
     * Shared by the client's onPageStarted, onLoadResource and onPageFinished: 10 at start, plus 1
     * per resource, 100 at finish.
     */
    private int progressCnt;
    private ProgressBar progressBar;

    SwipeRefreshLayout swipeRefreshLayout;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogMgr.i("MainActivity-->OnCreate Executed");
        mContext = this;


        // A null bundle means a fresh launch, so the intent picks the first page; with a bundle
        // the WebView is not built here, because onRestoreInstanceState, which the framework calls
        // after onCreate, rebuilds it.
        if (savedInstanceState == null) {
            Intent intent_sent = getIntent();
            if (intent_sent == null) {
                LogMgr.i("NoIntent found");
            } else if (intent_sent.getStringExtra("ContentID") != null) {
                String contentID = intent_sent.getStringExtra("ContentID");
                LogMgr.i("Intent Found with ID " + contentID);
                loadActivity(true, contentID);
                String scheduleId = "";
                if (intent_sent.getStringExtra("ScheduleID") != null)
                    scheduleId = intent_sent.getStringExtra("ScheduleID");

                new FeedbackAsyncTask(getApplicationContext(), scheduleId, "7").execute();

            } else {
                loadActivity(true, "");
                LogMgr.i("No Intent found ");
            }
        } else {
            LogMgr.i("NoSavedInstanceFound");
            // With false, loadActivity only inflates the layout and requests the banner, leaving
            // mWebView unset until onRestoreInstanceState runs.
            loadActivity(false, "");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogMgr.i("MainActivity-->onRestoreInstanceState-->called");
        // Always opens the start page, so a page chosen by ContentID before the restart is not
        // reopened.
        loadActivity(true, "");
    }

    private class mWebViewClient extends WebViewClient {

        /**
         * Scheme and host are lowercased first, so an upper-case scheme or host still matches; the
         * host must equal the portal domain or end with a dot plus that domain, so a host that
         * only ends in the name without the dot is rejected, and a URL without scheme or host
         * returns false.
         */
        private boolean isPortalUrl(String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null)
                return false;
            scheme = scheme.toLowerCase();
            host = host.toLowerCase();
            if (!scheme.equals("https") && !scheme.equals("http"))
                return false;
            return host.equals("newsportal.example") || host.endsWith(".newsportal.example");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself, which happens only for portal
            // URLs; every other branch, including a caught exception, returns true so the WebView
            // stays on its current page.
            try {
                if (url.toLowerCase().contains("whatsapp://send?text=")) {

                    Intent mintent = new Intent(Intent.ACTION_SEND);
                    mintent.setType("text/html");
                    try {
                        // The share prefix is removed case-insensitively and the rest is
                        // URL-decoded as UTF-8, so a link ending in Hello%20World shares the text
                        // Hello World through a chooser.
                        mintent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(url.replaceAll("(?i)whatsapp://send\\?text=", ""), "UTF-8"));
                        startActivity(Intent.createChooser(mintent, "Share Using.."));
                    } catch (Exception e) {
                        LogMgr.E("MainActivity-->shouldOverrideUrlLoading:" + e.getMessage());
                    }

                } else if (url.toLowerCase().contains("clicked://")) {
                    // Each click-marker link bumps a counter kept in shared preferences, so it
                    // survives restarts; from the third click on, every such click starts a fresh
                    // interstitial load.
                    int count = SharedPref.getIntegerInPref(mContext, "CLICK_COUNT", 0);
                    SharedPref.saveIntegerInPref(mContext, "CLICK_COUNT", count + 1);

                    if (SharedPref.getIntegerInPref(mContext, "CLICK_COUNT", 0) >= 3) {
                        LogMgr.i("count is > to 5");

                        mInterstitialAd = new InterstitialAd(mContext);
                        mInterstitialAd.setAdUnitId(getResources().getString(R.string.ad_unit_interstitial));

                        // Create ad request.
                        AdRequest adRequest = new AdRequest.Builder().build();
                        // Begin loading your interstitial.
                        mInterstitialAd.loadAd(adRequest);

                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                if (mInterstitialAd.isLoaded()) {
                                    // The counter returns to 0 only when an ad actually loads and
                                    // shows, so after a failed load the count keeps growing and
                                    // the next marker click tries again.
                                    SharedPref.saveIntegerInPref(mContext, "CLICK_COUNT", 0);
                                    mInterstitialAd.show();
                                }
                            }
                        });
                    } else {
                        LogMgr.i("ClickCount:" + SharedPref.getIntegerInPref(mContext, "CLICK_COUNT", 0));
                    }
                } else if (isPortalUrl(url)) {
                    return false;
                } else {
                    // If no outside app handles the link, the exception is caught and logged and
                    // the WebView still does not navigate.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            } catch (Exception e) {
                LogMgr.E("MainActivity-->shouldOverrideUrlLoading-->" + e.getMessage());
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


                // Below Lollipop the bar keeps its default colour; from Lollipop it is tinted a
                // darker orange while loading and a lighter one when done.
                progressBar.getProgressDrawable().setColorFilter(Color.rgb(255, 100, 0), PorterDuff.Mode.SRC_IN);

            }
            progressBar.setVisibility(View.VISIBLE);
            progressCnt = 10;
            progressBar.setMax(100);
            progressBar.setProgress(progressCnt);
            LogMgr.i("MainActivity-->onPageStarted");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Setting 100 also stops onLoadResource from moving the bar until the next
            // onPageStarted resets the count.
            progressCnt = 100;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar.getProgressDrawable().setColorFilter(Color.rgb(255, 152, 0), PorterDuff.Mode.SRC_IN);
            }
            progressBar.setProgress(progressCnt);
            LogMgr.i("MainActivity-->onPageFinished");



            // Stored after every finished page, overwriting the last value, and stored as an empty
            // string when the cookie is missing.
            String userAgentToken = getCookie();
            LogMgr.i("ActivityRss-->onPageFinished-->UsrAgentToken-- >" + userAgentToken);

            SharedPref.saveStringInPref(MainActivity.this, "USER_AGENT_TOKEN", userAgentToken);

            // FCM : Upload Information Here...

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    SqlHelper sqlHelper = null;
                    Cursor cursor = null;
                    // Runs on a background thread from AsyncTask's pool and only on Android M and
                    // above; below M nothing is queued.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        try {
                            sqlHelper = new SqlHelper(MainActivity.this);
                            cursor = sqlHelper.SqlQueryEx("Select * from ImeiUploaded");
                            // Only the first row of ImeiUploaded is read, and 0 in its second
                            // column means the device data has not been queued yet.
                            if (cursor != null && cursor.moveToFirst())

                                if (cursor.getInt(1) == 0) {
                                    // Data not sent
                                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                                            ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        // requestPermissions returns before the user answers, so
                                        // on the pass that asks, the READ_PHONE_STATE check below
                                        // usually still fails and the row is queued on a later
                                        // page finish once the permission is granted.
                                        ActivityCompat.requestPermissions(MainActivity.this,
                                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                                        Manifest.permission.READ_PHONE_STATE},
                                                100);
                                    }
                                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                                            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                        // The stored FCM token and device details form one string,
                                        // inserted into UploadData as a POST row with Deletable 0.
                                        String token = Utils.getFCMTokenFromDB(MainActivity.this);
                                        String upData = new NetworkAndDeviceInfo(MainActivity.this).getFcmString(MainActivity.this, token, "PUSH", "13", "", 0, "");

                                        // quotes are doubled so the data stays inside the SQL string literal
                                        sqlHelper.SqlInsertQry("Insert Into UploadData (SrvName, ServerEndPointUrl, ServerMethod, Data, Deletable) Values ('FcmData','https://api.deviceinfo.example/api/apk/DeviceInfo','POST','" + (upData == null ? null : upData.replace("'", "''")) + "',0)");
                                        LogMgr.i("MainActivity-->onPageFinished-->: Insert Into UploadData (SrvName, ServerEndPointUrl, ServerMethod, Data) Values ('FcmData','https://api.deviceinfo.example/api/apk/DeviceInfo','POST','" + upData + "')");
                                        // Setting the flag to 1 makes later page finishes skip
                                        // this block, so the row is queued once.
                                        sqlHelper.SqlInsertQry("update ImeiUploaded set Uploaded = 1");
                                        LogMgr.i("update ImeiUploaded set Uploaded = 1");


                                    }
                                }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (cursor != null)
                                cursor.close();
                            if (sqlHelper != null)
                                sqlHelper.close();
                        }
                    }
                }
            });
        }


        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

            // Starting from 10, the count reaches 84 after 74 resources; the 75th would make it 85
            // and drops it to 55, so it cycles between 55 and 84 until onPageFinished sets 100.
            if (progressCnt < 100) {
                progressCnt += 1;
                // keeps the bar moving without reaching the end before the page finishes
                if (progressCnt == 85) progressCnt = 55;
                progressBar.setProgress(progressCnt);
            }

        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // This callback exists only from Android O; didCrash false means the system killed the
            // renderer rather than the renderer failing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !detail.didCrash()) {
                // Renderer was killed because the system ran out of memory.
                LogMgr.i("MainActivity-->onRenderProcessGone:System killed the WebView rendering process " +
                        "to reclaim memory. Recreating...");

                // With the field nulled, onBackPressed skips WebView history and no web view is
                // shown until loadActivity builds a new one.
                if (mWebView != null) {
                    ViewGroup webViewContainer = findViewById(R.id.FrameContainer);
                    webViewContainer.removeView(mWebView);
                    mWebView.destroy();
                    mWebView = null;
                }

                return true; // The app continues executing.
            }

            // Renderer crashed because of an internal error, such as a memory
            // access violation.
            LogMgr.i("MainActivity-->The WebView rendering process crashed!");

            // Returning false signals to the application that it should terminate.
            return false;
        }

        /**
         * Replaces the whole screen with the no-internet layout and wires its retry button to
         * onClick; if mWebView is already null, destroy throws, the exception is logged and the
         * layout is not swapped.
         */
        void RemoveWview() {
            try {
                ViewGroup webViewContainer = findViewById(R.id.FrameContainer);
                webViewContainer.removeView(mWebView);
                mWebView.destroy();
                mWebView = null;


                setContentView(R.layout.no_internet_layout);
                findViewById(R.id.no_internet_try_again).setOnClickListener(MainActivity.this);
            } catch (Exception e) {
                LogMgr.E("MainActivity-->RemoveWview:" + e.getMessage());
            }
        }


        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // On Android M and above the newer overload's super call forwards main-frame errors
            // here, so only a failed page load, not a failed image or script, replaces the screen.
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogMgr.i("MainActivity-->ErrorCodeReceived Depricated" + description + " " + failingUrl);
            RemoveWview();
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // HTTP error statuses are only logged and the page stays on screen.
            LogMgr.i("MainActivity-->onReceivedHttpError lollipop and Above" + Integer.toString(errorResponse.getStatusCode()));
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            LogMgr.i("MainActivity-->ErrorCodeReceived M and Above" + Integer.toString(error.getErrorCode()));
        }
    }


    /**
     * Every call replaces the whole content view and requests a new banner ad. Only when isNew is
     * true is the WebView it replaces destroyed and the new one found, configured and pointed at a
     * start page.
     */
    private void loadActivity(Boolean isNew, String contentID) {
        // Inflating the layout anew drops every earlier view, including a previous WebView or the
        // no-internet screen.
        setContentView(R.layout.activity_main);
        mAdView = findViewById(R.id.publisherAdView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mAdView.loadAd(adRequest);
        if (isNew) {
            swipeRefreshLayout = findViewById(R.id.swipeToRefresh);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark,
                    android.R.color.holo_red_dark, android.R.color.holo_blue_dark);

            // A pull re-runs the whole load with an empty content ID, so a refresh returns to the
            // start page rather than reloading the current one.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadActivity(true, "");
                }
            });


            if (mWebView != null)
                mWebView.destroy();
            mWebView = findViewById(R.id.MWebView);
            // Must be found before loadUrl, because the client's onPageStarted uses it.
            progressBar = findViewById(R.id.progressBar);
            WebSettings mWebSettings = mWebView.getSettings();

            mWebSettings.setJavaScriptEnabled(true);
            mWebSettings.setAllowFileAccess(true);
            mWebSettings.setDomStorageEnabled(true);
            mWebSettings.setDatabaseEnabled(true);
            mWebSettings.setAppCacheEnabled(true);


            mWebView.setWebViewClient(new mWebViewClient());
            // A non-empty content ID becomes the DisplayPage query value; null or empty opens the
            // plain start page.
            if (contentID != null && !contentID.isEmpty())
                mWebView.loadUrl("https://rss.newsportal.example/News.aspx?DisplayPage=" + contentID);
            else
                mWebView.loadUrl("https://rss.newsportal.example/News.aspx");
        } else {
            try {
                LogMgr.i("Restoring State");

            } catch (Exception e) {
                LogMgr.E("MainActivity-->onCreate-->" + e.getMessage());
            }
        }

    }

    @Override
    public void onBackPressed() {
        try {
            // Back first walks the WebView history; only without history does the two-press exit
            // apply.
            if (mWebView != null && mWebView.canGoBack())
                mWebView.goBack();
            else if (doubleBackPressed) {
                super.onBackPressed();
            } else {
                doubleBackPressed = true;
                Toast.makeText(this, "Press Back again to Quit", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackPressed = false;
                    }
                }, 2000);
            }
        } catch (Exception e) {
            LogMgr.E("MainActivity-->onBackPressed-->" + e.getMessage());
        }
    }


    /**
     * Rebuilds the page the same way as a pull-to-refresh, opening the start page.
     */
    public void connect(View view) {
        loadActivity(true, "");
    }

    @Override
    public void onClick(View v) {
        // Retry reloads only when Utils reports a connection; otherwise the click does nothing and
        // the no-internet screen stays.
        if (v.getId() == R.id.no_internet_try_again) {
            if (Utils.isInternetConnected(this)) {
                loadActivity(true, "");
            }
        }
    }

    /**
     * Returns the text after the first equals sign, up to any second one, in the first cookie pair
     * containing UsrAgentToken, so UsrAgentToken=abc gives abc.
     */
    public String getCookie() {
        String UsrAgentTok = "";
        try {
            // A null cookie string makes split throw; that, like a matching pair with no equals
            // sign, is caught and leaves the empty-string result.
            String cookies = CookieManager.getInstance().getCookie("https://rss.newsportal.example/News.aspx");
            String[] cookiePairs = cookies.split(";");

            for (String cookie : cookiePairs) {
                if (cookie.contains("UsrAgentToken")) {
                    UsrAgentTok = cookie.split("=")[1];
                    break;
                }
            }


        } catch (Exception e) {
            LogMgr.E("ActivityRss-->getCookie-->Exception-->" + e.getMessage());
        }
        return UsrAgentTok;
    }


}
