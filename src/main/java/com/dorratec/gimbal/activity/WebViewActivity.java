package com.dorratec.gimbal.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorratec.gimbal.R;

/**
 * Shows one web page. Expects the extras "Title" (shown in the title bar) and "Url" (loaded in the
 * WebView); links followed from the page stay in the same WebView.
 */
public class WebViewActivity extends AppCompatActivity {

    @BindView(R.id.text_title)
    TextView mTextTitle;
    @BindView(R.id.web)
    WebView mWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ButterKnife.bind(this);

        mTextTitle.setText(getIntent().getStringExtra("Title"));
        // Without a client the system would hand every followed link to the browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("Url"));
    }

    @OnClick(R.id.linear_back)
    public void onClickBack() {
        finish();
    }
}
