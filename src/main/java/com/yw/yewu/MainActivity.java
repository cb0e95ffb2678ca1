/*
 * Builds the main screen in code: a scrolling content column above a fixed bar of three tab
 * buttons. showTab empties the column and refills it for the store, the shelf or the account tab.
 * The store and account tabs ask OriginalNovelApi for data and fill a container of their own when
 * the callback arrives. The shelf and the recent-reading list read JSON kept in the "novel_user"
 * preferences. Every book tap ends in openReader, and the fields tab and channel carry the state
 * that each redraw rebuilds from.
 */
package com.yw.yewu;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Launcher screen, built entirely in code: the store, the shelf and the account, one tab at a
 * time above three tab buttons.
 */
public class MainActivity extends AppCompatActivity  {

    /**
     * One book of the store, as OriginalNovelApi reads it from a card.
     */
    static final class Book {
        final String id;
        final String title;
        final String author;
        final String status;
        final String description;
        final String cover;
        /**
         * The score is kept as text and shown unchanged in the details dialog, while chapterNum is
         * the only numeric field.
         */
        final String score;
        final int chapterNum;

        Book(String id, String title, String author, String status, String description, String cover, String score, int chapterNum) {
            this.id = id;
            this.title = title;
            this.author = author;
            this.status = status;
            this.description = description;
            this.cover = cover;
            this.score = score;
            this.chapterNum = chapterNum;
        }
    }

    /**
     * Created in onCreate before any tab is drawn, then shared by the store load, account load,
     * sign-in, SMS and logout calls.
     */
    private OriginalNovelApi api;

    /**
     * The column every tab draws into; showTab clears it before each redraw, so no tab method
     * needs to remove views itself.
     */
    private LinearLayout content;

    /**
     * Indexed like tab, so showTab can highlight button i exactly when i equals the tab being
     * opened.
     */
    private final Button[] tabButtons = new Button[3];

    /**
     * 0 is the store, 1 the shelf and 2 the account tab.
     */
    private int tab;

    /**
     * The store's channel_id: 1 for 男生, 2 for 女生.
     */
    private int channel = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must exist before the first showTab, which onResume runs right after onCreate.
        api = new OriginalNovelApi(this);

        LinearLayout page = new LinearLayout(this);

        page.setOrientation(LinearLayout.VERTICAL);

        page.setBackgroundColor(PAGE);

        ScrollView scrollView = new ScrollView(this);

        content = new LinearLayout(this);

        content.setOrientation(LinearLayout.VERTICAL);

        content.setPadding(dp(16), dp(12), dp(16), dp(16));

        scrollView.addView(content);

