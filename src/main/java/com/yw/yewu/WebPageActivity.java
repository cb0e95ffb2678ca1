/*
 * Shows the page given in the "url" intent extra in a WebView that fills the screen below a
 * full-width back button, which closes the activity. JavaScript and DOM storage are turned on, and
 * the WebViewClient keeps link navigation inside this WebView.
 */
package com.yw.yewu;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class WebPageActivity extends AppCompatActivity  {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LinearLayout page = new LinearLayout(this);

        page.setOrientation(LinearLayout.VERTICAL);

        page.setBackgroundColor(Color.rgb(248, 248, 255));

        Button back = new Button(this);

        back.setText("‹  返回");

        back.setTextColor(Color.rgb(93, 79, 186));

        back.setAllCaps(false);

        back.setBackground(round(Color.WHITE, 0));

        back.setOnClickListener(v -> finish());

        // The back bar has a fixed 56dp height; the WebView's zero height with weight 1 fills the
        // rest.
        page.addView(back, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));

        WebView webView = new WebView(this);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);

        // A plain WebViewClient makes clicked links load here instead of being handed to another
        // app.
        webView.setWebViewClient(new WebViewClient());

        webView.loadUrl(getIntent().getStringExtra("url"));

        page.addView(webView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        setContentView(page);

    }

    /**
     * Rounds to the nearest pixel, in the same way as ReaderActivity.
     */
    private int dp(int value) {

        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);

    }

    /**
     * A radius of 0, as used for the back button, gives square corners.
     */
    private GradientDrawable round(int color, int radius) {

        GradientDrawable drawable = new GradientDrawable();

        drawable.setColor(color);

        drawable.setCornerRadius(dp(radius));

        return drawable;

    }

}
