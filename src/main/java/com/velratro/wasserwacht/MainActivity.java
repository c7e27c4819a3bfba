package com.velratro.wasserwacht;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.WebViewAssetLoader;

/**
 * Single-activity host: every menu item, swipe and push action loads one URL into the same
 * WebView. mCurrView records which menu item that was, so swipes can step on to the next one.
 */
public class MainActivity extends AppCompatActivity
{
    private final static String TAG = "MainActivity";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /** The webview. */
    private WebView mWebView = null;
    /** The progress bar of the webview, used to show the loading process of the webview.*/
    private ProgressBar mProgress = null;

    /** The currently displayed view/main menu item.*/
    private EViews mCurrView = EViews.News;

    /** Go back in the webview history on keypress of back key if webview history is non-empty*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown called.");
        // Back is only consumed while the WebView has history. Otherwise the default key handling
        // runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * When created:
     *  setup webview:
     *  - use MyWebViewClient and register swipe touch listener
     *  - enable javascript
     *  start registration-intent-service as intent-service
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate called.");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mProgress = findViewById(R.id.progressBar);
        mWebView = findViewById(R.id.webView);
        mWebView.setWebViewClient(new MyWebViewClient());
        // Left and right flings on the WebView are routed through TouchListenerProxy back to this
        // activity.
        mWebView.setOnTouchListener(new OnSwipeWebviewTouchListener(mWebView.getContext(),
                new TouchListenerProxy(this)));
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // File URLs may not read other files or other origins. Local assets are served through
        // mAssetLoader's appassets host, which shouldOverrideUrlLoading keeps inside the WebView.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Start IntentService to register this application with FCM.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Registration runs in the background. It reports completion through the
        // "registrationComplete" local broadcast, which mBroadcastReceiver handles.
        startService(intent);
    }

    /**
     * When resumed:
     * Activity into foreground
     * Register to broadcast mBroadcastReceiver
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume called.");
        super.onResume();
        // The receiver is only registered while the activity is in the foreground, so a broadcast
        // sent while paused is missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause called.");
        // Mirrors the registration in onResume, so the receiver never loads pages while the
        // activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        Log.d(TAG, "onOptionsItemSelected called");


        // Each menu item maps to one EViews value. Unknown ids go to the superclass, which decides
        // whether the item is consumed.
        switch (id) {
            case R.id.action_btnBadges: {
                return activateView(EViews.Badges);
            }

            case R.id.action_btnCal: {
                return activateView(EViews.Calendar);
            }

            case R.id.action_btnLifeguardBadges: {
                return activateView(EViews.LifeguardBadges);
            }
            case R.id.action_btnNews: {
                return activateView(EViews.News);
            }

            case R.id.action_btnRules: {
                return activateView(EViews.Rules);
            }

            case R.id.action_btnRulesExam: {
                return activateView(EViews.RulesExam);
            }

            case R.id.action_btnYouth: {
                return activateView(EViews.Youth);
            }

            default: {
                Log.i(TAG, "onOptionsItemSelected: itemId is not known");
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Central dispatch for the menu and for swipes. NumEViews is not a real view; it falls to the
     * default case, which shows the buttons page.
     */
    private boolean activateView(EViews view) {
        switch(view) {
            case News: return showNews();
            case Calendar: return showCalendar();
            case Youth: return showYouth();
            case Badges: return showBadges();
            case LifeguardBadges: return showLifeguardBadges();
            case Rules: return showRules();
            case RulesExam: return showRulesExam();
            default: {
                Log.e(TAG, "Invalid view: " + view);
                return showButtons();
            }
        }
    }

    private boolean showCalendar() {
        mWebView.loadUrl(getString(R.string.mainActivity_calURI));
        mCurrView = EViews.Calendar;
        return true;
    }

    private boolean showNews() {
        mWebView.loadUrl(getString(R.string.mainActivity_newsURI));
        mCurrView = EViews.News;
        return true;
    }

    private boolean showYouth() {
        mWebView.loadUrl(getString(R.string.mainActivity_youthURI));
        mCurrView = EViews.Youth;
        return true;
    }

    /**
     * The buttons page has no EViews value. Setting News here means the next left swipe continues
     * with Calendar.
     */
    private boolean showButtons() {
        mWebView.loadUrl(getString(R.string.mainActivity_buttonsURI));
        mCurrView = EViews.News;
        return true;
    }

    private boolean showBadges() {
        mWebView.loadUrl(getString(R.string.mainActivity_badgesURI));
        mCurrView = EViews.Badges;
        return true;
    }

    private boolean showLifeguardBadges() {
        mWebView.loadUrl(getString(R.string.mainActivity_lifeguardBadgesURI));
        mCurrView = EViews.LifeguardBadges;
        return true;
    }

    private boolean showRules() {
        mWebView.loadUrl(getString(R.string.mainActivity_rulesURI));
        mCurrView = EViews.Rules;
        return true;
    }

    private boolean showRulesExam() {
        mWebView.loadUrl(getString(R.string.mainActivity_rulesExamURI));
        mCurrView = EViews.RulesExam;
        return true;
    }

    /**
     * Declaration order is the swipe order used by nextView. NumEViews must stay last as the end
     * marker. A new view goes before it and also needs a case in activateView.
     */
    private enum EViews {
        News,
        Calendar,
        Youth,
        Badges,
        LifeguardBadges,
        Rules,
        RulesExam,
        NumEViews
    }

