/*
 * Talks to a JSON-over-HTTP novel service on one background thread and posts every result back to
 * the main thread through per-operation callbacks. Each operation gets a token from login(), which
 * reuses the token saved in the "novel_user" preferences or fetches an anonymous one. It then
 * calls request(), which adds timestamp, hash and device headers and parses the reply. A reply
 * whose code is not 200 becomes a failure carrying the server message or a fixed fallback. The SMS
 * actions go through action(), which retries once with a fresh token when the login has expired.
 * Since all network work shares one executor, requests run in submission order and token and
 * device-id writes from this instance never overlap.
 */
package com.yw.yewu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class OriginalNovelApi {
    /**
     * An empty build-config value falls back to the placeholder URL. BASE also goes into the "ak"
     * hash in request(), so changing it changes every signature.
     */
    static final String BASE = BuildConfig.NOVEL_API_BASE_URL.isEmpty() ?
        "https://novel-service.example/qk" : BuildConfig.NOVEL_API_BASE_URL;
    /**
     * Sent as the packageName header on every request.
     */
    private static final String PROTOCOL_PACKAGE = "com.wenyunfang.wyf";

    /**
     * Used by loadHome. Each call posts exactly one of the two methods to the main thread.
     */
    interface Callback {
        void success(List<Section> sections);

        void failure(String message);
    }

    /**
     * Table-of-contents entry built by loadChapters. sort comes from sort_id, or else from the
     * 1-based position in the list.
     */
    static final class ChapterItem {
        final String id;
        final String title;
        final int sort;

        ChapterItem(String id, String title, int sort) {
            this.id = id;
            this.title = title;
            this.sort = sort;
        }
    }

    /**
     * previousId and nextId are "" when the reply lacks them, because optString is used.
     * paragraphs holds only the items whose type is "text".
     */
    static final class Chapter {
        final String id;
        final String title;
        final String previousId;
        final String nextId;
        final int sort;
        final List<String> paragraphs;

        Chapter(String id, String title, String previousId, String nextId, int sort, List<String> paragraphs) {
            this.id = id;
            this.title = title;
            this.previousId = previousId;
            this.nextId = nextId;
            this.sort = sort;
            this.paragraphs = paragraphs;
        }
    }

    /**
     * One home-page card. columns defaults to 3, and books is never empty because loadHome drops
     * cards with no usable books.
     */
    static final class Section {
        final String title;
        final String subhead;
        final int columns;
        final List<MainActivity.Book> books;

        Section(String title, String subhead, int columns, List<MainActivity.Book> books) {
            this.title = title;
            this.subhead = subhead;
            this.columns = columns;
            this.books = books;
        }
    }

    private final Context context;
    /**
     * A single thread serialises all requests, so a login started by one call has saved its token
     * before the next queued call reads it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    OriginalNovelApi(Context context) {
        // The application context is kept so this object does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    interface ActionCallback {
        void success();

        void failure(String message);
    }

    interface UserCallback {
        void success(JSONObject user);

        void failure(String message);
    }

    interface ChaptersCallback {
        void success(List<ChapterItem> chapters);

        void failure(String message);
    }

    interface ChapterCallback {
        void success(Chapter chapter);

        void failure(String message);
    }

    void loadHome(int channelId, Callback callback) {
        executor.execute(() -> {
            try {
                JSONObject response = request(
                    "GET",
                    "/book/getCardList?channel_id=" + channelId,
                    null,
                    login()
                );
                if (response.optInt("code") != 200) {
                    throw new IllegalStateException(response.optString("msg", "书城加载失败"));
                }
                JSONArray cards = response.optJSONArray("data");
                List<Section> sections = new ArrayList<>();
                if (cards != null) {
                    for (int i = 0; i < cards.length(); i++) {
                        JSONObject card = cards.optJSONObject(i);
                        // Keeps only cards whose resource_type is 1. A card with no resource_type
                        // counts as 1.
                        if (card == null || card.optInt("resource_type", 1) != 1) continue;
                        JSONArray resources = card.optJSONArray("resource_list");
                        List<MainActivity.Book> books = new ArrayList<>();
                        if (resources != null) {
                            for (int j = 0; j < resources.length(); j++) {
                                JSONObject resource = resources.optJSONObject(j);
                                // Skips resources whose app_status is present and not 1.
                                if (resource == null || resource.optInt("app_status", 1) != 1) continue;
                                // optLong turns a missing id into "0". is_end == 1 maps to the
                                // finished label and any other value to the ongoing label.
                                books.add(new MainActivity.Book(
                                    String.valueOf(resource.optLong("id")),
                                    resource.optString("name"),
                                    resource.optString("author"),
                                    resource.optInt("is_end") == 1 ? "已完结" : "连载中",
                                    resource.optString("intro"),
                                    resource.optString("cover_url"),
                                    resource.optString("score", ""),
                                    resource.optInt("chapter_num")
                                ));
                            }
                        }
                        // Cards whose resources were all filtered out produce no section.
                        if (!books.isEmpty()) {
                            sections.add(new Section(
                                card.optString("title", "推荐小说"),
                                card.optString("subhead"),
                                card.optInt("column_num", 3),
                                books
                            ));
                        }
                    }
                }
                mainHandler.post(() -> callback.success(sections));
            } catch (Exception error) {
                // Every failure from this method, including HTTP and JSON errors, carries this
                // prefix before the exception message.
                mainHandler.post(() -> callback.failure("无法加载原书城数据：" + error.getMessage()));
            }
        });
    }

    /**
     * The JSON is built on the caller's thread, so a failure there reaches the callback
     * synchronously on that thread. The network call itself goes through action() on the executor.
     */
    void sendSms(String phone, ActionCallback callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("PhoneNumber", phone);
            action("/user/smsCode", body.toString(), callback);
        } catch (Exception error) {
            callback.failure(error.getMessage());
        }
    }

    void verifySms(String phone, String code, ActionCallback callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("mobile", phone);
            // The code is sent under both the camelCase and the snake_case field name.
            body.put("smsCode", code);
            body.put("sms_code", code);
            action("/user/verifySmsCode", body.toString(), callback);
        } catch (Exception error) {
            callback.failure(error.getMessage());
        }
    }

    /**
     * Unlike action(), this does not retry on an expired login. A reply without a data object
     * yields an empty JSONObject rather than null.
     */
    void getUserInfo(UserCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject response = request("POST", "/user/info", "{}", login());
                if (response.optInt("code") != 200) {
                    throw new IllegalStateException(response.optString("msg", "获取账号信息失败"));
                }
                JSONObject data = response.optJSONObject("data");
                mainHandler.post(() -> callback.success(data == null ? new JSONObject() : data));
            } catch (Exception error) {
                mainHandler.post(() -> callback.failure(error.getMessage()));
            }
        });
    }

    void loadChapters(String bookId, ChaptersCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // A non-numeric bookId throws NumberFormatException, which reaches the callback as
                // a failure.
                body.put("book_id", Long.parseLong(bookId));
                body.put("slice_from", 0);
                // slice_from 0 to slice_to 9999 asks for the whole range in one call. The
                // remaining fields are sent as fixed values.
                body.put("slice_to", 9999);
                body.put("line_font_num", 20);
                body.put("line_num", 20);
                body.put("next_page_start_num", 0);
                JSONObject response = request("POST", "/book/fullChapter", body.toString(), login());
                if (response.optInt("code") != 200) {
                    throw new IllegalStateException(response.optString("msg", "获取目录失败"));
                }
                JSONArray chapters = response.optJSONObject("data") == null ? null :
                    response.optJSONObject("data").optJSONArray("chapters");
                List<ChapterItem> result = new ArrayList<>();
                if (chapters != null) {
                    for (int i = 0; i < chapters.length(); i++) {
                        JSONObject chapter = chapters.optJSONObject(i);
                        if (chapter == null) continue;
                        // Each field falls back to an alternate key. For example, the third entry
                        // with no sort_id gets sort 3.
                        result.add(new ChapterItem(
                            chapter.optString("chapter_id", chapter.optString("id")),
                            chapter.optString("chapter_name", chapter.optString("name")),
                            chapter.optInt("sort_id", i + 1)
                        ));
                    }
                }
                mainHandler.post(() -> callback.success(result));
            } catch (Exception error) {
                mainHandler.post(() -> callback.failure(error.getMessage()));
            }
        });
    }

    /**
     * The stored token is removed only after the server confirms. The next login() then fetches a
     * new anonymous token.
     */
    void logout(ActionCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject response = request("POST", "/user/logout", "{}", login());
                if (response.optInt("code") != 200) {
                    throw new IllegalStateException(response.optString("msg", "退出失败"));
                }
                context.getSharedPreferences("novel_user", Context.MODE_PRIVATE)
                    .edit().remove("service_token").apply();
                mainHandler.post(callback::success);
            } catch (Exception error) {
                mainHandler.post(() -> callback.failure(error.getMessage()));
            }
        });
    }

    void loadChapter(String bookId, String chapterId, int sort, ChapterCallback callback) {
        executor.execute(() -> {
            try {
                // bookId and chapterId are inserted unencoded. A null chapterId becomes an empty
                // value, and sort is raised to at least 1, so sort 0 sends sort_id=1.
                String path = "/book/getHapContentStyleDetail?bookId=" + bookId +
                    "&chapterId=" + (chapterId == null ? "" : chapterId) +
                    "&hap_chapter_id=&sort_id=" + Math.max(1, sort) + "&group_id=";
                JSONObject response = request("GET", path, null, login());
                if (response.optInt("code") != 200) {
                    throw new IllegalStateException(response.optString("msg", "章节加载失败"));
                }
                JSONObject chapter = response.optJSONObject("data") == null ? null :
                    response.optJSONObject("data").optJSONObject("chapter");
                // A reply without a chapter object is a failure, not an empty chapter.
                if (chapter == null) throw new IllegalStateException("章节内容为空");
                JSONArray content = chapter.optJSONArray("content");
                List<String> paragraphs = new ArrayList<>();
                if (content != null) {
                    for (int i = 0; i < content.length(); i++) {
                        JSONObject item = content.optJSONObject(i);
                        // Non-text items and null entries are dropped, so paragraphs can be empty
                        // even when content is not.
                        if (item != null && "text".equals(item.optString("type"))) {
                            paragraphs.add(item.optString("content"));
                        }
                    }
                }
                // With no sort_id in the reply, the sort passed in is used unclamped. A call with
                // sort 0 therefore yields a Chapter with sort 0.
                Chapter result = new Chapter(
                    chapter.optString("chapter_id"),
                    chapter.optString("chapter_name"),
                    chapter.optString("pre_chapter_id"),
                    chapter.optString("next_chapter_id"),
                    chapter.optInt("sort_id", sort),
                    paragraphs
                );
                mainHandler.post(() -> callback.success(result));
            } catch (Exception error) {
                mainHandler.post(() -> callback.failure(error.getMessage()));
            }
        });
    }

    /**
     * Shared by sendSms and verifySms. Success requires both the top-level and the nested code to
     * pass isSuccessful.
     */
    private void action(String path, String body, ActionCallback callback) {
        executor.execute(() -> {
            try {
                String token = login();
                JSONObject response = request("POST", path, body, token);
                // The retry happens at most once and only when the failure looks like an expired
                // login. Any other failure is reported directly.
                if (!isSuccessful(response) && isLoginExpired(response)) {
                    // Drop the expired token, log in again and retry the action once.
                    clearToken();
                    token = login();
                    response = request("POST", path, body, token);
                }
                if (!isSuccessful(response)) {
                    throw new IllegalStateException(responseMessage(response, "请求失败"));
                }
                // Runs only after success, so a token in, for example, the verification reply
                // replaces the anonymous one for later calls.
                saveToken(response);
                mainHandler.post(callback::success);
            } catch (Exception error) {
                mainHandler.post(() -> callback.failure(error.getMessage()));
            }
        });
    }

    /**
     * Returns the saved token without any network call when one exists. Otherwise it performs an
     * anonymous login and persists the result.
     */
    private String login() throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("novel_user", Context.MODE_PRIVATE);
        String saved = preferences.getString("service_token", "");
        if (!saved.isEmpty()) return saved;

        // The anonymous login sends an empty Token header. request() calls deviceId(), never
        // login(), so this cannot recurse.
        JSONObject response = request("POST", "/user/login", "{}", "");
        if (response.optInt("code") != 200) {
            throw new IllegalStateException(response.optString("msg", "匿名登录失败"));
        }
        JSONObject data = response.optJSONObject("data");
        String token = data == null ? "" : data.optString("token");
        if (token.isEmpty()) throw new IllegalStateException("服务未返回登录令牌");
        // apply() writes to disk asynchronously, but the in-memory preferences are updated at
        // once, so the next login() returns this token.
        preferences.edit().putString("service_token", token).apply();
        return token;
    }

    private void saveToken(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) return;
        String token = data.optString("token");
        if (!token.isEmpty()) {
            context.getSharedPreferences("novel_user", Context.MODE_PRIVATE)
                .edit().putString("service_token", token).apply();
        }
    }

    private JSONObject request(String method, String path, String body, String token) throws Exception {
        // The query string is stripped for the hash. For example, "/book/getCardList?channel_id=1"
        // hashes as "/book/getCardList".
        String endpoint = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        long timestamp = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // ak is the lowercase MD5 hex of BASE + endpoint + "test" + timestamp. The same timestamp
        // is sent in ts.
        connection.setRequestProperty("ak", md5(BASE + endpoint + "test" + timestamp));
        connection.setRequestProperty("ts", String.valueOf(timestamp));
        // One persisted id fills both did and userId.
        connection.setRequestProperty("did", deviceId());
        connection.setRequestProperty("userId", deviceId());
        connection.setRequestProperty("Token", token);
        connection.setRequestProperty("mode", "ctr");
        connection.setRequestProperty("version", "2.2.5");
        connection.setRequestProperty("packageName", PROTOCOL_PACKAGE);
        connection.setRequestProperty("hostName", "huawei");
        connection.setRequestProperty("lid", "-1");
        connection.setRequestProperty("newer-state", "0");
        connection.setRequestProperty("brand", "huawei");

        // GET calls pass a null body, so output is enabled only when a body is given.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }

        int status = connection.getResponseCode();
        // Status 400 and above reads the error stream. Anything lower reads the normal stream.
        InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // An error response without a body has no error stream.
        if (input == null) throw new IllegalStateException("HTTP " + status);
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(input, StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
        }
        // The error body has already been read but is discarded, so the failure shows only the
        // status. For example, a 500 reply gives the message "HTTP 500".
        if (status >= 400) throw new IllegalStateException("HTTP " + status);
        // A 2xx or 3xx reply that is not JSON throws JSONException to the caller's catch block.
        return new JSONObject(text.toString());
    }

    /**
     * Creates a 32-character hex id from a random UUID with its dashes removed. It is generated
     * once per install and reused from preferences afterwards.
     */
    private String deviceId() {
        SharedPreferences preferences = context.getSharedPreferences("novel_user", Context.MODE_PRIVATE);
        String saved = preferences.getString("device_id", "");
        if (!saved.isEmpty()) return saved;
        String generated = UUID.randomUUID().toString().replace("-", "");
        preferences.edit().putString("device_id", generated).apply();
        return generated;
    }

    private void clearToken() {
        context.getSharedPreferences("novel_user", Context.MODE_PRIVATE)
            .edit().remove("service_token").apply();
    }

    /**
     * A top-level 200 is not enough: a nested data.code must also be 200 if present. For example,
     * {"code":200,"data":{"code":1004}} is not successful.
     */
    private static boolean isSuccessful(JSONObject response) {
        if (response.optInt("code") != 200) return false;
        JSONObject data = response.optJSONObject("data");
        return data == null || !data.has("code") || data.optInt("code") == 200;
    }

    /**
     * Prefers the nested code and falls back to the top-level code. The listed codes, or a message
     * containing the expired-login phrase, count as expired.
     */
    private static boolean isLoginExpired(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        int code = data == null ? response.optInt("code") : data.optInt("code", response.optInt("code"));
        String message = responseMessage(response, "");
        return code == 1004 || code == 1007 || code == 1201 || code == 1202 ||
            code == 1203 || message.contains("登录已过期");
    }

    /**
     * Priority order is data.msg, data.message, top-level msg, top-level message, then the
     * fallback when all are absent or empty.
     */
    private static String responseMessage(JSONObject response, String fallback) {
        JSONObject data = response.optJSONObject("data");
        String message = response.optString("msg", response.optString("message", ""));
        if (data != null) {
            message = data.optString("msg", data.optString("message", message));
        }
        return message.isEmpty() ? fallback : message;
    }

    /**
     * Produces 32 lowercase hex characters. %02x on a negative byte still prints two digits, for
     * example -1 gives "ff".
     */
    private static String md5(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : bytes) result.append(String.format("%02x", item));
        return result.toString();
    }
}
