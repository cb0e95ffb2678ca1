package com.yw.yewu;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs stubs/novel_server.py once for the test JVM, on the port of BuildConfig.NOVEL_API_BASE_URL,
 * keeps its output lines (where the SMS codes appear), and helps tests wait for and read screens.
 */
final class NovelServer {

    static final List<String> LINES = new CopyOnWriteArrayList<>();

    private static Process process;

    static synchronized void start() throws Exception {
        if (process != null) return;
        String port = String.valueOf(URI.create(BuildConfig.NOVEL_API_BASE_URL).getPort());
        process = new ProcessBuilder("python3", "stubs/novel_server.py", port).redirectErrorStream(true).start();
        Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(
                new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) LINES.add(line);
            } catch (Exception ignored) {}
        });
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 10000;
        while (LINES.isEmpty() && started.isAlive() && System.currentTimeMillis() < end) Thread.sleep(20);
        if (!String.join("", LINES).contains("listening")) throw new IllegalStateException("stand-in: " + LINES);
    }

    /** The code of the last `SMS <phone> <code>` line for the phone. */
    static String smsCode(String phone) {
        String code = null;
        for (String line : LINES) if (line.startsWith("SMS " + phone + " ")) code = line.split(" ")[2];
        return code;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The text of every TextView (buttons too) below the view, one line each, in layout order. */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) result.append(texts(group.getChildAt(i)));
        }
        return result.toString();
    }

    /** The first TextView below the view whose text or hint is the given one, or null. */
    static TextView find(View view, String text) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            boolean found = text.contentEquals(textView.getText()) || text.equals(String.valueOf(textView.getHint()));
            return found ? textView : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the parent when the text's own view is not clickable, as a store cell. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view shows " + text + " in:\n" + texts(root));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** The intent that 开始阅读 starts for a book of the store's first channel. */
    static Intent readerIntent(String title) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> find(root, title) != null);
        click(root, title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts ReaderActivity with the intent and waits until the text shows; returns its root view. */
    static View openReader(Intent intent, String shows) throws InterruptedException {
        View root = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get().getWindow().getDecorView();
        waitFor(() -> find(root, shows) != null);
        return root;
    }
}