    public boolean nextView() {

        // use first in list if mCurrView was last in list
        mCurrView = EViews.values()[mCurrView.ordinal()+1];
        if(mCurrView == EViews.NumEViews) {
            mCurrView = EViews.News;
        }
        return activateView(mCurrView);
    }
	
	/***
     * TouchListenerProxy class implements the Interface TouchListener and defines the behavior
     * of user swipes. Left/right swipes are delegated to the main activity.
     */
    private class TouchListenerProxy implements TouchListener {
        final private MainActivity mActivity;


        public TouchListenerProxy(MainActivity a) {
            mActivity = a;
        }

        @Override
        public void onSwipeLeft() {
            // Forward history in the WebView is replayed first. Only at its end does the app
            // advance to the next menu view.
            Log.d(TAG, "Swipe left");
            //If forward history exist -> go forward. Else: Go to next app view.
            if(mWebView.canGoForward()) {
                mWebView.goForward();
            }
            else {
                Log.d(TAG, "Go to next view");
                mActivity.nextView();
            }
        }

        @Override
        public void onSwipeRight() {
            Log.d(TAG, "Swipe right");
            // Right swipes only go back in history and never change mCurrView.
            if(mWebView.canGoBack()) {
                mWebView.goBack();
            }
        }
    }

    /***
     * mAssetLoader is a WebViewAssetLoader instance that is used in MyWebViewClient's
     * shouldInterceptRequest-methods to map the URL path /assets/ to the app assets.
     */
    final private WebViewAssetLoader mAssetLoader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(MainActivity.this))
            .build();
		
	/***
     * MyWebViewClient class maps urls to app assets in the shouldInterceptRequest methods
     * and opens urls outside the allowed domain in the system.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //
            // Check if request on my host or local.
            // Request on my host shall be opened by webview.
            // Other requests (e.g. Facebook, ...) shall be opened by system.
            //
            String host = Uri.parse(url).getHost();
            // The allowed domain, its subdomains (a dot before the domain) and the asset loader
            // host stay in the WebView. Returning false lets the WebView load them itself.
            if(host != null && (("." + host).endsWith("." + getString(R.string.mainActivity_allowedDomain))
                    || host.equals(WebViewAssetLoader.DEFAULT_DOMAIN))) {
                return false;
            }

            // Every other URL, including ones without a host, is handed to the system. Returning
            // true stops the WebView from loading it, also when no app can open it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                Log.w(TAG, "No app opens url=" + url);
            }
            Log.d(TAG, "Not on my host url=" + url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shown on every page start and hidden on finish, so redirects may toggle it several
            // times.
            mProgress.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgress.setVisibility(View.GONE);

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Returns null outside the asset host and path, so the WebView fetches those URLs
            // normally. Both overloads exist because older platform versions only call the String
            // variant.
            return mAssetLoader.shouldInterceptRequest(request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return mAssetLoader.shouldInterceptRequest(Uri.parse(url));
        }
    };
	
    /***
     * mBroadcastReceiver receives the registration-complete broadcast.
     *
     * Dependent on the action stored in the shared preferences, the receiver opens either the
     * buttons-html-page as default page or one of the main menu items (News, Calendar, Youth,
     * Badges, Lifeguard badges, Rules, Rules exam).
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Runs after every registration broadcast. It replays the last action stored by
        // MyFirebaseMessagingService. This receiver never clears the preferences, so the same
        // action is applied again on the next registration.
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            boolean sentToken = sharedPreferences.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
            // With no stored action, the buttons page is the default.
            String action = sharedPreferences.getString(QuickstartPreferences.ACTION, getString(R.string.intent_action_BUTTONS));
            String message = sharedPreferences.getString(QuickstartPreferences.MESSAGE, "");
            Log.d(TAG, "BroadcastReceiver::onReceive: action=" + action + " message=" + message);
            if (getString(R.string.intent_action_NEWS).equals(action))
            {
                showNews();
            }
            else if (getString(R.string.intent_action_CALENDAR).equals(action))
            {
                showCalendar();
            }
            else if (getString(R.string.intent_action_YOUTH).equals(action))
            {
                showYouth();
            }
            else if (getString(R.string.intent_action_BUTTONS).equals(action))
            {
                showButtons();
            }
            else if (getString(R.string.intent_action_BADGES).equals(action))
            {
                showBadges();
            }
            else if (getString(R.string.intent_action_LIFEGUARDBADGES).equals(action))
            {
                showLifeguardBadges();
            }
            else if (getString(R.string.intent_action_RULES).equals(action))
            {
                showRules();
            }
            else if (getString(R.string.intent_action_RULESEXAM).equals(action))
            {
                showRulesExam();
            }
            else if (getString(R.string.intent_action_UPDATE).equals(action))
            {
                // nothing to do in case of update notification
            }
            else if (getString(R.string.intent_action_DEBUG).equals(action))
            {
                Log.d(TAG, "Debug message: " + message);
                // The debug message picks the view case-insensitively. Any other text leaves the
                // current page unchanged.
                if (message.equalsIgnoreCase("CALENDAR")) {
                    showCalendar();
                }
                else if (message.equalsIgnoreCase("YOUTH")) {
                    showYouth();
                }
                else if (message.equalsIgnoreCase("NEWS")) {
                    showNews();
                }
            }
            // Only logged. The page chosen above does not depend on whether registration
            // succeeded.
            if (sentToken) {
                Log.i(TAG, "Token received. Action=" + action);
            } else {
                Log.i(TAG, "Can not receive token.");
            }
        }
    };
}
