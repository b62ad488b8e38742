package site.melvono.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/* L'activité garde :
 *  - l'interface Capacitor,
 *  - le flux OAuth Google via navigateur externe,
 *  - l'ouverture directe des APK servis par le site.
 */
public class MainActivity extends BridgeActivity {
    private static final String SITE = "https://portail.example";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getBridge().getWebView().getSettings().setUserAgentString(getBridge().getWebView().getSettings().getUserAgentString() + " MelvoNoAndroid/" + installedVersion());
        getBridge().getWebView().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only main-frame HTTPS navigations to the site's own host are diverted;
                // everything else keeps Capacitor's handling.
                if (request.isForMainFrame() && "https".equals(uri.getScheme()) && "portail.example".equals(uri.getHost())) {
                    if ("/api/auth/oauth/google".equals(uri.getPath())) {
                        openGoogle(uri);
                        return true;
                    }
                    // Les APK servis en HTTPS par le site s'ouvrent hors du WebView.
                    if (uri.getPath() != null && uri.getPath().endsWith(".apk")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        // Un téléchargement APK peut être déclenché directement par le WebView
        // (sans passer par shouldOverrideUrlLoading) : le même contrôle s'applique.
        getBridge().getWebView().setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> {
            Uri downloadUri = Uri.parse(downloadUrl);
            if ("https".equals(downloadUri.getScheme()) && "portail.example".equals(downloadUri.getHost()) && downloadUri.getPath() != null && downloadUri.getPath().endsWith(".apk")) {
                startActivity(new Intent(Intent.ACTION_VIEW, downloadUri));
            }
        });
        // Traite un retour de connexion reçu au lancement de l'application.
        completeLogin(getIntent());
    }

    private int installedVersion() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Exception ignored) { return 2; }
    }

    private String b64(byte[] value) {
        // URL-safe, unwrapped and unpadded output goes into query strings as is: 32 bytes become
        // 43 characters.
        return android.util.Base64.encodeToString(value, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
    }

    private void openGoogle(Uri original) {
        // Le téléphone garde une preuve aléatoire ; seul son hachage part
        // vers le serveur, la preuve n'est envoyée qu'au retour.
        try {
            byte[] raw = new byte[32]; new java.security.SecureRandom().nextBytes(raw);
            String proof = b64(raw);
            // The hash covers the proof's 43-character text, not the raw bytes. The server must
            // hash the same string; the 32-byte digest also encodes to 43 characters.
            String challenge = b64(java.security.MessageDigest.getInstance("SHA-256").digest(proof.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            // The proof is valid for 600000 ms, which is 10 minutes. A new attempt overwrites the
            // previous proof.
            getSharedPreferences("native_login", MODE_PRIVATE).edit().putString("proof", proof).putLong("expires", System.currentTimeMillis() + 600000L).apply();
            Uri.Builder url = Uri.parse(SITE + "/api/auth/oauth/google").buildUpon().appendQueryParameter("native_challenge", challenge);
            // Only return_to is carried over from the original URL.
            String returnTo = original.getQueryParameter("return_to");
            if (returnTo != null) url.appendQueryParameter("return_to", returnTo);
            startActivity(new Intent(Intent.ACTION_VIEW, url.build()));
        } catch (Exception ignored) {
            // Any failure, including having no activity to open the URL, lands on the login page
            // with an error.
            getBridge().getWebView().loadUrl(SITE + "/connexion?oauth_error=retour_application");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this link rather than the launch intent.
        super.onNewIntent(intent); setIntent(intent); completeLogin(intent);
    }

    private void completeLogin(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !"melvono".equals(data.getScheme()) || !"auth".equals(data.getHost())) return;
        String ticket = data.getQueryParameter("ticket");
        android.content.SharedPreferences preferences = getSharedPreferences("native_login", MODE_PRIVATE);
        String proof = preferences.getString("proof", null);
        long expires = preferences.getLong("expires", 0);
        // The ticket must be exactly 43 URL-safe characters, the length of 32 bytes encoded
        // without padding. A missing proof, or an expiry of 0 when nothing was stored, is rejected
        // as well.
        if (ticket == null || !ticket.matches("[A-Za-z0-9_-]{43}") || proof == null || expires < System.currentTimeMillis()) {
            getBridge().getWebView().loadUrl(SITE + "/connexion?oauth_error=retour_invalide"); return;
        }
        preferences.edit().clear().apply();
        // Le retour OAuth ne doit jouer qu'une fois : sa navigation suivante
        // ne peut pas relire et rejouer la même redirection melvono://auth.
        intent.setData(null);
        String body = "ticket=" + Uri.encode(ticket) + "&proof=" + Uri.encode(proof);
        getBridge().getWebView().postUrl(SITE + "/api/auth/native/complete", body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
