package com.yw.yewu;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the stand-in service, launches MainActivity and prints the store, a line per
 * view. Run with -Dtest=LaunchApp; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        NovelServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        NovelServer.waitFor(() -> !NovelServer.texts(root).contains("正在加载书城…"));
        System.out.print(NovelServer.texts(root));
    }
}
