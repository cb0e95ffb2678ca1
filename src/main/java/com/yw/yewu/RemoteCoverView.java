/*
 * An image view that begins downloading its cover as soon as it is constructed, showing a rounded
 * solid-colour background until a decoded bitmap arrives. Downloads run on a shared static pool,
 * and results are posted to the main looper because views may only be changed on that thread.
 */
package com.yw.yewu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RemoteCoverView extends AppCompatImageView {

    /**
     * At most three downloads run at once across all instances; further ones wait in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    RemoteCoverView(Context context, String url) {

        super(context);

        setScaleType(ScaleType.CENTER_CROP);

        GradientDrawable fallback = new GradientDrawable();

        fallback.setColor(Color.rgb(230, 207, 216));

        fallback.setCornerRadius(dp(8));

        setBackground(fallback);

        // Download off the main thread, then show the bitmap on the main thread
        EXECUTOR.execute(() -> {

            try (InputStream inputStream = new URL(url).openStream()) {

                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                // decodeStream returns null for data it cannot decode, and then the fallback
                // background stays; URL and network exceptions are dropped the same way.
                if (bitmap != null) MAIN.post(() -> setImageBitmap(bitmap));

            } catch (Exception ignored) {}

        });

    }

    private int dp(int value) {

        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);

    }

}
