/*
 * Robolectric tests drive MainActivity through its menu, touch flings on the WebView, the back
 * key, its WebViewClient and the local registration-complete broadcast, and check the page each
 * path loads. Each test starts from a freshly set-up activity built in the @Before method, after
 * the broadcast manager's singleton has been cleared. The loaded page is read from the WebView
 * shadow's last loaded URL, which stays null until something calls loadUrl, so a null result means
 * nothing was loaded. Registration results are simulated by writing the stored action and message
 * to default preferences, sending the broadcast, then idling the main looper so the receiver runs.
 */
package com.velratro.wasserwacht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set anew for each test by start(); the controller drives later lifecycle steps such as
     * pause.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() throws ReflectiveOperationException {
        // Cleared first so the activity registers its receiver on a manager bound to this test's
        // context, which is also the one afterRegistration sends on.
        resetLocalBroadcastManager();
        // setup() runs the lifecycle through resume and makes the activity visible, so the
        // receiver and menu are in place before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    /** Its singleton outlives a test in Robolectric and would hand the last test's context on. */
    static void resetLocalBroadcastManager() throws ReflectiveOperationException {
        // Setting the static field to null (the null target marks it static) makes the next
        // getInstance build a new manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void startsWithLayoutMenuAndRegistration() {
        assertNotNull(webView);
        assertNotNull(activity.findViewById(R.id.progressBar));
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // Seven entries, one for each page checked in menuItemsLoadTheirPages.
        assertEquals(7, bar.getMenu().size());
        // Creating the activity starts RegistrationIntentService; Robolectric only records the
        // intent and does not run the service.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void menuItemsLoadTheirPages() {
        // Pairs of menu item id and the string resource holding the URI that item should load.
        int[][] items = {
                {R.id.action_btnNews, R.string.mainActivity_newsURI},
                {R.id.action_btnCal, R.string.mainActivity_calURI},
                {R.id.action_btnYouth, R.string.mainActivity_youthURI},
                {R.id.action_btnBadges, R.string.mainActivity_badgesURI},
                {R.id.action_btnLifeguardBadges, R.string.mainActivity_lifeguardBadgesURI},
                {R.id.action_btnRules, R.string.mainActivity_rulesURI},
                {R.id.action_btnRulesExam, R.string.mainActivity_rulesExamURI}};
        for (int[] item : items) {
            assertTrue(shadowOf(activity).clickMenuItem(item[0]));
            assertEquals(activity.getString(item[1]), loadedUrl());
        }
        // An id the activity does not handle returns false and loads nothing, so the last URI is
        // still the rules exam page clicked last.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.copy)));
        assertEquals(activity.getString(R.string.mainActivity_rulesExamURI), loadedUrl());
    }

    @Test
    public void leftFlingGoesForwardOrToTheNextPageAndRightFlingOnlyBack() {
        // From x 600 to 300 with 20 px of vertical drift is a left fling; with no page loaded and
        // no history it loads the calendar page, the one after news in menu order.
        fling(600, 300, 520);
        assertEquals(activity.getString(R.string.mainActivity_calURI), loadedUrl());
        // On the last page, rules exam, a left fling wraps round to news.
        shadowOf(activity).clickMenuItem(R.id.action_btnRulesExam);
        fling(600, 300, 520);
        assertEquals(activity.getString(R.string.mainActivity_newsURI), loadedUrl());

        shadowOf(activity).clickMenuItem(R.id.action_btnYouth);
        // Two history entries give the WebView a page to go back to, so the right fling calls
        // goBack instead of loading a URI.
        shadowOf(webView).pushEntryToHistory("https://www.example.org/youth");
        shadowOf(webView).pushEntryToHistory("https://www.example.org/youth/camp");
        fling(300, 600, 520);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // After one goBack there is a forward entry, so this left fling calls goForward and loads
        // no new URI, leaving youth as the last loaded.
        fling(600, 300, 520);
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        assertEquals(activity.getString(R.string.mainActivity_youthURI), loadedUrl());
        // With the forward entry used up, the left fling falls back to the next menu page, badges
        // after youth.
        fling(600, 300, 520);
        assertEquals(activity.getString(R.string.mainActivity_badgesURI), loadedUrl());
    }

    @Test
    public void shortOrMostlyVerticalFlingsDoNothing() {
        // x moves only 50 px, too short to count.
        fling(600, 550, 500);
        // These two move x by 200 but y by 300, mostly vertical, once leftwards and once
        // rightwards.
        fling(600, 400, 800);
        fling(300, 500, 800);
        assertNull(loadedUrl());
    }

    @Test
    public void backKeyGoesBackInHistoryElseFinishes() {
        // With two entries the first back press has history to go back to.
        shadowOf(webView).pushEntryToHistory("https://www.example.org/news");
        shadowOf(webView).pushEntryToHistory("https://www.example.org/calendar");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // After going back there is nothing left to go back to, so the second press finishes the
        // activity.
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOffTheAllowedDomainOpenInTheSystem() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Hosts on the allowed domain, with or without www, and the local asset host stay in the
        // WebView: false lets the WebView load them itself.
        for (String url : new String[] {"https://example.org/a", "https://www.example.org/b",
                "https://appassets.androidplatform.net/assets/buttons.html"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Another host, a mail link and a host that merely ends with the allowed name all go to
        // the system as ACTION_VIEW intents carrying the same URL.
        for (String url : new String[] {"https://www.facebook.com/page", "mailto:info@example.org",
                "https://notexample.org/c"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
        // From here Robolectric throws when no activity resolves an intent, as for the unknown
        // scheme below; the client must still report the URL as handled and load nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown:page"));
        assertNull(loadedUrl());
    }

    @Test
    public void localPagesComeFromTheAssets() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        Uri buttons = Uri.parse(activity.getString(R.string.mainActivity_buttonsURI));
        // The proxy answers every method call with the buttons URI, which is all getUrl needs to
        // return.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> buttons);
        // The buttons page is served from the app's assets as HTML, and its content links to the
        // rules exam page.
        WebResourceResponse page = client.shouldInterceptRequest(webView, request);
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains(activity.getString(R.string.mainActivity_rulesExamURI)));
        // Any other URL, here through the String overload, is left to the network by returning
        // null.
        assertNull(client.shouldInterceptRequest(webView, activity.getString(R.string.mainActivity_newsURI)));
    }

    @Test
    public void progressBarShowsWhileAPageLoads() {
        View progress = activity.findViewById(R.id.progressBar);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client's callbacks are called directly; the bar shows on start and is hidden, GONE
        // rather than INVISIBLE, on finish.
        client.onPageStarted(webView, "https://www.example.org/news", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(webView, "https://www.example.org/news");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void registrationCompleteOpensTheStoredActionsPage() {
        // With no stored action, registration complete opens the buttons page.
        assertEquals(activity.getString(R.string.mainActivity_buttonsURI), afterRegistration(null, null));
        // Each stored action, with an empty message, opens its own page.
        int[][] actions = {
                {R.string.intent_action_NEWS, R.string.mainActivity_newsURI},
                {R.string.intent_action_BUTTONS, R.string.mainActivity_buttonsURI},
                {R.string.intent_action_CALENDAR, R.string.mainActivity_calURI},
                {R.string.intent_action_YOUTH, R.string.mainActivity_youthURI},
                {R.string.intent_action_BADGES, R.string.mainActivity_badgesURI},
                {R.string.intent_action_LIFEGUARDBADGES, R.string.mainActivity_lifeguardBadgesURI},
                {R.string.intent_action_RULES, R.string.mainActivity_rulesURI},
                {R.string.intent_action_RULESEXAM, R.string.mainActivity_rulesExamURI}};
        for (int[] action : actions) {
            assertEquals(activity.getString(action[1]), afterRegistration(activity.getString(action[0]), ""));
        }
    }

    @Test
    public void registrationCompleteWithUpdateOrDebugAndWhilePaused() {
        String update = activity.getString(R.string.intent_action_UPDATE);
        String debug = activity.getString(R.string.intent_action_DEBUG);
        shadowOf(activity).clickMenuItem(R.id.action_btnRules);
        // An update action leaves the current page, rules, as it is.
        assertEquals(activity.getString(R.string.mainActivity_rulesURI), afterRegistration(update, "New version"));
        // A debug action picks the page from the message text: Calendar, Youth and news each load
        // their page.
        assertEquals(activity.getString(R.string.mainActivity_calURI), afterRegistration(debug, "Calendar"));
        assertEquals(activity.getString(R.string.mainActivity_youthURI), afterRegistration(debug, "Youth"));
        assertEquals(activity.getString(R.string.mainActivity_newsURI), afterRegistration(debug, "news"));
        shadowOf(activity).clickMenuItem(R.id.action_btnRules);
        // A debug message that names no page keeps the current page.
        assertEquals(activity.getString(R.string.mainActivity_rulesURI), afterRegistration(debug, "hello"));
        // After pause the broadcast loads nothing, so rules stays the last loaded even though a
        // null action would otherwise open buttons.
        controller.pause();
        assertEquals(activity.getString(R.string.mainActivity_rulesURI), afterRegistration(null, null));
    }

    private String loadedUrl() {
        // Going back or forward does not change this value, only loadUrl does.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** A finger's fling on the WebView from x fromX, y 500 to (toX, toY) within 40 ms. */
    private void fling(float fromX, float toX, float toY) {
        // All three events share the down time, so they form one gesture; the move at 20 ms sits
        // midway, e.g. x 450 and y 510 for fling(600, 300, 520).
        long down = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE,
                (fromX + toX) / 2, (500 + toY) / 2, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private void pressBack() {
        // Both halves of a press are dispatched so the activity sees a whole back key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Stores the action and message as a push message does, then sends registrationComplete. */
    private String afterRegistration(String action, String message) {
        // commit writes synchronously, so the values are stored before the receiver reads them; a
        // null value removes the key.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(QuickstartPreferences.ACTION, action)
                .putString(QuickstartPreferences.MESSAGE, message).commit();
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
        // Runs the queued broadcast delivery on the main looper, so the receiver has loaded its
        // page before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return loadedUrl();
    }
}
