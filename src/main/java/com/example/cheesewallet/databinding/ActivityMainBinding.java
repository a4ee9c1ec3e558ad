/*
 * Wraps the inflated activity_main layout. The FrameLayout root, progress bar and web view are
 * looked up once, so callers reach them as fields; instances come only from inflate.
 */
package com.example.cheesewallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.example.cheesewallet.R;

/**
 * layout/activity_main.xml 의 뷰 바인딩 클래스 (Android 뷰 바인딩이 생성하는 형태)
 */
public final class ActivityMainBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final WebView webView;

    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar progressBar,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.webView = webView;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflating with no parent and attachToRoot false leaves the view detached, so the caller
        // must attach getRoot() itself, for example through setContentView.
        View root = inflater.inflate(R.layout.activity_main, null, false);
        return new ActivityMainBinding((FrameLayout) root,
                root.findViewById(R.id.progress_bar), root.findViewById(R.id.web_view));
    }
}
