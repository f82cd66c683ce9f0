// Small working replacement of the Fetch 2 download library (com.tonyodev.fetch2): the download manager.
package com.tonyodev.fetch2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs each download as an HTTP GET on a pool of worker threads (as many as the concurrent limit;
 * the rest wait QUEUED) and keeps the list of downloads in a JSON file in the app's files folder.
 * All state is guarded by this object; listeners and callbacks run on the main thread.
 */
public class Fetch {
    /**
     * This stub keeps its download list in a JSON file in the app's files folder, where the Fetch
     * library keeps its downloads in a database.
     */
    private static final String LIST_FILE = "fetch2-downloads.json";
    private static final int RANGES = 4;
    private static final long PROGRESS_NANOS = 100_000_000L;
    private static final long NETWORK_POLL_MS = 3000;

    private final FetchConfiguration config;
    private final File listFile;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor pool;
    private final Map<Integer, Download> downloads = new LinkedHashMap<>();
    private final Map<Integer, Job> jobs = new HashMap<>();
    private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();
    private boolean polling;

    private interface Event {
        void send(FetchListener listener, Download download);
    }

    private static class HttpException extends IOException {
        HttpException(int code) {
            super("HTTP " + code);
        }
    }

    private Fetch(FetchConfiguration config) {
        this.config = config;
        listFile = new File(config.context.getFilesDir(), LIST_FILE);
        pool = new ThreadPoolExecutor(config.concurrentLimit, config.concurrentLimit, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "fetch2");
                    t.setDaemon(true);
                    return t;
                });
        pool.allowCoreThreadTimeOut(true);
        synchronized (this) {
            load();
            // Downloads a former process left running go on with auto start, else wait paused.
            for (Download d : downloads.values()) {
                if (d.status == Status.QUEUED || d.status == Status.DOWNLOADING) {
                    d.status = config.autoStart ? Status.QUEUED : Status.PAUSED;
                    if (config.autoStart) start(d);
                }
            }
            save();
        }
    }

    public static Fetch getInstance(FetchConfiguration configuration) {
        return new Fetch(configuration);
    }

    /**
     * Queues the request. With DO_NOT_ENQUEUE_IF_EXISTING a file already on disk or in the list
     * refuses it through onError; otherwise a download of the same file is replaced.
     */
    public synchronized void enqueue(Request request, Func<Request> onQueued, Func<Error> onError) {
        Download old = downloads.get(request.id);
        for (Download d : downloads.values()) {
            if (old == null && d.file.equals(request.file)) old = d;
        }
        if (request.enqueueAction == EnqueueAction.DO_NOT_ENQUEUE_IF_EXISTING
                && (old != null || new File(request.file).exists())) {
            main.post(() -> onError.call(Error.REQUEST_WITH_FILE_PATH_ALREADY_EXIST));
            return;
        }
        if (old != null) drop(old.id, Status.REMOVED, FetchListener::onRemoved, false);
        Download d = new Download();
        d.id = request.id;
        d.url = request.url;
        d.file = request.file;
        d.headers.putAll(request.headers);
        d.networkType = request.networkType;
        d.created = System.currentTimeMillis();
        d.status = Status.QUEUED;
        downloads.put(d.id, d);
        save();
        main.post(() -> onQueued.call(request));
        emit(d, (l, c) -> l.onQueued(c, false));
        start(d);
    }

    /** Stops the transfer and keeps the bytes done. */
    public synchronized Fetch pause(int id) {
        Download d = downloads.get(id);
        if (d != null && (d.status == Status.QUEUED || d.status == Status.DOWNLOADING)) {
            stop(id);
            d.status = Status.PAUSED;
            d.waitingOnNetwork = false;
            save();
            emit(d, FetchListener::onPaused);
        }
        return this;
    }

    /** Goes on from the bytes done. */
    public synchronized Fetch resume(int id) {
        Download d = downloads.get(id);
        if (d != null && (d.status == Status.PAUSED || d.status == Status.ADDED)) {
            d.status = Status.QUEUED;
            save();
            emit(d, FetchListener::onResumed);
            start(d);
        }
        return this;
    }

    /** Stops the download and drops it from the list; the file stays. */
    public synchronized Fetch remove(int id) {
        drop(id, Status.REMOVED, FetchListener::onRemoved, false);
        return this;
    }

    /** Stops the download, drops it from the list and deletes its file. */
    public synchronized Fetch delete(int id) {
        drop(id, Status.DELETED, FetchListener::onDeleted, true);
        return this;
    }

    /** A failed download starts again from the beginning. */
    public synchronized Fetch retry(int id) {
        Download d = downloads.get(id);
        if (d != null && d.status == Status.FAILED) {
            d.status = Status.QUEUED;
            d.downloaded = 0;
            d.total = -1;
            d.parts = null;
            save();
            emit(d, (l, c) -> l.onQueued(c, false));
            start(d);
        }
        return this;
    }

    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }

    /** Hands a copy of the list of downloads to the callback on the main thread. */
    public synchronized Fetch getDownloads(Func<List<Download>> callback) {
        List<Download> list = new ArrayList<>();
        for (Download d : downloads.values()) list.add(d.copy());
        main.post(() -> callback.call(list));
        return this;
    }

    private void drop(int id, Status status, Event event, boolean deleteFile) {
        Download d = downloads.remove(id);
        if (d == null) return;
        stop(id);
        d.status = status;
        if (deleteFile) new File(d.file).delete();
        save();
        emit(d, event);
    }

    private void emit(Download d, Event event) {
        Download copy = d.copy();
        main.post(() -> {
            for (FetchListener l : listeners) event.send(l, copy);
        });
    }

    private void start(Download d) {
        Job job = new Job(d);
        Job old = jobs.put(d.id, job);
        if (old != null) old.stopped = true;
        pool.execute(job);
    }

    private void stop(int id) {
        Job job = jobs.remove(id);
        if (job != null) job.stopped = true;
    }

    private boolean networkAllowed(Download d) {
        if (config.networkType != NetworkType.WIFI_ONLY && d.networkType != NetworkType.WIFI_ONLY) return true;
        ConnectivityManager cm = (ConnectivityManager) config.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Starts again the downloads that wait QUEUED without a worker: those held for Wi-Fi. */
    private synchronized void startWaiting() {
        for (Download d : downloads.values()) {
            if (d.status == Status.QUEUED && !jobs.containsKey(d.id)) start(d);
        }
    }

    private synchronized void poll() {
        polling = false;
        startWaiting();
    }

    /** One run of one download; a paused, removed or restarted download marks its job stopped. */
    private final class Job implements Runnable {
        final Download d;
        volatile boolean stopped;
        /** The first failure of a parallel range, which stops the other ranges. */
        volatile IOException failure;
        long lastTime;
        long lastBytes;

        Job(Download d) {
            this.d = d;
        }

        @Override
        public void run() {
            synchronized (Fetch.this) {
                if (stopped) return;
                if (!networkAllowed(d)) {
                    jobs.remove(d.id);
                    if (!d.waitingOnNetwork) {
                        d.waitingOnNetwork = true;
                        emit(d, (l, c) -> l.onQueued(c, true));
                    }
                    if (!polling) {
                        polling = true;
                        main.postDelayed(Fetch.this::poll, NETWORK_POLL_MS);
                    }
                    return;
                }
                d.waitingOnNetwork = false;
                d.status = Status.DOWNLOADING;
                lastTime = System.nanoTime();
                lastBytes = d.downloaded;
                save();
            }
            try {
                transfer(this);
                synchronized (Fetch.this) {
                    if (stopped) return;
                    jobs.remove(d.id);
                    d.total = d.downloaded;
                    emit(d, (l, c) -> l.onProgress(c, 0, 0));
                    d.status = Status.COMPLETED;
                    save();
                    emit(d, FetchListener::onCompleted);
                }
            } catch (Exception e) {
                synchronized (Fetch.this) {
                    if (stopped) return;
                    jobs.remove(d.id);
                    Error error = errorOf(e);
                    d.status = Status.FAILED;
                    save();
                    emit(d, (l, c) -> l.onError(c, error, e));
                }
            }
            startWaiting();
        }
    }

    private static Error errorOf(Exception e) {
        if (e instanceof HttpException) return Error.HTTP_ERROR;
        String message = String.valueOf(e.getMessage());
        if (message.contains("ENOSPC") || message.contains("No space left")) return Error.NO_STORAGE_SPACE;
        return e instanceof IOException ? Error.IO_ERROR : Error.UNKNOWN;
    }

    private void transfer(Job job) throws IOException {
        Download d = job.d;
        File file = new File(d.file);
        File parent = file.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        if (d.parts == null && d.downloaded == 0 && config.parallelRanges) probe(d);
        if (d.parts != null) {
            checkSpace(parent, d.total - d.downloaded);
            parallel(job, file);
            return;
        }
        long from = Math.min(d.downloaded, file.length());
        HttpURLConnection conn = open(d, from > 0 ? "bytes=" + from + "-" : null, "GET");
        try {
            int code = conn.getResponseCode();
            if (code >= 400) throw new HttpException(code);
            // 206 goes on from the bytes done; any other answer sends the whole file again.
            if (code != 206) from = 0;
            long length = conn.getContentLengthLong();
            synchronized (this) {
                d.downloaded = from;
                d.total = length < 0 ? -1 : from + length;
                job.lastBytes = from;
            }
            if (length > 0) checkSpace(parent, length);
            try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(from);
                out.seek(from);
                copy(job, in, out, -1, length);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void checkSpace(File folder, long bytes) throws IOException {
        if (folder.getUsableSpace() < bytes) throw new IOException("No space left on device");
    }

    /** Asks with HEAD whether the server takes byte ranges; if so the file is split in ranges. */
    private void probe(Download d) {
        try {
            HttpURLConnection conn = open(d, null, "HEAD");
            try {
                long length = conn.getContentLengthLong();
                if (conn.getResponseCode() < 300 && length > 0
                        && "bytes".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges"))) {
                    synchronized (this) {
                        d.total = length;
                        d.parts = new long[RANGES];
                        for (int i = 0; i < RANGES; i++) d.parts[i] = rangeStart(length, i);
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            Log.w("Fetch", "No range probe, one stream then", e);
        }
    }

    private static long rangeStart(long total, int part) {
        return total * part / RANGES;
    }

    /** Reads every unfinished range at once, each written at its offset. */
    private void parallel(Job job, File file) throws IOException {
        if (job.d.downloaded == 0) {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(job.d.total);
            }
        }
        Thread[] threads = new Thread[RANGES];
        for (int i = 0; i < RANGES; i++) {
            int part = i;
            threads[i] = new Thread(() -> {
                try {
                    range(job, file, part);
                } catch (Exception e) {
                    if (job.failure == null) job.failure = e instanceof IOException ? (IOException) e : new IOException(e);
                }
            }, "fetch2-range");
            threads[i].start();
        }
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        if (job.failure != null) throw job.failure;
    }

    private void range(Job job, File file, int part) throws IOException {
        long from;
        long end;
        synchronized (this) {
            from = job.d.parts[part];
            end = rangeStart(job.d.total, part + 1);
        }
        if (from >= end) return;
        HttpURLConnection conn = open(job.d, "bytes=" + from + "-" + (end - 1), "GET");
        try {
            int code = conn.getResponseCode();
            if (code >= 400) throw new HttpException(code);
            if (code != 206) throw new IOException("The server did not answer the range " + part);
            try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.seek(from);
                copy(job, in, out, part, end - from);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Sends the download's headers as given, except that a range of our own (resume, parallel
     * ranges) or a HEAD replaces any Range header.
     */
    private static HttpURLConnection open(Download d, String range, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(d.url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        boolean ownRange = range != null || method.equals("HEAD");
        for (Map.Entry<String, String> h : d.headers.entrySet()) {
            if (!(ownRange && h.getKey().equalsIgnoreCase("Range"))) conn.setRequestProperty(h.getKey(), h.getValue());
        }
        if (range != null) conn.setRequestProperty("Range", range);
        return conn;
    }

    /** Copies "length" bytes (or up to the end when unknown, -1), counting them as part "part" (-1: none). */
    private void copy(Job job, InputStream in, RandomAccessFile out, int part, long length) throws IOException {
        byte[] buffer = new byte[8192];
        long left = length;
        while (length < 0 || left > 0) {
            int n = in.read(buffer, 0, length < 0 ? buffer.length : (int) Math.min(buffer.length, left));
            if (n < 0) break;
            out.write(buffer, 0, n);
            left -= n;
            advance(job, part, n);
        }
        if (length >= 0 && left > 0) throw new IOException("The transfer ended early");
    }

    /** Counts bytes written and reports progress at most every 100 ms; a stopped job ends here. */
    private synchronized void advance(Job job, int part, int n) throws IOException {
        if (job.stopped || job.failure != null) throw new InterruptedIOException("Stopped");
        Download d = job.d;
        d.downloaded += n;
        if (part >= 0) d.parts[part] += n;
        long now = System.nanoTime();
        if (now - job.lastTime >= PROGRESS_NANOS) {
            long speed = (d.downloaded - job.lastBytes) * 1_000_000_000L / (now - job.lastTime);
            long eta = d.total > 0 && speed > 0 ? (d.total - d.downloaded) * 1000 / speed : -1;
            job.lastTime = now;
            job.lastBytes = d.downloaded;
            emit(d, (l, c) -> l.onProgress(c, eta, speed));
        }
    }

    private void save() {
        try {
            JSONArray list = new JSONArray();
            for (Download d : downloads.values()) {
                JSONObject o = new JSONObject()
                        .put("id", d.id)
                        .put("url", d.url)
                        .put("file", d.file)
                        .put("headers", new JSONObject(d.headers))
                        .put("network", d.networkType.name())
                        .put("status", d.status.name())
                        .put("downloaded", d.downloaded)
                        .put("total", d.total)
                        .put("created", d.created);
                if (d.parts != null) {
                    JSONArray parts = new JSONArray();
                    for (long p : d.parts) parts.put(p);
                    o.put("parts", parts);
                }
                list.put(o);
            }
            try (Writer w = new OutputStreamWriter(new FileOutputStream(listFile), StandardCharsets.UTF_8)) {
                w.write(list.toString());
            }
        } catch (IOException | JSONException e) {
            Log.w("Fetch", "Could not keep the download list", e);
        }
    }

    private void load() {
        if (!listFile.exists()) return;
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(listFile.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Download d = new Download();
                d.id = o.getInt("id");
                d.url = o.getString("url");
                d.file = o.getString("file");
                JSONObject headers = o.getJSONObject("headers");
                for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    d.headers.put(key, headers.getString(key));
                }
                d.networkType = NetworkType.valueOf(o.getString("network"));
                d.status = Status.valueOf(o.getString("status"));
                d.downloaded = o.getLong("downloaded");
                d.total = o.getLong("total");
                d.created = o.getLong("created");
                JSONArray parts = o.optJSONArray("parts");
                if (parts != null) {
                    d.parts = new long[parts.length()];
                    for (int j = 0; j < d.parts.length; j++) d.parts[j] = parts.getLong(j);
                }
                downloads.put(d.id, d);
            }
        } catch (IOException | JSONException e) {
            Log.w("Fetch", "Could not read the download list", e);
        }
    }
}
