/*
 * Robolectric tests that books read in ReaderActivity turn up on MainActivity's shelf and in its
 * reading history. The read helper opens a book from its store card, may step to its second
 * chapter and may shelve it. reopens taps a row and checks that the started reader resumes at the
 * chapter reached. What the reader saves to preferences is what the main screen reads back.
 */
package com.yw.yewu;

import static com.yw.yewu.NovelServer.click;
import static com.yw.yewu.NovelServer.find;
import static com.yw.yewu.NovelServer.openReader;
import static com.yw.yewu.NovelServer.texts;
import static com.yw.yewu.NovelServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShelfAndHistoryTest {

    @Before
    public void startServer() throws Exception {
        NovelServer.start();
    }

    /** Opens the book from the store, reads on to its second chapter when asked, and may shelve it. */
    private static void read(String title, String firstChapter, String secondChapter, boolean shelve) throws Exception {
        View root = openReader(NovelServer.readerIntent(title), firstChapter);
        if (secondChapter != null) {
            click(root, "下一章");
            waitFor(() -> find(root, secondChapter) != null);
        }
        if (shelve) {
            click(root, "加入书架");
            waitFor(() -> find(root, "已加入") != null);
        }
    }

    /** Taps the row on the main screen and checks that the reader it starts resumes at the chapter. */
    private static void reopens(MainActivity main, String title, String chapter) throws Exception {
        click(main.getWindow().getDecorView(), title);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(title, intent.getStringExtra("title"));
        openReader(intent, chapter);
    }

    @Test
    public void shelfListsBooksShelvedInTheReader() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        click(root, "书架");
        // The shelf is empty before anything is read.
        assertTrue(texts(root).contains("书架还是空的"));

        read("山河剑歌", "第一章 出山", "第二章 渡口", true);
        read("小镇面馆", "第一章 雨天", null, true);
        // Pausing and resuming runs onResume, which redraws the shelf tab with the books shelved
        // meanwhile.
        controller.pause().resume();
        String shelf = texts(root);
        // A shelf row's second line is author and status joined by " · ".
        assertTrue(shelf.contains("山河剑歌\n青石 · 连载中\n"));
        assertTrue(shelf.contains("小镇面馆\n温酒 · 连载中\n"));
        reopens(controller.get(), "山河剑歌", "第二章 渡口");
    }

    @Test
    public void historyListsNewestFirstWithChapterReached() throws Exception {
        read("山河剑歌", "第一章 出山", "第二章 渡口", false);
        read("星港来信", "第一章 邮局", null, false);
        // Built after both reads, so the account tab draws the history as it now stands.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.getWindow().getDecorView(), "我的");
        // 星港来信 was read last, so it comes first; 山河剑歌 shows 第二章 渡口, the chapter it was left on.
        assertTrue(texts(main.getWindow().getDecorView()).contains("最近阅读\n星港来信\n第一章 邮局\n山河剑歌\n第二章 渡口\n"));
        reopens(main, "山河剑歌", "第二章 渡口");
    }
}
