/*
 * Robolectric tests drive MainActivity's native sign-in and link handling through its web view and
 * check the results. Each test launches the activity with a view intent, then feeds navigations to
 * the installed web view client, downloads to its download listener, or a return link to
 * onNewIntent. Results are read from three places: the activities started on the application, the
 * shadow's last loaded URL or recorded post, and the "native_login" preferences. Those preferences
 * carry the proof and expiry from the sign-in step to the return step, so the return tests must
 * create or seed them first.
 */
package site.melvono.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostingWebView.class)
public class MainActivityTest {
    private static final String SITE = "https://portail.example";
    /**
     * 43 characters from the URL-safe alphabet, in contrast with the short "court" ticket that the
     * bad-return test expects to be refused.
     */
    private static final String TICKET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJK-_0123";
    private static final String INVALID = SITE + "/connexion?oauth_error=retour_invalide";

    /** Robolectric's web view records no postUrl: this one does. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Stays null until postUrl runs, so a null value means the activity posted nothing.
         */
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Joins the URL and the UTF-8 body with a space, so one assertEquals checks both.
            posted = url + " " + new String(postData, StandardCharsets.UTF_8);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests read the activity's stored proof and expiry from this file and seed it before
     * launches, so it must match the file the activity writes.
     */
    private final SharedPreferences preferences = context.getSharedPreferences("native_login", Context.MODE_PRIVATE);

    private static ActivityController<MainActivity> launch(String link) {
        // A null link gives a view intent with no data, as on a plain start; setup() runs the
        // activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link))).setup();
    }

    private static PostingWebView webView(ActivityController<MainActivity> controller) {
        // Because of the class-level Config, extracting the shadow yields a PostingWebView.
        return Shadow.extract(controller.get().getBridge().getWebView());
    }

    /**
     * Returns the client's answer: true means the activity took over the navigation, and false
     * means the web view loads it itself.
     */
    private static boolean navigate(ActivityController<MainActivity> controller, String url, boolean mainFrame) {
        return webView(controller).getWebViewClient().shouldOverrideUrlLoading(controller.get().getBridge().getWebView(), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    private Intent nextStarted() {
        // Each call removes one started intent and returns null when none is left, so a null
        // result proves that nothing was opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launcherStartsMainActivityWithTaggedUserAgent() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("site.melvono.mobile");
        String agent = Robolectric.buildActivity(MainActivity.class, launcher).setup().get().getBridge().getWebView().getSettings().getUserAgentString();
        assertTrue(agent, agent.endsWith(" MelvoNoAndroid/1"));
    }

    @Test
    public void googleSignInOpensBrowserWithChallengeOfStoredProof() throws Exception {
        ActivityController<MainActivity> controller = launch(null);
        assertTrue(navigate(controller, SITE + "/api/auth/oauth/google?return_to=%2Fcompte&x=1", true));
        Uri url = nextStarted().getData();
        // Recomputes the expected challenge as the unpadded URL-safe Base64 of the SHA-256 of the
        // stored proof.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(preferences.getString("proof", "").getBytes(StandardCharsets.UTF_8));
        String challenge = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The challenge is added first, return_to is kept, and the unrelated x=1 parameter is
        // dropped.
        assertEquals(SITE + "/api/auth/oauth/google?native_challenge=" + challenge + "&return_to=%2Fcompte", url.toString());
        // The expiry should be 600000 ms, which is ten minutes, after now, within one second.
        assertEquals(System.currentTimeMillis() + 600000L, preferences.getLong("expires", 0), 1000);

        assertTrue(navigate(controller, SITE + "/api/auth/oauth/google", true));
        assertNull(nextStarted().getData().getQueryParameter("return_to"));
        // From here on, startActivity fails when no activity resolves the intent, so the next
        // sign-in cannot open a browser and must load the login error page instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(navigate(controller, SITE + "/api/auth/oauth/google", true));
        assertEquals(SITE + "/connexion?oauth_error=retour_application", webView(controller).getLastLoadedUrl());
    }

    @Test
    public void onlySiteApkLinksOpenOutsideWebView() {
        ActivityController<MainActivity> controller = launch(null);
        // A foreign host, plain http, a subframe and a non-apk path all stay in the web view.
        assertFalse(navigate(controller, "https://ailleurs.example/app.apk", true));
        assertFalse(navigate(controller, "http://portail.example/app.apk", true));
        assertFalse(navigate(controller, SITE + "/app.apk", false));
        assertFalse(navigate(controller, SITE + "/compte", true));
        assertNull(nextStarted());
        assertTrue(navigate(controller, SITE + "/app.apk", true));
        assertEquals(Uri.parse(SITE + "/app.apk"), nextStarted().getData());
    }

    @Test
    public void onlySiteApkDownloadsOpenOutsideWebView() {
        ActivityController<MainActivity> controller = launch(null);
        webView(controller).getDownloadListener().onDownloadStart("https://ailleurs.example/app.apk", "", "", "", 0);
        webView(controller).getDownloadListener().onDownloadStart(SITE + "/notes.pdf", "", "", "", 0);
        assertNull(nextStarted());
        webView(controller).getDownloadListener().onDownloadStart(SITE + "/app.apk", "", "", "", 0);
        assertEquals(Uri.parse(SITE + "/app.apk"), nextStarted().getData());
    }

    @Test
    public void signInReturnPostsTicketAndProofOnce() {
        Intent returned = new Intent(Intent.ACTION_VIEW, Uri.parse("melvono://auth?ticket=" + TICKET));
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(returned, 0).activityInfo.name);
        ActivityController<MainActivity> controller = launch(null);
        // This sign-in step creates the proof that the return step must send back.
        navigate(controller, SITE + "/api/auth/oauth/google", true);
        String proof = preferences.getString("proof", null);

        // The link arrives through onNewIntent on the already running activity.
        controller.newIntent(returned);
        assertEquals(SITE + "/api/auth/native/complete ticket=" + TICKET + "&proof=" + proof, webView(controller).posted);
        // Both values are cleared after posting, so a second return finds no proof.
        assertTrue(preferences.getAll().isEmpty());
        // Clearing the intent data stops a recreated activity from posting the same ticket again.
        assertNull(controller.get().getIntent().getData());
    }

    @Test
    public void badSignInReturnsLoadLoginErrorAndOtherLinksNothing() {
        // An expiry without a proof must still be refused.
        preferences.edit().putLong("expires", System.currentTimeMillis() + 60000L).apply();
        assertEquals(INVALID, webView(launch("melvono://auth?ticket=" + TICKET)).getLastLoadedUrl());
        preferences.edit().putString("proof", "p").apply();
        assertEquals(INVALID, webView(launch("melvono://auth?ticket=court")).getLastLoadedUrl());
        assertEquals(INVALID, webView(launch("melvono://auth")).getLastLoadedUrl());
        // A link with a wrong scheme or host is ignored without any post; no error page is
        // asserted for it.
        assertNull(webView(launch("https://auth?ticket=" + TICKET)).posted);
        assertNull(webView(launch("melvono://compte?ticket=" + TICKET)).posted);
        // An expiry one millisecond in the past makes an otherwise valid return invalid.
        preferences.edit().putLong("expires", System.currentTimeMillis() - 1).apply();
        assertEquals(INVALID, webView(launch("melvono://auth?ticket=" + TICKET)).getLastLoadedUrl());
    }
}