        // Zero height with weight 1 leaves the bottom 62dp to the tab bar.
        page.addView(scrollView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout tabs = new LinearLayout(this);

        tabs.setGravity(Gravity.CENTER);

        tabs.setPadding(dp(8), dp(6), dp(8), dp(7));

        tabs.setBackgroundColor(Color.WHITE);

        tabs.setElevation(dp(4));

        String[] labels = {"书城", "书架", "我的"};

        for (int i = 0; i < labels.length; i++) {

            // Each listener captures its own copy of the index, because a lambda cannot capture
            // the changing loop variable i.
            int index = i;

            Button button = button(labels[i]);

            button.setOnClickListener(v -> showTab(index));

            tabButtons[i] = button;

            tabs.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1));

        }

        page.addView(tabs, new LinearLayout.LayoutParams(MATCH_PARENT, dp(62)));

        setContentView(page);

    }

    /**
     * Redraws the open tab, so it shows what the reader has saved meanwhile.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // This also draws the first screen: onResume follows onCreate with tab still 0, so the
        // store opens first.
        showTab(tab);

    }

    private void showTab(int index) {

        tab = index;

        for (int i = 0; i < tabButtons.length; i++) select(tabButtons[i], i == index);

        // Dropping the old views also detaches any container that a still-pending request will
        // fill later.
        content.removeAllViews();

        // Any index other than 0 or 1 falls through to the account tab.
        if (index == 0) showStore();

        else if (index == 1) showShelf();

        else showMine();

    }

    private void showStore() {

        LinearLayout channels = new LinearLayout(this);

        String[] names = {"男生", "女生"};

        for (int i = 0; i < names.length; i++) {

            // The first button gives 1 and the second gives 2, the two values channel takes.
            int channelId = i + 1;

            Button button = button(names[i]);

            select(button, channel == channelId);

            button.setOnClickListener(v -> {

                channel = channelId;

                // Redrawing tab 0 restyles both channel buttons and reloads the store for the
                // newly chosen channel.
                showTab(0);

            });

            channels.addView(button, new LinearLayout.LayoutParams(0, dp(44), 1));

        }

        content.addView(channels);

        // Replies land in this container, so a reply that arrives after a tab switch stays off
        // screen.
        LinearLayout store = new LinearLayout(this);

        store.setOrientation(LinearLayout.VERTICAL);

        content.addView(store);

        TextView status = text("正在加载书城…", 14);

        store.addView(status, margin(0, 16, 0, 0));

        api.loadHome(channel, new OriginalNovelApi.Callback() {

            @Override
            public void success(List<OriginalNovelApi.Section> sections) {

                // The loading line is cleared together with everything else before the sections
                // are added.
                store.removeAllViews();

                for (OriginalNovelApi.Section section : sections) addSection(store, section);

            }

            @Override
            public void failure(String message) {

                // On failure the loading line stays and shows the message, and the retry button
                // redraws the whole tab with a fresh request.
                status.setText(message);

                Button retry = button("重新加载");

                retry.setOnClickListener(v -> showTab(0));

                store.addView(retry, margin(0, 12, 0, 0));

            }

        });

    }

    private void addSection(LinearLayout store, OriginalNovelApi.Section section) {

        store.addView(text(section.title, 19), margin(0, 18, 0, 0));

        TextView subhead = text(section.subhead, 13);

        subhead.setTextColor(MUTED);

        store.addView(subhead, margin(0, 2, 0, 8));

        LinearLayout row = null;

        // With columns 3 and 7 books, rows start at i = 0, 3 and 6, giving rows of 3, 3 and 1
        // cells.
        for (int i = 0; i < section.books.size(); i++) {

            // A new row starts every `columns` books; the last row keeps empty cells to the right.
            if (i % section.columns == 0) {

                row = new LinearLayout(this);

                // The weight sum keeps a short last row from stretching: a single cell of weight 1
                // out of 3 stays a third wide.
                row.setWeightSum(section.columns);

                store.addView(row, margin(0, 0, 0, 12));

            }

            Book book = section.books.get(i);

            LinearLayout cell = new LinearLayout(this);

            cell.setOrientation(LinearLayout.VERTICAL);

            cell.setPadding(dp(4), 0, dp(4), 0);

            cell.addView(new RemoteCoverView(this, book.cover), new LinearLayout.LayoutParams(MATCH_PARENT, dp(132)));

            TextView title = text(book.title, 14);

            title.setSingleLine();

            cell.addView(title, margin(0, 6, 0, 0));

            // Each cell captures its own book, so a tap opens the details of the book that cell
            // shows.
            cell.setOnClickListener(v -> showDetails(book));

            row.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        }

    }

    private void showDetails(Book book) {

        String message = "作者：" + book.author + "\n状态：" + book.status + "\n评分：" + book.score +
                "\n共" + book.chapterNum + "章\n\n" + book.description;

        // The dialog's one button opens the reader with the book's fields; dismissing the dialog
        // does nothing else.
        new AlertDialog.Builder(this).setTitle(book.title).setMessage(message).setPositiveButton("开始阅读", (dialog, which) ->

                openReader(book.id, book.title, book.author, book.status, book.description, book.cover)

        ).show();

    }

    private void showShelf() {

        SharedPreferences prefs = prefs();

        Set<String> shelf = prefs.getStringSet("shelf", new LinkedHashSet<>());

        if (shelf.isEmpty()) content.addView(text("书架还是空的，去书城挑几本书吧", 15));

        for (String id : shelf) {

            // Each stored id has its book saved as JSON under "shelf_book_" plus the id; a missing
            // or unreadable entry reads as {}, so its row shows empty text and a bare " · " line.
            JSONObject book = json(prefs.getString("shelf_book_" + id, "{}"));

            addBookRow(id, book, book.optString("author") + " · " + book.optString("status"));

        }

    }

    private void showMine() {

        LinearLayout account = new LinearLayout(this);

        account.setOrientation(LinearLayout.VERTICAL);

        content.addView(account);

        account.addView(text("正在加载账号…", 14));

        // The request runs in the background while the links and history below are drawn at once,
        // so only the account area waits for the reply.
        api.getUserInfo(new OriginalNovelApi.UserCallback() {

            @Override
            public void success(JSONObject user) {

                account.removeAllViews();

                // An account without a mobile is the anonymous one, which may sign in.
                if (user.optString("mobile").isEmpty()) addSignIn(account);

                else addAccount(account, user);

            }

            @Override
            public void failure(String message) {

                account.removeAllViews();

                account.addView(text("账号信息加载失败：" + message, 14));

            }

        });

        LinearLayout pages = new LinearLayout(this);

        String[][] links = {{"用户协议", "/page/agreement"}, {"隐私政策", "/page/privacy"}};

        for (String[] link : links) {

            Button button = button(link[0]);

            // Each link button captures its own pair and opens WebPageActivity at BASE plus that
            // pair's path.
            button.setOnClickListener(v -> startActivity(new Intent(this, WebPageActivity.class).putExtra("url", OriginalNovelApi.BASE + link[1])));

            pages.addView(button, new LinearLayout.LayoutParams(0, dp(44), 1));

        }

        content.addView(pages, margin(0, 16, 0, 0));

        content.addView(text("最近阅读", 19), margin(0, 18, 0, 8));

        // "history_books" maps each book id to its latest entry; the newest "time" comes first.
        JSONObject history = json(prefs().getString("history_books", "{}"));

        List<JSONObject> entries = new ArrayList<>();

        // Collects one entry per book id from the stored history object.
        for (Iterator<String> ids = history.keys(); ids.hasNext(); ) entries.add(history.optJSONObject(ids.next()));

        // Comparing b before a sorts newest first: times 5 and 9 come out as 9, then 5. An entry
        // without a time reads as 0 and ends up last.
        entries.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));

        if (entries.isEmpty()) content.addView(text("还没有阅读记录", 14));

        // Here the second line of each row is the chapter name rather than author and status as on
        // the shelf.
        for (JSONObject entry : entries) addBookRow(entry.optString("id"), entry, entry.optString("chapter_name"));

    }

    private void addAccount(LinearLayout account, JSONObject user) {

        account.addView(text(user.optString("nickname"), 19));

        TextView mobile = text(user.optString("mobile"), 14);

        mobile.setTextColor(MUTED);

        account.addView(mobile, margin(0, 4, 0, 12));

        Button logout = button("退出登录");

        // Once logout succeeds, the account tab is redrawn, and the next getUserInfo reply decides
        // which view it shows.
        logout.setOnClickListener(v -> api.logout(action(() -> showTab(2))));

        account.addView(logout, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));

    }

    private void addSignIn(LinearLayout account) {

        EditText phone = new EditText(this);

        phone.setHint("手机号");

        phone.setInputType(InputType.TYPE_CLASS_PHONE);

        account.addView(phone);

        EditText code = new EditText(this);

        code.setHint("验证码");

        code.setInputType(InputType.TYPE_CLASS_NUMBER);

        account.addView(code);

        LinearLayout buttons = new LinearLayout(this);

        Button send = button("获取验证码");

        send.setOnClickListener(v -> {

            String number = phone.getText().toString().trim();

            // Only an empty field is rejected here; the number is passed to sendSms as typed,
            // apart from trimming.
            if (number.isEmpty()) toast("请输入手机号");

            else api.sendSms(number, action(() -> toast("验证码已发送")));

        });

        buttons.addView(send, new LinearLayout.LayoutParams(0, dp(44), 1));

        Button login = button("登录");

        login.setOnClickListener(v -> {

            String number = phone.getText().toString().trim();

            String sms = code.getText().toString().trim();

            if (number.isEmpty()) toast("请输入手机号");

            else if (sms.isEmpty()) toast("请输入验证码");

            // A good code stores the signed-in token; redrawing the tab then shows the account.
            else api.verifySms(number, sms, action(() -> showTab(2)));

        });

        buttons.addView(login, new LinearLayout.LayoutParams(0, dp(44), 1));

        account.addView(buttons, margin(0, 8, 0, 0));

    }

    /**
     * Runs the given step on success; a failure shows its message.
     */
    private OriginalNovelApi.ActionCallback action(Runnable done) {

        // sendSms, verifySms and logout all report through this, so every such failure surfaces as
        // a short toast.
        return new OriginalNovelApi.ActionCallback() {

            @Override
            public void success() {

                done.run();

            }

            @Override
            public void failure(String message) {

                toast(message);

            }

        };

    }

    private void toast(String message) {

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

    }

    /**
     * A cover, the title and one more line; a tap reopens the reader, which resumes at the saved
     * chapter.
     */
    private void addBookRow(String id, JSONObject book, String detail) {

        LinearLayout row = new LinearLayout(this);

        row.setGravity(Gravity.CENTER_VERTICAL);

        // The cover is fixed at 60 by 80 dp, whatever the size of the source image.
        row.addView(new RemoteCoverView(this, book.optString("cover")), new LinearLayout.LayoutParams(dp(60), dp(80)));

        LinearLayout lines = new LinearLayout(this);

        lines.setOrientation(LinearLayout.VERTICAL);

        lines.setPadding(dp(12), 0, 0, 0);

        lines.addView(text(book.optString("title"), 16));

        TextView second = text(detail, 13);

        second.setTextColor(MUTED);

        lines.addView(second, margin(0, 6, 0, 0));

        row.addView(lines, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // The reader reopens from the stored fields; any field missing from the JSON is passed as
        // an empty string.
        row.setOnClickListener(v -> openReader(id, book.optString("title"), book.optString("author"),

                book.optString("status"), book.optString("description"), book.optString("cover")));

        content.addView(row, margin(0, 0, 0, 12));

    }

    /**
     * The store dialog and saved rows both reach ReaderActivity through here, so it receives the
     * same six extras under the same keys from either path.
     */
    private void openReader(String id, String title, String author, String status, String description, String cover) {

        Intent intent = new Intent(this, ReaderActivity.class);

        intent.putExtra("book_id", id);

        intent.putExtra("title", title);

        intent.putExtra("author", author);

        intent.putExtra("status", status);

        intent.putExtra("description", description);

        intent.putExtra("cover", cover);

        startActivity(intent);

    }

    /**
     * Unreadable JSON reads as an empty object.
     */
    private JSONObject json(String value) {

        try {

            return new JSONObject(value);

        } catch (Exception ignored) {

            return new JSONObject();

        }

    }

    private SharedPreferences prefs() {

        // The shelf, the shelf books and the reading history are all read from this one file.
        return getSharedPreferences("novel_user", MODE_PRIVATE);

    }

    private Button button(String label) {

        Button button = new Button(this);

        button.setText(label);

        button.setTextSize(14);

        button.setAllCaps(false);

        // Zero padding leaves the label room in the 44 and 48 dp high buttons.
        button.setPadding(0, 0, 0, 0);

        // Every button starts in the unselected style; showTab and showStore then mark the chosen
        // one.
        select(button, false);

        return button;

    }

    /**
     * The open tab and channel read white on the brand colour, the others brand on pale violet.
     */
    private void select(Button button, boolean selected) {

        button.setTextColor(selected ? Color.WHITE : BRAND);

        // Both states share the 14 dp corner radius and differ only in fill and text colour.
        button.setBackground(round(selected ? BRAND : Color.rgb(239, 236, 252), 14));

    }

    private TextView text(String value, float sp) {

        TextView view = new TextView(this);

        view.setText(value);

        view.setTextSize(sp);

        view.setTextColor(INK);

        return view;

    }

    private LinearLayout.LayoutParams margin(int left, int top, int right, int bottom) {

        // Full width, with the margins given in dp and converted here.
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

    private int dp(int value) {

        // Adding 0.5 rounds to the nearest pixel: at density 2.75, 62 dp is 170.5 and becomes 171,
        // while 16 dp is 44.0 and becomes 44.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);

    }

    /**
     * The brand colour fills selected buttons and colours the text of unselected ones.
     */
    private static final int BRAND = Color.rgb(93, 79, 186);

    private static final int INK = Color.rgb(39, 35, 67);

    /**
     * Used for the secondary lines: subheads, the mobile number and book details.
     */
    private static final int MUTED = Color.rgb(137, 130, 162);

    private static final int PAGE = Color.rgb(250, 249, 255);

}
