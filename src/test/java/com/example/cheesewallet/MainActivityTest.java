/*
 * Exercises MainActivity under Robolectric. Each test starts from a freshly set-up activity, takes
 * its WebView and the object registered as its JavaScript interface, and calls that bridge
 * directly the way page script would. Results are read through Robolectric shadows for the web
 * view, toasts and the biometric prompt. The main looper is idled after every call that posts work
 * to the UI thread. Signing output is checked independently with Bouncy Castle's ECDSA verifier on
 * secp256k1 rather than through the bridge.
 */
package com.example.cheesewallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.biometric.BiometricManager;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    /**
     * Fetched from the shadow's registered interfaces, so tests invoke its methods without running
     * any JavaScript.
     */
    private MainActivity.CheeseNativeBridge bridge;

    @Before
    public void openApp() {
        // setup() drives create, start, resume and visible, so whatever the activity does in those
        // callbacks has already run before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
        shadowWebView = shadowOf(webView);
        // The cast fails the setup if the object registered as CheeseBridge is of another type.
        bridge = (MainActivity.CheeseNativeBridge) shadowWebView.getJavascriptInterface("CheeseBridge");
    }

    @Test
    public void appOpensTheWalletPageWithTheBridge() throws Exception {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The same instance is registered under a second name, so either name on the page reaches
        // one bridge.
        assertSame(bridge, shadowWebView.getJavascriptInterface("AndroidBridge"));
        assertEquals("file:///android_asset/www/index.html", shadowWebView.getLastLoadedUrl());
        // Ties the bundled page to the interface name by checking that it calls
        // CheeseBridge.getVersion.
        try (InputStream page = activity.getAssets().open("www/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("CheeseBridge.getVersion"));
        }
    }

    @Test
    public void progressBarFollowsPageLoad() {
        ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
        String url = "file:///android_asset/www/index.html";
        // The client callbacks are invoked directly and no page really loads, so only the
        // activity's handlers change the bar.
        webView.getWebViewClient().onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        webView.getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, progressBar.getVisibility());

        // The chrome client drives the bar as well: a partial value shows it with that progress,
        // and 100 hides it.
        webView.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        webView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());

        // The local asset URL stays in the WebView (false), while an external https URL is
        // intercepted (true).
        assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(webView, request(url)));
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://example.com/")));
    }

    /**
     * The proxy handler answers every method with the parsed Uri, so only getUrl() gives a
     * meaningful value.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void backGoesThroughWebViewHistoryThenLeaves() {
        // With history available, back calls goBack and the activity stays open; without it,
        // goBack is not called again and the activity finishes.
        shadowWebView.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageShowsToast() {
        bridge.showToast("Hello from the page");
        // The toast is posted to the main thread, so the looper is idled before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionAndStatusComeFromTheNativeLibrary() throws Exception {
        assertTrue(bridge.getVersion().contains("secp256k1"));
        JSONObject status = new JSONObject(bridge.getNativeStatus());
        assertTrue(status.getString("vault").matches("locked|unlocked"));
        // The key must be in compressed SEC1 form: a 02 or 03 prefix byte plus 32 bytes of x, 66
        // hex digits in all.
        assertTrue(status.getString("publicKey").matches("0[23][0-9a-f]{64}"));
    }

    @Test
    public void signaturesVerifyAgainstThePublicKey() throws Exception {
        // The text contains a surrogate pair, so the expected hash holds only if the bridge hashes
        // the UTF-8 bytes, as done on the next lines.
        String tx = "send 1 \uD83E\uDDC0 to Alice";
        JSONObject signed = new JSONObject(bridge.signTx(tx));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(tx.getBytes(StandardCharsets.UTF_8));
        assertEquals(Hex.toHexString(hash), signed.getString("hash"));
        assertTrue(verifies(signed));

        // signPayload returns the same JSON shape as signTx, and a different message must give a
        // different hash.
        JSONObject other = new JSONObject(bridge.signPayload("send 2 to Bob"));
        assertNotEquals(signed.getString("hash"), other.getString("hash"));
        assertTrue(verifies(other));

        // An empty message yields an error field and no signature.
        JSONObject empty = new JSONObject(bridge.signTx(""));
        assertTrue(empty.has("error"));
        assertFalse(empty.has("signature"));
    }

    /**
     * Rebuilds the secp256k1 domain and decodes the public key to a point. The signature is
     * checked against the returned hash as given, without hashing it again.
     */
    private static boolean verifies(JSONObject signed) throws Exception {
        X9ECParameters curve = CustomNamedCurves.getByName("secp256k1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        byte[] signature = Hex.decode(signed.getString("signature"));
        assertEquals(64, signature.length);
        ECDSASigner verifier = new ECDSASigner();
        verifier.init(false, new ECPublicKeyParameters(
                curve.getCurve().decodePoint(Hex.decode(signed.getString("publicKey"))), domain));
        // The signature is raw r followed by s, 32 bytes each. Signum 1 reads each half as
        // unsigned big-endian, so a first byte above 0x7f doesn't make the value negative.
        return verifier.verifySignature(Hex.decode(signed.getString("hash")),
                new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)));
    }

    @Test
    public void biometricUnlockOpensTheVault() throws Exception {
        bridge.triggerBiometricAuth();
        shadowOf(Looper.getMainLooper()).idle();
        // Only strong biometrics may be offered by the prompt.
        assertEquals(BiometricManager.Authenticators.BIOMETRIC_STRONG,
                ShadowBiometricPrompt.getCurrentPrompt().getAllowedAuthenticators());
        // A failed attempt only shows a toast and leaves the session open, so the same prompt can
        // still succeed afterwards.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Biometric Authentication Failed", ShadowToast.getTextOfLatestToast());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        // Success evaluates script that calls window.onBiometricAuthSuccess only if the page
        // defines it, passing a 64-hex-digit token; the vault then reports unlocked.
        assertTrue(shadowWebView.getLastEvaluatedJavascript()
                .matches("if\\(window.onBiometricAuthSuccess\\)\\{ window.onBiometricAuthSuccess\\('[0-9a-f]{64}'\\); \\}"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Vault Unlocked"));
        assertEquals("unlocked", new JSONObject(bridge.getNativeStatus()).getString("vault"));

        bridge.triggerBiometricAuth();
        shadowOf(Looper.getMainLooper()).idle();
        // A second prompt that ends with an error shows that error's message in the toast.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Biometric Error: Too many attempts", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyVaultTokensAreVerified() {
        // As these cases show, only the prefix cheese_vault_ followed by digits is accepted.
        // Another prefix, an empty suffix or a suffix with a non-digit yields an empty string,
        // while the accepted token yields 64 lowercase hex digits.
        assertEquals("", activity.verifyBiometricTokenNative("other_1700000000000"));
        assertEquals("", activity.verifyBiometricTokenNative("cheese_vault_"));
        assertEquals("", activity.verifyBiometricTokenNative("cheese_vault_17000x"));
        assertTrue(activity.verifyBiometricTokenNative("cheese_vault_1700000000000").matches("[0-9a-f]{64}"));
    }
}
