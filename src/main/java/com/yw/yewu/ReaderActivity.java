/*
 * Shows one book chapter at a time, using the book details passed in the launching intent and the
 * reading position and display settings stored in the "novel_user" preferences. Every reading
 * action (previous, next, a directory pick, the theme toggle, the font cycle, retry) sets
 * currentChapterId and currentSort and then calls loadChapter. loadChapter clears the body below
 * the title and refills it when the OriginalNovelApi callback arrives. A successful load stores
 * the progress and redraws the bottom bar from the new neighbour ids. build must run before
 * loadChapter, because loading writes into body, chapterTitle and controls.
 */
package com.yw.yewu;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ReaderActivity extends AppCompatActivity  {

    private LinearLayout page;

    private TextView bookName;

    private TextView chapterTitle;

    private LinearLayout body;

    private LinearLayout controls;

    private String bookId;

    private String bookTitle;

    private String bookAuthor;

    private String bookStatus;

    private String bookDescription;

    private String bookCover;

    /**
     * An empty value means no chapter id is known yet; it is sent together with currentSort, so
     * the sort alone picks the chapter.
     */
    private String currentChapterId = "";

    /**
     * Both neighbour ids are copied from each loaded chapter; an empty value disables the matching
     * button in rebuildControls.
     */
    private String previousChapterId = "";

    private String nextChapterId = "";

    /**
     * Chapter position counted from 1; the previous button never lets it drop below 1.
     */
    private int currentSort = 1;

    /**
     * Directory cache, filled by the first successful fetch in showDirectory and reused after
     * that.
     */
    private final List<OriginalNovelApi.ChapterItem> chapters = new ArrayList<>();

    private boolean night;

    /**
     * Index into fontSizes, stored as "reader_font"; the default 1 selects 18sp.
     */
    private int fontIndex;

    private final int[] fontSizes = {16, 18, 21};

    /** Numbers chapter requests; only the newest one may fill the page. */
    private int chapterRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        bookId = getIntent().getStringExtra("book_id");

        bookTitle = getIntent().getStringExtra("title");

        bookAuthor = getIntent().getStringExtra("author");

        bookStatus = getIntent().getStringExtra("status");

        bookDescription = getIntent().getStringExtra("description");

        bookCover = getIntent().getStringExtra("cover");

        SharedPreferences prefs = prefs();

        night = prefs.getBoolean("reader_night", false);

        fontIndex = prefs.getInt("reader_font", 1);

        // If the saved JSON cannot be parsed, the defaults stay in place (no chapter id, sort 1).
        try {

            JSONObject history = new JSONObject(prefs.getString("read_history_" + bookId, "{}"));

            currentChapterId = history.optString("chapter_id", "");

            currentSort = history.optInt("sort_id", 1);

        } catch (Exception ignored) {}

        build();

        loadChapter();

    }

    private void build() {

        page = new LinearLayout(this);

        page.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(this);

        top.setGravity(Gravity.CENTER_VERTICAL);

        top.setPadding(dp(10), dp(6), dp(10), dp(6));

        top.setBackgroundColor(Color.WHITE);

        top.setElevation(dp(4));

        Button back = button("‹ 返回");

        back.setOnClickListener(v -> finish());

        top.addView(back, new LinearLayout.LayoutParams(dp(86), dp(52)));

        bookName = text(bookTitle, 17);

        bookName.setGravity(Gravity.CENTER);

        bookName.setSingleLine();

        // Zero width with weight 1 makes the title fill the space between the fixed 86dp and 68dp
        // buttons.
        top.addView(bookName, new LinearLayout.LayoutParams(0, dp(52), 1));

        Button directory = button("目录");

        directory.setOnClickListener(v -> showDirectory());

        top.addView(directory, new LinearLayout.LayoutParams(dp(68), dp(52)));

        page.addView(top);

        ScrollView scrollView = new ScrollView(this);

        body = new LinearLayout(this);

        body.setOrientation(LinearLayout.VERTICAL);

        body.setPadding(dp(22), dp(22), dp(22), dp(28));

        // chapterTitle must stay the first child of body, because clearAfterTitle keeps exactly
        // index 0.
        chapterTitle = text("正在加载正文…", 21);

        chapterTitle.setGravity(Gravity.CENTER);

        body.addView(chapterTitle);

        scrollView.addView(body);

        // Zero height with weight 1 lets the scroll area take all height between the top bar and
        // the 62dp control bar.
        page.addView(scrollView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        controls = new LinearLayout(this);

        controls.setGravity(Gravity.CENTER);

        controls.setPadding(dp(8), dp(6), dp(8), dp(7));

        // The bar stays empty until the first successful load calls rebuildControls.
        page.addView(controls, new LinearLayout.LayoutParams(MATCH_PARENT, dp(62)));

        setContentView(page);

        // applyTheme touches page, body, bookName, chapterTitle and controls, so every one of them
        // must exist by this point.
        applyTheme();

    }

    private void loadChapter() {

        clearAfterTitle();

        chapterTitle.setText("正在加载正文…");

        // Each call takes a new token. For example, two quick taps on next send requests 5 and 6;
        // when 5 answers, chapterRequest is already 6, so that reply is dropped.
        int request = ++chapterRequest;

        new OriginalNovelApi(this).loadChapter(bookId, currentChapterId, currentSort, new OriginalNovelApi.ChapterCallback() {

            @Override
            public void success(OriginalNovelApi.Chapter chapter) {

                if (request != chapterRequest) return;

                // The server's values replace the ones guessed by navigation, so a currentSort
                // raised by one is corrected here.
                currentChapterId = chapter.id;

                previousChapterId = chapter.previousId;

                nextChapterId = chapter.nextId;

                currentSort = chapter.sort;

                chapterTitle.setText(chapter.title);

                addParagraphs(chapter.paragraphs);

                // Runs after the fields above are updated, so the stored progress names the
                // chapter now on screen.
                saveProgress(chapter.title);

                rebuildControls();

            }

            @Override
            public void failure(String message) {

                if (request != chapterRequest) return;

                chapterTitle.setText("正文加载失败");

                // The message and a retry button go below the title; retry reloads with the same
                // id and sort, since failure leaves them unchanged.
                body.addView(text(message, 14));

                Button retry = button("重新加载");

                retry.setOnClickListener(v -> loadChapter());

                body.addView(retry);

            }

        });

    }

    private void addParagraphs(List<String> paragraphs) {

        for (String paragraph : paragraphs) {

            // Size and colour are fixed when each view is made, so the font and theme buttons
            // reload the chapter to apply new values.
            TextView line = text(paragraph, fontSizes[fontIndex]);

            line.setLineSpacing(dp(10), 1.0f);

            line.setTextColor(night ? Color.rgb(226, 222, 242) : Color.rgb(57, 51, 82));

            // Gives a 19dp gap below each paragraph, full width.
            body.addView(line, margin(0, 0, 0, 19));

        }

        // A fixed 52dp block always follows the last paragraph.
        TextView ad = text("广告", 12);

        ad.setGravity(Gravity.CENTER);

        ad.setTextColor(night ? Color.rgb(160, 154, 181) : Color.rgb(137, 130, 162));

        ad.setBackground(round(night ? Color.rgb(49, 45, 65) : Color.rgb(239, 236, 252), 12));

        body.addView(ad, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));

    }

    private void rebuildControls() {

        // The bar is rebuilt from scratch, so labels and enabled states match the latest chapter
        // and shelf state.
        controls.removeAllViews();

        Button previous = button("上一章");

        // Enabled only when a previous id exists and sort is above 1; the click clamps sort, so 2
        // becomes 1 and 1 stays 1.
        previous.setEnabled(!previousChapterId.isEmpty() && currentSort > 1);

        previous.setOnClickListener(v -> {

            currentChapterId = previousChapterId;

            currentSort = Math.max(1, currentSort - 1);

            loadChapter();

        });

        addControl(previous);

        Button shelf = button(isOnShelf() ? "已加入" : "加入书架");

        shelf.setOnClickListener(v -> addShelf());

        addControl(shelf);

        Button theme = button(night ? "日间" : "夜间");

        theme.setOnClickListener(v -> {

            night = !night;

            prefs().edit().putBoolean("reader_night", night).apply();

            applyTheme();

            // applyTheme recolours only the containers and titles; the reload rebuilds paragraphs
            // and, on success, buttons with the new colours.
            loadChapter();

        });

        addControl(theme);

        Button font = button("字号");

        font.setOnClickListener(v -> {

            // Wraps around: index 2 gives (2 + 1) % 3 = 0, which is 16sp.
            fontIndex = (fontIndex + 1) % fontSizes.length;

            prefs().edit().putInt("reader_font", fontIndex).apply();

            loadChapter();

        });

        addControl(font);

        Button next = button(nextChapterId.isEmpty() ? "已完结" : "下一章");

        next.setEnabled(!nextChapterId.isEmpty());

        next.setOnClickListener(v -> {

            currentChapterId = nextChapterId;

            // Raised by one before the load; success then sets it to the server's sort.
            currentSort++;

            loadChapter();

        });

        addControl(next);

    }

    private void addControl(Button button) {

        controls.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1));

    }

    private void showDirectory() {

        // The cache is filled only by a successful fetch, so after a failure the next tap fetches
        // again.
        if (!chapters.isEmpty()) {

            showChapterDialog();

            return;

        }

        Toast.makeText(this, "正在加载目录…", Toast.LENGTH_SHORT).show();

        new OriginalNovelApi(this).loadChapters(bookId, new OriginalNovelApi.ChaptersCallback() {

            @Override
            public void success(List<OriginalNovelApi.ChapterItem> loaded) {

                // Clears first so the list holds only the latest fetch.
                chapters.clear();

                chapters.addAll(loaded);

                showChapterDialog();

            }

            @Override
            public void failure(String message) {

                Toast.makeText(ReaderActivity.this, "目录加载失败：" + message, Toast.LENGTH_LONG).show();

            }

        });

    }

    private void showChapterDialog() {

        String[] names = new String[chapters.size()];

        // Labels follow the cache order, so the clicked index `which` maps back to the same
        // ChapterItem.
        for (int i = 0; i < names.length; i++) names[i] = "第" + chapters.get(i).sort + "章  " + chapters.get(i).title;

        new AlertDialog.Builder(this).setTitle("目录").setItems(names, (dialog, which) -> {

            OriginalNovelApi.ChapterItem item = chapters.get(which);

            currentChapterId = item.id;

            currentSort = item.sort;

            loadChapter();

        }).show();

    }

    /**
     * Writes two records: "read_history_<bookId>", which onCreate reads, and this book's entry in
     * the "history_books" map, replacing any earlier entry for the same id. Both are saved
     * together inside the try, so any exception drops both writes.
     */
    private void saveProgress(String title) {

        try {

            JSONObject progress = new JSONObject();

            progress.put("chapter_id", currentChapterId);

            progress.put("sort_id", currentSort);

            progress.put("chapter_name", title);

            progress.put("time", System.currentTimeMillis());

            // If the stored map is not valid JSON, this throws and nothing is saved.
            JSONObject history = new JSONObject(prefs().getString("history_books", "{}"));

            JSONObject item = new JSONObject();

            item.put("id", bookId);

            item.put("title", bookTitle);

            item.put("author", bookAuthor);

            item.put("status", bookStatus);

            item.put("description", bookDescription);

            item.put("cover", bookCover);

            item.put("chapter_id", currentChapterId);

            item.put("sort_id", currentSort);

            item.put("chapter_name", title);

            item.put("time", System.currentTimeMillis());

            history.put(bookId, item);

            prefs().edit()

                    .putString("read_history_" + bookId, progress.toString())

                    .putString("history_books", history.toString())

                    .apply();

        } catch (Exception ignored) {}

    }

    private boolean isOnShelf() {

        return prefs().getStringSet("shelf", new LinkedHashSet<>()).contains(bookId);

    }

    private void addShelf() {

        SharedPreferences prefs = prefs();

        // SharedPreferences does not support changing the set it returns, so a copy is changed and
        // written back.
        Set<String> shelf = new LinkedHashSet<>(prefs.getStringSet("shelf", new LinkedHashSet<>()));

        shelf.add(bookId);

        try {

            JSONObject item = new JSONObject();

            item.put("title", bookTitle);

            item.put("author", bookAuthor);

            item.put("status", bookStatus);

            item.put("description", bookDescription);

            item.put("cover", bookCover);

            prefs.edit().putStringSet("shelf", shelf).putString("shelf_book_" + bookId, item.toString()).apply();

        } catch (Exception ignored) {

            prefs.edit().putStringSet("shelf", shelf).apply();

        }

        Toast.makeText(this, "已加入书架", Toast.LENGTH_SHORT).show();

        // Redraws the bar so the shelf button now shows "已加入".
        rebuildControls();

    }

    // Keeps the chapter title (first child) and removes everything below it
    private void clearAfterTitle() {

        while (body.getChildCount() > 1) body.removeViewAt(1);

    }

    /**
     * Recolours only the containers and the two titles; buttons and paragraphs take their colours
     * when they are created.
     */
    private void applyTheme() {

        int background = night ? Color.rgb(31, 28, 43) : PAGE;

        page.setBackgroundColor(background);

        body.setBackgroundColor(background);

        bookName.setTextColor(night ? Color.rgb(231, 227, 245) : INK);

        chapterTitle.setTextColor(night ? Color.rgb(231, 227, 245) : INK);

        controls.setBackgroundColor(night ? Color.rgb(42, 38, 57) : Color.WHITE);

    }

    private Button button(String label) {

        Button button = new Button(this);

        button.setText(label);

        button.setTextSize(12);

        button.setAllCaps(false);

        // The colours depend on night when the button is made, so existing buttons keep their old
        // colours after a toggle.
        button.setTextColor(night ? Color.rgb(230, 225, 248) : BRAND);

        button.setPadding(0, 0, 0, 0);

        button.setBackground(round(night ? Color.rgb(61, 55, 81) : Color.rgb(239, 236, 252), 14));

        return button;

    }

    private TextView text(String value, float sp) {

        TextView view = new TextView(this);

        view.setText(value);

        view.setTextSize(sp);

        view.setTextColor(night ? Color.rgb(231, 227, 245) : INK);

        return view;

    }

    /**
     * The arguments are in dp and are turned into pixels here.
     */
    private LinearLayout.LayoutParams margin(int left, int top, int right, int bottom) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);

        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));

        return params;

    }

    private GradientDrawable round(int color, int radius) {

        GradientDrawable drawable = new GradientDrawable();

        drawable.setColor(color);

        drawable.setCornerRadius(dp(radius));

        return drawable;

    }

    /**
     * Every key this screen reads or writes lives in one private preferences file.
     */
    private SharedPreferences prefs() {

        return getSharedPreferences("novel_user", MODE_PRIVATE);

    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel; 10dp at density 2.75
     * gives 27.5 + 0.5 = 28.
     */
    private int dp(int value) {

        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);

    }

    /**
     * Day colours; night values are written inline where they are used.
     */
    private static final int BRAND = Color.rgb(93, 79, 186);

    private static final int INK = Color.rgb(39, 35, 67);

    private static final int PAGE = Color.rgb(250, 249, 255);

}
