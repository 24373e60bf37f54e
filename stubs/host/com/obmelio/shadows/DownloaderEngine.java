package com.obmelio.shadows;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obmelio.jp.library.onkdownloader.DownloadManager;
import com.obmelio.jp.library.onkdownloader.DownloadTask;
import com.obmelio.jp.library.onkdownloader.NativeURLConnection;
import com.obmelio.jp.library.onkdownloader.TrackData;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the store downloader's native engine behind DownloaderServiceV3 and its download
 * manager: web-service calls, the records they answer (auth, order list, order info, goods,
 * tracks; keys as in DownloaderConstants) and a download queue that saves files under
 * &lt;root&gt;/Purchased/&lt;save folder 1&gt;/&lt;save folder 2&gt;/&lt;file name&gt; (".download" while partial).
 * The real service's address, user agent and authentication are hidden in the native library and
 * stay so: this engine calls the plain service http://download-store.example/ws/v3/ (POST auth,
 * orders, order, dlinfo with form fields; JSON answers) that com.obmelio.host.DownloadStoreService
 * stands in for. Its HTTP goes through NativeURLConnection, as the native side's does, and so
 * through the JVM's proxy settings. enqueue's flag true resumes a partial file, false starts over.
 */
public final class DownloaderEngine {
    static final String SERVICE = "http://download-store.example/ws/v3/";
    /** The folder below the chosen root that downloads are saved in. */
    static final String DESTINATION = "Purchased";

    static final String[] RESPONSE_KEYS = {"result", "message"};
    static final String[] ORDER_KEYS = {"orderId", "purchaseDate", "canDownloadContentNum"};
    static final String[] GOODS_KEYS = {"goodsNo", "goodsId", "goodsExt", "goodsType", "albumId", "trackNo",
            "filetypeCd", "filetypeName", "albumTitle", "trackTitle", "albumArtist", "labelName", "releaseDate",
            "pLine", "cLine", "trackLength", "filesize", "coverArtUrl", "remainingFileSize"};
    static final String[] TRACK_KEYS = {"orderId", "itemNo", "itemId", "itemExt", "itemType", "albumId", "trackNo",
            "filetypeCd", "filetypeName", "albumArtist", "albumTitle", "trackTitle", "description", "trackLength",
            "fileSize", "coverArtUrl", "saveFolder1", "saveFolder2", "saveFileName", "dlCount", "dlLimit",
            "downloadable", "remainingDlCount"};
    static final int DL_COUNT = 19;
    static final int DL_LIMIT = 20;
    static final int DOWNLOADABLE = 21;
    static final int REMAINING = 22;

    private static final ObjectMapper JSON = new ObjectMapper();
    /** Task ids by order and item, so a track keeps its id across answers. */
    private static final Map<String, Integer> sTaskIds = new ConcurrentHashMap<>();
    private static final AtomicInteger sNextTaskId = new AtomicInteger(1);

    private DownloaderEngine() {
    }

    /** Values by key, and the records below (orders, goods or tracks). */
    static final class Record {
        final Map<Integer, Object> mValues = new ConcurrentHashMap<>();
        final List<Record> mChildren = new ArrayList<>();
        final long mHandle = Handles.put(this);
        int mTaskId;

        Record(JsonNode node, String[] keys) {
            for (int key = 0; key < keys.length; key++) {
                JsonNode v = node == null ? null : node.get(keys[key]);
                if (v == null || v.isNull()) continue;
                mValues.put(key, v.isNumber() ? (Object) v.asLong() : v.isBoolean() ? (Object) v.asBoolean() : v.asText());
            }
        }

