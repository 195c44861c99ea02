/*
 * Loads images from URLs into ImageViews, trying a per-instance LRU map of up to 30 bitmaps, then
 * a static soft-reference map that takes LRU evictions, then PNG files in a shared directory,
 * before downloading. LoadMode picks whether downloads block the caller or run as parallel
 * AsyncTasks that cache, show and report their result on the UI thread. In CORRECT and
 * SYSTEM_CACHED modes the view's tag points to its task, so a newer request for the view cancels
 * an older one. Both memory caches clear five minutes after the last load.
 */
package com.telleto.vivid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader implements ImageLoadRequest {
    public enum LoadMode {
        NO_ASYNC_TASK,  // downloads on the calling thread
        NO_DOWNLOADED_DRAWABLE,
        CORRECT,  // keeps a reference to the task in a Drawable set as the view's tag
        SYSTEM_CACHED  // downloads through HttpURLConnection with caching enabled
    }

    Context context;
    private LoadMode loadMode = LoadMode.NO_ASYNC_TASK;  // changed with setLoadMode
    /**
     * Told of every completed load, whether a cache hit or a finished download; after a failed
     * download the bitmap passed is null.
     */
    private ImageLoadRequest.BitmapListener listener;

    public ImageLoader(Context c) {
        context = c;
    }
    /**
     * Static, so every instance shares it; while it is unset or the directory does not exist,
     * getCacheFile returns null and disk reads and writes are skipped.
     */
    private static File cacheDir = null;
    public static void setCacheDir(File f) {
        cacheDir = f;
    }

    /**
     * In SYSTEM_CACHED mode finished downloads reach the memory cache only while this is true; it
     * starts false and this class never sets it.
     */
    private boolean diskCacheEnabled = false;

    /**
     * Keyed by URL, so a second load of the same URL replaces the first entry and cancelTask
     * reaches only the newest task.
     */
    private HashMap<String, AsyncTask> pendingTasks = new HashMap<String, AsyncTask>();

    private void cacheBitmap(final String url, final Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (lruCache) {
                lruCache.put(url, bitmap);
            }
        }
    }

    // Initial cache size; cached elements are soft references, so if memory runs low, they will be recycled
    private final static ConcurrentHashMap<String, SoftReference<Bitmap>> memoryCache =
            new ConcurrentHashMap<String, SoftReference<Bitmap>>(15);

    // Maximum number of elements to hold in LRU cache
    private final HashMap<String, Bitmap> lruCache = new LinkedHashMap<String, Bitmap>(15, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            // Runs after each put; with access order on, the eldest is the least recently used, so
            // the 31st distinct URL pushes out the one untouched longest into the static map
            // shared by all instances.
            boolean needsRemove = size() > 30;
            if (needsRemove) {
                /*
                 * When the LRU cache contains more than 30 elements, put this eldest element into the SoftReference cache,
                 * instead of just deleting it.
                 */
                memoryCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
            }
            return needsRemove;
        }
    };

    /**
     * The tag must be null or a Drawable; only a TaskDrawable yields a task, and even then the
     * result is null once the weakly held task has been collected.
     */
    private static DownloadTask taskFromView(ImageView view) {
        if (view != null) {
            Drawable d = (Drawable) view.getTag();
            if (d instanceof TaskDrawable) {
                return ((TaskDrawable) d).getTask();
            }
        }
        return null;
    }

    /**
     * Checks memory first, then disk; a disk hit is decoded again on every call because it is not
     * put into memory here.
     */
    private Bitmap getCachedBitmap(final String url) {
        synchronized (lruCache) {
            Bitmap b = lruCache.get(url);
            if (b != null) {
                // Move to MRU
                lruCache.remove(url);
                lruCache.put(url, b);
                return b;
            }
        }

        SoftReference<Bitmap> ref_b = memoryCache.get(url);
        if (ref_b != null) {
            Bitmap b = ref_b.get();
            if (b != null) {
                return b;
            }
            else {
                memoryCache.remove(url);
            }
        }

        // Any failure while decoding the file, including running out of memory, counts as a miss
        // and leads to a download.
        try {
            Bitmap b = null;
            File f = getCacheFile(url);
            if (f != null && f.exists()) {
                b = BitmapFactory.decodeFile(f.getAbsolutePath());
            }
            return b;
        }
        catch (OutOfMemoryError err) {
            return null;
        }
        catch (Exception err) {
            return null;
        }
    }

    /**
     * Bound to the constructing thread's Looper, so the loader must be built on a thread that has
     * one, and clearCache later runs on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearCache();
        }
    };
    /**
     * Each load pushes the clear back: the delay is 1000 * 60 * 5 = 300000 ms, so both memory
     * caches empty five minutes after the last load, not the first.
     */
    private void resetClearTimer() {
        final long delay = 1000l * 60l * 5l;
        handler.removeCallbacks(clearRunnable);
        handler.postDelayed(clearRunnable, delay);
    }


    @SuppressLint("NewApi")
    private void startLoad(String url, ImageView view) {
        if (url != null) {
            // As a side effect, cancels the view's current task when that task loads another URL.
            final boolean shouldStartLoad = shouldStartLoad(url, view);
            if (shouldStartLoad) {
                switch (loadMode) {
                    case NO_ASYNC_TASK:
                        final Bitmap bitmap = downloadBitmap(url, loadMode, view == null ? -1 : view.getMeasuredWidth(), view == null ? -1 : view.getMeasuredHeight());
                        cacheBitmap(url, bitmap);
                        if (view != null) {
                            if (bitmap != null) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                        if (listener != null) {
                            listener.onBitmapLoaded(url, bitmap);
                        }
                        break;
                    case NO_DOWNLOADED_DRAWABLE:
                        if (view != null) {
                            view.setMinimumHeight(156);
                        }
                        // The task is not stored on the view, so shouldStartLoad cannot find it
                        // and deliverResult shows its bitmap whatever the view displays by then.
                        final DownloadTask nodlTask = new DownloadTask(view);
                        synchronized (pendingTasks) {
                            pendingTasks.put(url, nodlTask);
                        }
                        nodlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});

                        break;
                    case CORRECT:
                    case SYSTEM_CACHED:
                        final DownloadTask task = new DownloadTask(view);
                        final TaskDrawable taskDrawable = new TaskDrawable(task);
                        if (view != null && taskDrawable != null) {
                            // The tag links the view to this task: a later load for the view can
                            // cancel it, and deliverResult shows the bitmap only while the tag
                            // still points here.
                            view.setTag(taskDrawable);
                        }
                        synchronized (pendingTasks) {
                            pendingTasks.put(url, task);
                        }
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});

                        break;
                }
            }
        }
    }

    /**
     * Returns false only when the view's current task already loads the same URL; otherwise any
     * task found is cancelled and true is returned. existing.url stays null until that task's
     * background step starts, so a task not yet running counts as another URL.
     */
    private static boolean shouldStartLoad(String url, ImageView view) {
        boolean shouldStartLoad = true;
        final DownloadTask existing = taskFromView(view);
        if (existing != null) {
            // We already have a download task associated with this view
            final String existingUrl = existing.url;
            if ((existingUrl != null) && existingUrl.equals(url)) {
                // Other task is downloading same URL as the new task
                shouldStartLoad = false;
            }
            else {
                // The task is downloading another URL, assume the new task obsoletes the
                // task and cancel it.
                existing.cancel(true);
            }

        }

        return shouldStartLoad;
    }

    /**
     * Downloads the image at the given URL and decodes it as a bitmap.
     *
     * @return the bitmap, or null if it could not be loaded
     */
    public Bitmap downloadBitmap(String url, LoadMode loadMode, int width, int height) {
        // Width and height are used only on the HttpURLConnection path; the HttpClient path
        // decodes at full size.
        if (loadMode == LoadMode.SYSTEM_CACHED) {
            return downloadBitmapFromHttpUrlConnection(url, width, height);
        }


        final HttpClient httpClient = loadMode == LoadMode.NO_ASYNC_TASK
                ? new DefaultHttpClient()
                : AndroidHttpClient.newInstance("Android");
        HttpGet request = null;

        try {
            request = new HttpGet(url);
            final HttpResponse response = httpClient.execute(request);

            // Any status other than 200, such as 404 or 304, yields null without reading a body.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }

            final HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream stream = null;

                try {
                    stream = entity.getContent();
                    // The wrapper makes skip() advance by the full amount asked for unless the
                    // stream ends, so the decoder's skips are not cut short by how much data has
                    // arrived.
                    Bitmap btmp = BitmapFactory.decodeStream(new SkipInputStream(stream));

                    return btmp;


                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (final IOException e) {
            request.abort();
        } catch (final IllegalStateException e) {
            request.abort();
        } catch (final Exception e) {
            // A URL that is no valid URI fails before there is a request.
            if (request != null)
                request.abort();
        }
        finally {
            if ((httpClient instanceof AndroidHttpClient)) {
                ((AndroidHttpClient) httpClient).close();
            }
        }

        return null;
    }

    static class SkipInputStream extends FilterInputStream {
        public SkipInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            // For n = 100, if in.skip returns 40 and then 0, one byte is read to test for the end,
            // giving 41, and skipping resumes for the remaining 59.
            long m = 0L;
            while (m < n) {
                long skipped = in.skip(n - m);
                if (skipped == 0L) {
                    // skip() may return 0 before the end; read a byte to tell
                    if (read() < 0) break;
                    skipped = 1L;
                }
                m += skipped;
            }
            return m;
        }
    }

    private Bitmap downloadBitmapFromHttpUrlConnection(String url, int width, int height) {
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {
            URL aURL = new URL(url);
            urlConnection = (HttpURLConnection) aURL.openConnection();
            urlConnection.setUseCaches(true);
            urlConnection.setDoInput(true);
            in = urlConnection.getInputStream();
            if (in != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // From DownloadTask the sizes are layout params, so MATCH_PARENT (-1) or
                // WRAP_CONTENT (-2) skip scaling and only fixed sizes such as 200 by 150 reach
                // CastUtils.scaleBitmap.
                if (width > 0 && height > 0) {
                    bitmap = CastUtils.scaleBitmap(bitmap, width, height);
                }

                in.close();
                in = null;

                String host = aURL.getHost().toLowerCase();
                try {
                    if (host.startsWith("www") || host.endsWith("net") || host.endsWith("com") || host.endsWith("tv")) {
                        File cacheFile = getCacheFile(url);
                        if (cacheFile != null && bitmap != null) {
                            try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            }
                        }
                    }
                }
                catch (Exception err) {
                    Log.w("ImageDownloader", "could not write to cache " + url, err);
                    System.gc();
                }
                return bitmap;
            }
        } catch (MalformedURLException e) {
            Log.w("ImageDownloader", "Incorrect URL: " + url);
        } catch (IOException e) {
            Log.w("ImageDownloader", "I/O error while retrieving bitmap from " + url);
        } catch (Exception e) {
            Log.w("ImageDownloader", "Error while retrieving bitmap from " + url);
        } catch (OutOfMemoryError e) {
            Log.w("ImageDownloader", "Error while retrieving bitmap from " + url, e);
            System.gc();
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Clears both memory caches; the soft-reference map is static, so this empties it for every
     * instance.
     */
    public ImageLoader setLoadMode(LoadMode loadMode) {
        this.loadMode = loadMode;
        clearCache();
        return this;  // chaining
    }

    public ImageLoadRequest setListener(BitmapListener listener) {
        this.listener = listener;
        return this;  // chaining
    }

    @Override
    public ImageLoadRequest load(
            String url, ImageView view) {
        return load(url, view, -1);
    }

    /**
     * -1 means no placeholder; any other value is set on the view at once, so view must not be
     * null then.
     */
    public ImageLoadRequest load(String url, ImageView view, int placeHolderImageResource) {
        if (placeHolderImageResource != -1) {
            view.setImageResource(placeHolderImageResource);
        }
        return loadInternal(url, view);
    }

    @Override
    public ImageLoadRequest load(String url, ImageView view, Drawable placeHolderDrawable) {
        if (placeHolderDrawable != null) {
            view.setImageDrawable(placeHolderDrawable);
        }
        return loadInternal(url, view);
    }


    /**
     * @param url the image URL the cache file is derived from
     * @return the disk cache file, or null if no cache directory is available
     */
    public File getCacheFile(String url) {
        // Names the file from the URL's hash code, so a URL hashing to -1234 maps to c-1234.png;
        // URLs with equal hash codes share a file.
        if (cacheDir != null && cacheDir.exists()) {
            File f = new File(cacheDir.getAbsolutePath() + File.separator + "c" + url.hashCode() + ".png");
            return f;
        }
        return null;
    }

    /**
     * Used only as the view's tag, holding the task weakly so the tag does not keep a finished
     * task alive.
     */
    static class TaskDrawable extends ColorDrawable {
        private final WeakReference<DownloadTask> taskRef;

        public TaskDrawable(DownloadTask task) {
            taskRef = new WeakReference<DownloadTask>(task);
        }

        public DownloadTask getTask() {
            return taskRef.get();
        }

    }

    class DownloadTask extends AsyncTask {
        private String url;

        private final WeakReference<ImageView> imageViewRef;

        /**
         * -1 until set from the view's layout params, which may also be negative constants; only a
         * positive pair causes scaling.
         */
        int width = -1;
        int height = -1;
        public DownloadTask(ImageView imageView) {
            imageViewRef = new WeakReference<ImageView>(imageView);
            if (imageView != null) {
                this.width = imageView.getLayoutParams().width;
                this.height = imageView.getLayoutParams().height;
            }
        }

        protected Bitmap downloadInBackground(String... params) {
            // A task cancelled before it started skips the download, and its null result is not
            // delivered, since AsyncTask calls onCancelled rather than onPostExecute.
            if (isCancelled()) {
                return null;
            }
            url = params[0];
		    /* download the image */
            return downloadBitmap(url, loadMode, width, height);
        }

        protected void deliverResult(final Bitmap bitmap) {
            // Runs on the UI thread through onPostExecute; a cancelled task never gets here, so
            // its pendingTasks entry stays until the same URL is queued again.
            synchronized (pendingTasks) {
                pendingTasks.remove(url);
            }
            if (!isCancelled()) {
                if (loadMode != LoadMode.SYSTEM_CACHED || diskCacheEnabled) {
                    /* cache the bitmap */
                    cacheBitmap(url, bitmap);
                }

                if (imageViewRef != null && bitmap != null) {
                    final ImageView imageView = imageViewRef.get();
                    DownloadTask dTask = taskFromView(imageView);

                    // In CORRECT and SYSTEM_CACHED modes the bitmap is shown only if the view's
                    // tag still names this task, so a recycled view loading another URL keeps its
                    // newer image.
                    if (imageView != null
                            && (this == dTask || (loadMode != LoadMode.CORRECT && loadMode != LoadMode.SYSTEM_CACHED))) {
                        /* set the bitmap in imageview */
                        imageView.setImageBitmap(bitmap);
                    }
                }
                if (listener != null) {
                    listener.onBitmapLoaded(url, bitmap);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            deliverResult((Bitmap) obj);
        }

    }

    /**
     * Cache misses start a load and return at once, leaving any placeholder in place; cache hits
     * are shown synchronously and reported to the listener.
     */
    ImageLoadRequest loadInternal(String url, ImageView view) {
        resetClearTimer();
        Bitmap bitmap = getCachedBitmap(url);
        if (bitmap == null) {
            /*
             * Request to download a Bitmap drawable
             */
            // See if there is already a download URL running for this specific url
            startLoad(url, view);
            return this;  // chaining

        }
        // Called for its side effect: it cancels a task for another URL still tied to the view,
        // which would otherwise overwrite this cached image when it finished.
        shouldStartLoad(url, view);
        if (view != null) {
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
        if (listener != null) {
            listener.onBitmapLoaded(url, bitmap);
        }
        return this;  // chaining
    }

    public void clearCache() {
        lruCache.clear();
        memoryCache.clear();
    }

    public void cancelTask(String uri) {
        if (pendingTasks.containsKey(uri)) {
            pendingTasks.get(uri).cancel(true);
        }
    }
}
