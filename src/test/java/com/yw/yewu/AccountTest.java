/*
 * Robolectric tests of the account tab against the novel server that NovelServer starts once per
 * test JVM. Before each test MainActivity opens on 我的 and waits for the sign-in form. The tests
 * cover SMS sign-in and logout, the form's empty-field checks and a wrong code, a request made
 * again after the stored token stops working, and the two page links. SMS codes are read back from
 * the server's printed output, which all tests share.
 */
package com.yw.yewu;

import static com.yw.yewu.NovelServer.click;
import static com.yw.yewu.NovelServer.find;
import static com.yw.yewu.NovelServer.texts;
import static com.yw.yewu.NovelServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private MainActivity main;

    private View root;

    /**
     * Waiting for 获取验证码 covers the async account request: the form only appears once the reply
     * shows an account without a mobile.
     */
    @Before
    public void openMine() throws Exception {
        NovelServer.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = main.getWindow().getDecorView();
        click(root, "我的");
        waitFor(() -> find(root, "获取验证码") != null);
    }

    /**
     * Toasts follow async replies, so this polls the latest toast text while idling the main
     * looper.
     */
    private void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signsInWithPrintedCodeAndLogsOut() throws Exception {
        find(root, "手机号").setText("13800000001");
        click(root, "获取验证码");
        // The code is only readable once the server has printed its SMS line, so the test waits
        // for it.
        waitFor(() -> NovelServer.smsCode("13800000001") != null);
        find(root, "验证码").setText(NovelServer.smsCode("13800000001"));
        click(root, "登录");
        waitFor(() -> find(root, "退出登录") != null);
        assertTrue(texts(root).contains("13800000001"));

        click(root, "退出登录");
        waitFor(() -> find(root, "获取验证码") != null);
        assertFalse(texts(root).contains("13800000001"));
    }

    @Test
    public void formAsksForPhoneAndCodeAndRejectsWrongCode() throws Exception {
        // Counting the server's output lines before and after checks that the two refused taps
        // printed nothing there.
        int lines = NovelServer.LINES.size();
        click(root, "获取验证码");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        find(root, "手机号").setText("13800000002");
        click(root, "登录");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        assertEquals(lines, NovelServer.LINES.size());

        // A code the server never sent; the expected toast is the failure message that action
        // shows.
        find(root, "验证码").setText("000000");
        click(root, "登录");
        waitForToast("验证码错误");
        assertNull(find(root, "退出登录"));
    }

    @Test
    public void actionRetriesWithNewTokenAfterExpiredOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same file MainActivity uses; commit writes at once, so the next request sees the
        // replaced token.
        SharedPreferences prefs = context.getSharedPreferences("novel_user", Context.MODE_PRIVATE);
        // The form is up; the stored token then becomes one the stand-in doesn't know.
        prefs.edit().putString("service_token", "expired").commit();
        find(root, "手机号").setText("13800000003");
        click(root, "获取验证码");
        waitForToast("验证码已发送");
        assertTrue(NovelServer.smsCode("13800000003") != null);
        // A changed token shows the request was made again with a new one instead of failing.
        assertFalse(prefs.getString("service_token", "expired").equals("expired"));
    }

    @Test
    public void pageButtonsOpenTheirPages() throws Exception {
        for (String[] page : new String[][] {{"用户协议", "/page/agreement"}, {"隐私政策", "/page/privacy"}}) {
            click(root, page[0]);
            // getNextStartedActivity takes the intent this button started, so each pass checks
            // only its own page.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(OriginalNovelApi.BASE + page[1], intent.getStringExtra("url"));
            WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
            View pageRoot = web.getWindow().getDecorView();
            // The page's layout is the back button above the WebView.
            ViewGroup layout = (ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            WebView webView = (WebView) layout.getChildAt(1);
            assertEquals(OriginalNovelApi.BASE + page[1], shadowOf(webView).getLastLoadedUrl());
            // This label has two spaces after the arrow and must match exactly, since find
            // compares the whole text.
            click(pageRoot, "‹  返回");
            assertTrue(web.isFinishing());
        }
    }
}
