/*
 * Hosts a local HTML page in a WebView and exposes native methods to its JavaScript through one
 * bridge object. onCreate inflates the layout, configures the WebView (settings, bridge, progress
 * and navigation clients), installs the back handler and only then loads the page, so the bridge
 * and clients are in place for the first load. Bridge calls for status and signing go straight to
 * the native methods and return their strings. Biometric requests move to the UI thread, and on
 * success the prompt callback gets a session string from native code and passes it back into the
 * page.
 */
package com.example.cheesewallet;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.example.cheesewallet.databinding.ActivityMainBinding;

import java.util.concurrent.Executor;

/**
 * Cheese Wallet Android 메인 액티비티
 * 네이티브 라이브러리(libcheesewallet.so)를 로드하고,
 * WebView를 통해 로컬 웹 자산(HTML/CSS/JS)을 구동합니다.
 */
public class MainActivity extends AppCompatActivity {

    // JNI 라이브러리 로드
    static {
        // Runs once when the class loads, before any activity instance exists, so the native
        // methods below are bound before onCreate can call them; if the library cannot be found,
        // loading the class throws UnsatisfiedLinkError.
        System.loadLibrary("cheesewallet");
    }

    /**
     * Set from the binding in onCreate; every other method dereferences it, so none of them may
     * run before onCreate.
     */
    private WebView webView;
    /**
     * Shown and hidden by both the chrome client and the view client, so whichever callback fires
     * last decides what is visible.
     */
    private ProgressBar progressBar;
    private ActivityMainBinding binding;

    /**
     * C++ JNI 인터페이스 선언
     */
    public native String stringFromJNI();
    /**
     * These native methods are implemented in the loaded library; the bridge passes JavaScript
     * strings to them unchanged and returns their result strings as-is.
     */
    public native String getCheeseWalletStatus();
    public native String signTxNative(String txData);
    public native String verifyBiometricTokenNative(String token);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ViewBinding을 통한 UI 바인딩
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Cached here because setupWebView and loadCheeseWalletApp read these fields rather than
        // the binding.
        webView = binding.webView;
        progressBar = binding.progressBar;

        // 1. WebView 설정
        setupWebView();

        // 2. 뒤로가기 네비게이션 설정
        setupBackNavigation();

        // 3. 로컬 애셋 로드
        loadCheeseWalletApp();
    }

    /**
     * WebView 엔진 설정 및 JavaScript 인터페이스(Bridge) 등록
     */
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript, DOM 저장소, 파일/콘텐츠 접근 허용 및 화면/줌 설정
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);

        // 네이티브 브릿지를 두 개의 JS 글로벌 객체 이름으로 노출
        CheeseNativeBridge bridge = new CheeseNativeBridge();
        // The same instance is registered under two names, so a page may call either name and both
        // share one object; interfaces only take effect on the next page load, which is why this
        // runs before loadUrl.
        webView.addJavascriptInterface(bridge, "CheeseBridge");
        webView.addJavascriptInterface(bridge, "AndroidBridge");

        // 로딩 진행률에 따라 프로그레스 바 제어
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100: at 40 the bar is shown filled to 40, and at 100 it
                // is hidden.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // 웹뷰 클라이언트 설정
        webView.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation and false lets the WebView load it. A URL
            // under the asset prefix returns false and loads in place, while an https link returns
            // true and is dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 로컬 애셋만 WebView 안에서 로드하고, 외부 사이트로의 이동은 막음 (브릿지 노출 방지)
                return !request.getUrl().toString().startsWith("file:///android_asset/");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * WebView 이력 탐색을 우선하는 OnBackPressedCallback 등록
     */
    private void setupBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Disabling first matters: otherwise onBackPressed would dispatch to this same
                    // callback again and loop. With it disabled the default back action runs, and
                    // the callback stays disabled afterwards.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    /**
     * 로컬 애셋의 index.html 로드
     */
    private void loadCheeseWalletApp() {
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * 생체 하드웨어(지문/얼굴) 팝업 인터페이스 실행 및 C++ JNI 검증
     */
    private void showBiometricPrompt() {
        // The main executor makes the callbacks below run on the UI thread, so they can touch
        // webView and show Toasts directly.
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor,
                new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getApplicationContext(), "Biometric Error: " + errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                
                // 네이티브 코드로 생체 인증 토큰 검증
                String seed = "cheese_vault_" + System.currentTimeMillis();
                // The input is a fixed prefix plus the current time in milliseconds, so each
                // success sends a different string to the native check.
                String verifiedSession = verifyBiometricTokenNative(seed);

                // 자바스크립트 쪽에 인증 성공 콜백 알림
                webView.post(() -> webView.evaluateJavascript("if(window.onBiometricAuthSuccess){ window.onBiometricAuthSuccess('" + verifiedSession + "'); }", null));
                
                Toast.makeText(getApplicationContext(), "\u26A1 Cheese Wallet Vault Unlocked via C++ Secp256k1!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getApplicationContext(), "Biometric Authentication Failed", Toast.LENGTH_SHORT).show();
            }
        });

        // Because only BIOMETRIC_STRONG is allowed and device credentials are not, the builder
        // needs a negative button text, and build() throws without one.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Cheese Wallet Hardware Security")
                .setSubtitle("Authenticate via Biometric Sensor to Unlock C++ Secp256k1 Vault")
                .setNegativeButtonText("Cancel")
                // 강한 생체 인증(BIOMETRIC_STRONG)만 허용
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * WebView와 C++ JNI 보안 서명 도메인 간의 통신 브릿지
     */
    public class CheeseNativeBridge {
        /**
         * JavaScript interface methods run on a WebView background thread, not the UI thread, so
         * the native calls here return directly while UI work is handed to runOnUiThread.
         */
        @JavascriptInterface
        public String getVersion() {
            return stringFromJNI();
        }

        @JavascriptInterface
        public String getNativeStatus() {
            return getCheeseWalletStatus();
        }

        @JavascriptInterface
        public String signTx(String txData) {
            return signTxNative(txData);
        }

        /**
         * Takes the same path as signTx, so both names give identical results for the same input.
         */
        @JavascriptInterface
        public String signPayload(String payload) {
            // signTx와 동일한 네이티브 서명 호출
            return signTxNative(payload);
        }

        /**
         * BiometricPrompt must be created and shown on the main thread, which is why this call
         * goes through runOnUiThread.
         */
        @JavascriptInterface
        public void triggerBiometricAuth() {
            // UI 스레드에서 생체 인증 프롬프트 팝업 표출
            runOnUiThread(() -> showBiometricPrompt());
        }

        @JavascriptInterface
        public void showToast(String message) {
            runOnUiThread(() -> Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show());
        }
    }
}