        int getInt(int key) {
            Object v = mValues.get(key);
            if (v instanceof Number) return ((Number) v).intValue();
            if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
            try {
                return v == null ? 0 : Integer.parseInt(v.toString());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        String getString(int key) {
            Object v = mValues.get(key);
            return v == null ? null : String.valueOf(v);
        }

        boolean getBool(int key) {
            Object v = mValues.get(key);
            return v instanceof Boolean ? (Boolean) v : getInt(key) != 0;
        }

        Record child(int index) {
            return index >= 0 && index < mChildren.size() ? mChildren.get(index) : null;
        }
    }

    /** A track record: its task id, and what is left of its downloads. */
    static Record track(JsonNode node) {
        Record track = new Record(node, TRACK_KEYS);
        track.mTaskId = sTaskIds.computeIfAbsent(track.getString(0) + "/" + track.getString(1),
                k -> sNextTaskId.getAndIncrement());
        countDownloads(track, track.getInt(DL_COUNT));
        return track;
    }

    static void countDownloads(Record track, int count) {
        int remaining = Math.max(0, track.getInt(DL_LIMIT) - count);
        track.mValues.put(DL_COUNT, (long) count);
        track.mValues.put(REMAINING, (long) remaining);
        track.mValues.put(DOWNLOADABLE, remaining > 0);
    }

    /** A Java wrapper of a record, built as the native side builds it (handle constructor). */
    static <T> T wrap(Class<T> type, long handle) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, handle));
    }

    //---------------------------------------------------------------------------------------------
    // Web service

    /** An answer of the web service, or why there is none (code, reason). */
    static final class Answer {
        JsonNode mJson;
        int mCode;
        String mReason;
    }

    /** Posts the form to the operation through NativeURLConnection. */
    static Answer post(String userAgent, String operation, String... form) {
        Answer answer = new Answer();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < form.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(form[i]).append('=').append(URLEncoder.encode(form[i + 1] == null ? "" : form[i + 1], StandardCharsets.UTF_8));
        }
        byte[] entity = body.toString().getBytes(StandardCharsets.UTF_8);
        NativeURLConnection connection = new NativeURLConnection();
        try {
            connection.setURI(SERVICE + operation);
            connection.addRequestHeader("User-Agent", userAgent);
            connection.addRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setEntity(entity, entity.length);
            connection.connect();
            answer.mCode = connection.getResponseCode();
            answer.mReason = connection.getResponseReason();
            if (answer.mCode != 200) return answer;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = connection.getEntity(buffer, 0, buffer.length)) != -1; ) {
                out.write(buffer, 0, n);
            }
            answer.mJson = JSON.readTree(out.toByteArray());
        } catch (IOException | RuntimeException e) {
            answer.mCode = -1;
            answer.mReason = String.valueOf(e.getMessage());
            answer.mJson = null;
        } finally {
            connection.close();
        }
        return answer;
    }

    /** The answer of an operation as the records the Java side reads. */
    static Record records(String operation, JsonNode json) {
        String[] keys = operation.equals("auth") ? new String[]{"result", "message", "userName"}
                : operation.equals("order") ? new String[]{"result", "message", "orderId"} : RESPONSE_KEYS;
        Record response = new Record(json, keys);
        if (operation.equals("orders") && json.has("orders")) {
            for (JsonNode order : json.get("orders")) response.mChildren.add(new Record(order, ORDER_KEYS));
        } else if (operation.equals("order") && json.has("goods")) {
            for (JsonNode goodsNode : json.get("goods")) {
                Record goods = new Record(goodsNode, GOODS_KEYS);
                for (JsonNode item : goodsNode.get("items")) goods.mChildren.add(track(item));
                response.mChildren.add(goods);
            }
        }
        return response;
    }

    //---------------------------------------------------------------------------------------------
    // Files

    /** The folder a root names: a path, a file URI or an external-storage tree URI. */
    static File rootDirectory(String root) {
        if (root == null || root.isEmpty()) return null;
        if (root.startsWith("content:")) {
            Uri uri = Uri.parse(root);
            if (!DocumentsContract.isTreeUri(uri)) return null;
            String[] docId = DocumentsContract.getTreeDocumentId(uri).split(":", 2);
            if (!"primary".equalsIgnoreCase(docId[0])) return null;
            File base = Environment.getExternalStorageDirectory();
            return docId.length < 2 || docId[1].isEmpty() ? base : new File(base, docId[1]);
        }
        return root.startsWith("file:") ? new File(Uri.parse(root).getPath()) : new File(root);
    }

    /** The URI of a file below the root, in the root's own form (document or file URI). */
    static String uri(String root, File file) {
        File base = rootDirectory(root);
        if (root.startsWith("content:") && base != null) {
            Uri tree = Uri.parse(root);
            String docId = DocumentsContract.getTreeDocumentId(tree);
            String relative = file.getPath().substring(base.getPath().length());
            if (!docId.endsWith(":") && relative.startsWith("/")) {
                docId = docId + relative;
            } else {
                docId = docId + relative.replaceFirst("^/", "");
            }
            return DocumentsContract.buildDocumentUriUsingTree(tree, docId).toString();
        }
        return Uri.fromFile(file).toString();
    }

    static File saveDirectory(String root) {
        File base = rootDirectory(root);
        return base == null ? null : new File(base, DESTINATION);
    }

    /** Where the track's file goes below the root. */
    static File target(Record track, String root) {
        File dir = saveDirectory(root);
        if (dir == null) return null;
        return new File(new File(new File(dir, safe(track.getString(16))), safe(track.getString(17))),
                safe(track.getString(18)));
    }

    static File partial(File target) {
        return new File(target.getPath() + ".download");
    }

    private static String safe(String name) {
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    //---------------------------------------------------------------------------------------------
    // Download queue

    /** The service context of DownloaderServiceV3. */
    static final class Service {
        volatile String mUserAgent = "";
        DownloadManager mDownloadManager;
    }

    /** One download. */
    static final class Task {
        final int mId;
        final Record mTrack;
        final long mHandle = Handles.put(this);
        Manager mManager;
        String mUserId;
        String mPassword;
        volatile int mState = DownloadTask.DOWNLOAD_TASK_STATE_CREATED;
        volatile boolean mResume;
        String mUrl;
        File mTarget;
        volatile long mTotal = -1;
        volatile long mDone;

        Task(int id, Record track) {
            mId = id;
            mTrack = track;
        }

        int progress() {
            return mTotal > 0 ? (int) (mDone * 100 / mTotal) : 0;
        }

        long size() {
            return mTotal >= 0 ? mTotal : mTrack.getInt(14) * 1024L * 1024L;
        }
    }

    /** The download manager: tasks by id, run one at a time. */
    static final class Manager {
        final DownloadManager mJava;
        final Map<Integer, Task> mTasks = new LinkedHashMap<>();
        final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "store-downloader");
            t.setDaemon(true);
            return t;
        });
        volatile String mRoot = "";
        volatile String mUserAgent = "";

        Manager(DownloadManager java) {
            mJava = java;
        }

        synchronized List<Task> tasks(int id) {
            List<Task> list = new ArrayList<>();
            for (Task t : mTasks.values()) {
                if (id == DownloadManager.DOWNLOAD_MANAGER_TASK_ALL || t.mId == id) list.add(t);
            }
            return list;
        }

        synchronized Task task(int id) {
            return mTasks.get(id);
        }

        int enqueue(String userId, String password, Record track, boolean resume) {
            Task task;
            synchronized (this) {
                task = mTasks.get(track.mTaskId);
                if (task == null) {
                    task = new Task(track.mTaskId, track);
                    task.mManager = this;
                    task.mUserId = userId;
                    task.mPassword = password;
                    task.mResume = resume;
                    mTasks.put(task.mId, task);
                } else if (task.mState != DownloadTask.DOWNLOAD_TASK_STATE_PAUSE
                        && task.mState != DownloadTask.DOWNLOAD_TASK_STATE_FAILED) {
                    return task.mId;
                }
            }
            schedule(task);
            return task.mId;
        }

        void schedule(final Task task) {
            task.mState = DownloadTask.DOWNLOAD_TASK_STATE_CREATED;
            stateChanged(task);
            mWorker.execute(() -> run(task));
        }

        void start(int id) {
            for (Task task : tasks(id)) {
                if (task.mState == DownloadTask.DOWNLOAD_TASK_STATE_PAUSE || task.mState == DownloadTask.DOWNLOAD_TASK_STATE_FAILED) {
                    task.mResume = true;
                    schedule(task);
                }
            }
        }

        void pause(int id) {
            for (Task task : tasks(id)) {
                if (task.mState == DownloadTask.DOWNLOAD_TASK_STATE_CREATED || task.mState == DownloadTask.DOWNLOAD_TASK_STATE_DOING) {
                    task.mState = DownloadTask.DOWNLOAD_TASK_STATE_PAUSE;
                    stateChanged(task);
                }
            }
        }

        void cancel(int id) {
            for (Task task : tasks(id)) {
                task.mState = DownloadTask.DOWNLOAD_TASK_STATE_CANCELED;
                synchronized (this) {
                    mTasks.remove(task.mId);
                }
                File target = target(task.mTrack, mRoot);
                if (target != null) partial(target).delete();
                stateChanged(task);
            }
        }

        int count(int state) {
            int n = 0;
            for (Task t : tasks(0)) {
                boolean doing = t.mState == DownloadTask.DOWNLOAD_TASK_STATE_DOING || t.mState == DownloadTask.DOWNLOAD_TASK_STATE_CREATED;
                boolean paused = t.mState == DownloadTask.DOWNLOAD_TASK_STATE_PAUSE || t.mState == DownloadTask.DOWNLOAD_TASK_STATE_FAILED;
                if (state == DownloadManager.DOWNLOAD_MANAGER_STATE_ALL || (state == DownloadManager.DOWNLOAD_MANAGER_STATE_DOING && doing)
                        || (state == DownloadManager.DOWNLOAD_MANAGER_STATE_PAUSE && paused)) {
                    n++;
                }
            }
            return n;
        }

        long totalSize() {
            long size = 0;
            for (Task t : tasks(0)) size += t.size();
            return size;
        }

        long remainSize() {
            long size = 0;
            for (Task t : tasks(0)) size += Math.max(0, t.size() - t.mDone);
            return size;
        }

        /** Downloads the task, unless it was paused or cancelled while it waited. */
        private void run(Task task) {
            if (task.mState != DownloadTask.DOWNLOAD_TASK_STATE_CREATED) return;
            task.mState = DownloadTask.DOWNLOAD_TASK_STATE_DOING;
            stateChanged(task);
            String root = mRoot;
            if (task.mUrl == null) {
                Answer answer = post(mUserAgent, "dlinfo", "user_id", task.mUserId, "password", task.mPassword,
                        "order_id", task.mTrack.getString(0), "item_no", task.mTrack.getString(1));
                if (answer.mJson == null) {
                    fail(task, DownloadTask.ERROR_CONNECTION, answer.mReason);
                    return;
                }
                int result = answer.mJson.path("result").asInt(DownloadTask.ERROR_DATA_ERROR);
                if (result != 0) {
                    fail(task, result, answer.mJson.path("message").asText());
                    return;
                }
                task.mUrl = answer.mJson.path("downloadUrl").asText();
            }
            task.mTarget = target(task.mTrack, root);
            if (task.mTarget == null) {
                fail(task, DownloadTask.ERROR_PARAMETER_ERROR, "no save folder");
                return;
            }
            File partial = partial(task.mTarget);
            partial.getParentFile().mkdirs();
            long have = task.mResume && partial.isFile() ? partial.length() : 0;
            NativeURLConnection connection = new NativeURLConnection();
            try {
                connection.setURI(task.mUrl);
                connection.addRequestHeader("User-Agent", mUserAgent);
                if (have > 0) connection.addRequestHeader("Range", "bytes=" + have + "-");
                connection.connect();
                int code = connection.getResponseCode();
                if (code != 200 && code != 206) {
                    fail(task, code < 0 ? DownloadTask.ERROR_CONNECTION : DownloadTask.ERROR_CANNOT_DOWNLOAD,
                            connection.getResponseReason());
                    return;
                }
                if (code == 200) have = 0;
                task.mDone = have;
                task.mTotal = have + connection.getEntityLength();
                byte[] buffer = new byte[4096];
                try (OutputStream out = new FileOutputStream(partial, have > 0)) {
                    for (int n; (n = connection.getEntity(buffer, 0, buffer.length)) != -1; ) {
                        out.write(buffer, 0, n);
                        task.mDone += n;
                        progress(task);
                        if (task.mState != DownloadTask.DOWNLOAD_TASK_STATE_DOING) break;
                    }
                }
                if (connection.getResponseCode() < 0) throw new IOException(connection.getResponseReason());
            } catch (IOException e) {
                fail(task, DownloadTask.ERROR_CONNECTION, e.getMessage());
                return;
            } finally {
                connection.close();
            }
            if (task.mState == DownloadTask.DOWNLOAD_TASK_STATE_CANCELED) {
                partial.delete();
            } else if (task.mState == DownloadTask.DOWNLOAD_TASK_STATE_DOING) {
                if (task.mDone < task.mTotal || !partial.renameTo(task.mTarget)) {
                    fail(task, DownloadTask.ERROR_CONNECTION, "incomplete");
                    return;
                }
                task.mState = DownloadTask.DOWNLOAD_TASK_STATE_DONE;
                synchronized (this) {
                    mTasks.remove(task.mId);
                }
                stateChanged(task);
            }
        }

        private void fail(Task task, int error, String message) {
            if (task.mState != DownloadTask.DOWNLOAD_TASK_STATE_DOING) return;
            task.mState = DownloadTask.DOWNLOAD_TASK_STATE_FAILED;
            ReflectionHelpers.callInstanceMethod(mJava, "onReciveErrorEvent",
                    ClassParameter.from(DownloadTask.class, wrap(DownloadTask.class, task.mHandle)),
                    ClassParameter.from(int.class, error), ClassParameter.from(String.class, message));
            stateChanged(task);
        }

        private void progress(Task task) {
            ReflectionHelpers.callInstanceMethod(mJava, "onReciveProgressEvent",
                    ClassParameter.from(DownloadTask.class, wrap(DownloadTask.class, task.mHandle)),
                    ClassParameter.from(int.class, task.progress()));
        }

        void stateChanged(Task task) {
            ReflectionHelpers.callInstanceMethod(mJava, "onReciveStateChangeEvent",
                    ClassParameter.from(DownloadTask.class, wrap(DownloadTask.class, task.mHandle)));
        }
    }

    /** The track record of a task, as a new Java wrapper. */
    static TrackData trackData(Record track) {
        return wrap(TrackData.class, track.mHandle);
    }
}
