/*
 * Robolectric tests that drive MainActivity against NovelServer, which the @Before method starts
 * ahead of each test. The first test checks the launcher entry, the default store listing,
 * switching to the 女生 tab, and that confirming a book's detail dialog starts ReaderActivity with
 * that book's fields as extras. The second makes the store load fail through a stored token, then
 * clears preferences and reloads until the listing appears.
 */
package com.yw.yewu;

import static com.yw.yewu.NovelServer.click;
import static com.yw.yewu.NovelServer.texts;
import static com.yw.yewu.NovelServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Before
    public void startServer() throws Exception {
        // Started before every test so the activity has a server to load store data from.
        NovelServer.start();
    }

    @Test
    public void launcherOpensStoreWhoseBookStartsReader() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The package's launch intent must resolve to MainActivity, proving it is the launcher
        // entry.
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.yw.yewu");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        View root = activity.getWindow().getDecorView();
        // Loading is asynchronous, so the test waits for one known title before taking a single
        // snapshot of all text.
        waitFor(() -> texts(root).contains("山河剑歌"));
        String store = texts(root);
        for (String shown : new String[] {"热血推荐", "本周男生最爱", "完本精选", "星港来信", "小镇面馆"}) {
            assertTrue(shown, store.contains(shown));
        }
        assertFalse(store.contains("轮播广告"));
        assertFalse(store.contains("暂停上架"));

        click(root, "女生");
        waitFor(() -> texts(root).contains("女生热读"));
        assertFalse(texts(root).contains("山河剑歌"));

        click(root, "花信风");
        // Clicking a book opens an AlertDialog, fetched here as the most recently shown dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String details = texts(dialog.getWindow().getDecorView());
        for (String shown : new String[] {"花信风", "苏禾", "已完结", "9.0", "共3章", "二十四番花信风"}) {
            assertTrue(shown, details.contains(shown));
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work from the click so the started intent is recorded before it
        // is read.
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("201", intent.getStringExtra("book_id"));
        assertEquals("花信风", intent.getStringExtra("title"));
        assertEquals("苏禾", intent.getStringExtra("author"));
        assertEquals("已完结", intent.getStringExtra("status"));
        assertEquals("二十四番花信风，吹过一座城的四季。", intent.getStringExtra("description"));
        // The cover extra is the API base followed by a path containing book id 201.
        assertEquals(OriginalNovelApi.BASE + "/cover/201.png", intent.getStringExtra("cover"));
    }

    @Test
    public void failedStoreShowsMessageAndReloads() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("novel_user", Context.MODE_PRIVATE);
        // A token the stand-in never issued: the card list answers 登录已过期.
        prefs.edit().putString("service_token", "unknown").commit();
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        waitFor(() -> texts(root).contains("重新加载"));
        // The error text joins a fixed prefix with the server's reason.
        assertTrue(texts(root).contains("无法加载原书城数据：登录已过期"));

        // Removing the bad token lets the reload succeed and show the default listing.
        prefs.edit().clear().commit();
        click(root, "重新加载");
        waitFor(() -> texts(root).contains("山河剑歌"));
    }
}
