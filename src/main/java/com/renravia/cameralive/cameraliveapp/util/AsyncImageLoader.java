/*
 * Downloads images on a pool of two threads, decodes them at a chosen sample size and hands each
 * one to a callback on the main thread. A static map shared by every instance keeps decoded
 * bitmaps by URL. A URL found there is answered at once, with no download.
 */
package com.renravia.cameralive.cameraliveapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步图片加载：后台下载，内存缓存由所有实例共享，回调在主线程
 */
public class AsyncImageLoader {
    /**
     * A concurrent map, because loader threads write to it while callers read it. The code shown
     * removes entries only through clearCache, and sets no size limit.
     */
    static final Map<String, Bitmap> memoryCache = new ConcurrentHashMap<String, Bitmap>();
    static final ExecutorService loader = Executors.newFixedThreadPool(2);

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap, String url);
    }

    final Handler handler;

    public AsyncImageLoader(Context context) {
        handler = new Handler(Looper.getMainLooper());
    }

    public boolean hasMemoryCached(String url) {
        return memoryCache.containsKey(url);
    }

    public void clearCache() {
        memoryCache.clear();
    }

    /**
     * @param sampleSize 缩小倍数（BitmapFactory 的 inSampleSize）
     * @param cacheInMemory 是否放入内存缓存
     */
    public void downloadImage(final String url, final int sampleSize, final boolean cacheInMemory, final ImageCallback callback) {
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            // A hit calls back synchronously on the caller's thread, not through the main-thread
            // handler.
            callback.onImageLoaded(cached, url);
            return;
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    // Reads until read returns a count below one, which is -1 at end of stream.
                    // The whole body is collected in memory before decoding.
                    for (int n; (n = in.read(buf)) > 0; )
                        out.write(buf, 0, n);
                    in.close();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // For example, a sample size of 4 decodes a 1000×800 image to 250×200.
                    options.inSampleSize = sampleSize;
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size(), options);
                    // A body that doesn't decode gives no callback at all, and so does any
                    // exception caught below.
                    if (bitmap == null)
                        return;
                    if (cacheInMemory)
                        memoryCache.put(url, bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onImageLoaded(bitmap, url);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
