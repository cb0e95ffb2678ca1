/*
 * Robolectric tests of ReaderActivity against the local novel server, mostly started from the
 * intent a store card's 开始阅读 produces. They cover moving between chapters, the directory dialog
 * and resuming, then night mode, font size and shelving kept across a reopen, and last a failing
 * book with retry and back. Each step waits on visible text, since chapters arrive asynchronously.
 */
package com.yw.yewu;

import static com.yw.yewu.NovelServer.click;
import static com.yw.yewu.NovelServer.find;
import static com.yw.yewu.NovelServer.openReader;
import static com.yw.yewu.NovelServer.texts;
import static com.yw.yewu.NovelServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Before
    public void startServer() throws Exception {
        NovelServer.start();
    }

    @Test
    public void readsMovesJumpsAndResumes() throws Exception {
        Intent intent = NovelServer.readerIntent("山河剑歌");
        View root = openReader(intent, "第一章 出山");
        String page = texts(root);
        // The chapter shows its paragraphs line by line followed by the ad text, and no line reads
        // illustration.
        assertTrue(page.contains("晨雾还没散，林川已经背着木剑走下了山。\n师父只说了一句话：剑在人在。\n广告"));
        assertFalse(page.contains("illustration"));
        // The first chapter has none before it, so 上一章 is disabled.
        assertFalse(find(root, "上一章").isEnabled());

        click(root, "下一章");
        waitFor(() -> find(root, "第二章 渡口") != null);
        click(root, "上一章");
        waitFor(() -> find(root, "第一章 出山") != null);

        click(root, "目录");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog directory = (AlertDialog) ShadowDialog.getLatestDialog();
        // Directory items read 第N章, two spaces and the chapter name; position 2 is the third
        // chapter.
        assertEquals("第3章  第三章 旧城", directory.getListView().getAdapter().getItem(2));
        directory.getListView().performItemClick(null, 2, 2);
        waitFor(() -> find(root, "第三章 旧城") != null);
        // On the last chapter the next button reads 已完结 and is disabled.
        TextView last = find(root, "已完结");
        assertFalse(last.isEnabled());

        // Reopening with the same intent must land on the chapter reached, not the first.
        openReader(intent, "第三章 旧城");
    }

    @Test
    public void nightFontAndShelfAreKept() throws Exception {
        Intent intent = NovelServer.readerIntent("星港来信");
        View root = openReader(intent, "第一章 邮局");
        click(root, "夜间");
        waitFor(() -> find(root, "日间") != null);
        click(root, "字号");
        waitFor(() -> find(root, "星港邮局只剩一个值班员。") != null);
        click(root, "加入书架");
        waitFor(() -> find(root, "已加入") != null);

        SharedPreferences prefs = root.getContext().getSharedPreferences("novel_user", 0);
        assertTrue(prefs.getStringSet("shelf", null).contains("102"));
        assertTrue(prefs.getString("shelf_book_102", "").contains("北舟"));

        View reopened = openReader(intent, "星港邮局只剩一个值班员。");
        TextView paragraph = find(reopened, "星港邮局只剩一个值班员。");
        // One tap of 字号 leaves paragraphs at 21sp after a reopen; getTextSize is in pixels, hence
        // the scaledDensity factor.
        assertEquals(21 * reopened.getResources().getDisplayMetrics().scaledDensity, paragraph.getTextSize(), 0.01);
        assertTrue(find(reopened, "日间") != null && find(reopened, "已加入") != null);

        // A second tap before the first chapter request returns: only the newest answer is shown.
        click(reopened, "字号");
        click(reopened, "字号");
        waitFor(() -> find(reopened, "第一章 邮局") != null);
        // The pause lets a late reply arrive; the single looper pass then delivers it before the
        // count.
        Thread.sleep(500);
        waitFor(() -> true);
        // Splitting with limit -1 keeps trailing empty parts, so pieces minus one counts 广告
        // exactly: "x广告" splits into two pieces, one ad.
        assertEquals(1, texts(reopened).split("广告", -1).length - 1);
    }

    @Test
    public void failedChapterOffersRetryAndBackFinishes() throws Exception {
        Intent intent = new Intent().putExtra("book_id", "999").putExtra("title", "无此书");
        // Built by hand for book 999, which the server reports as missing, instead of coming from
        // a store card.
        intent.setClassName("com.yw.yewu", ReaderActivity.class.getName());
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        View root = reader.getWindow().getDecorView();
        waitFor(() -> find(root, "重新加载") != null);
        assertTrue(texts(root).contains("正文加载失败\n书籍不存在\n重新加载"));

        click(root, "重新加载");
        waitFor(() -> find(root, "重新加载") != null);
        // A single 重新加载 after the retry shows the new failure replaced the old one.
        assertEquals(1, texts(root).split("重新加载", -1).length - 1);

        // The reader's back label has one space after the arrow, unlike the web page's.
        click(root, "‹ 返回");
        assertTrue(reader.isFinishing());
    }
}
