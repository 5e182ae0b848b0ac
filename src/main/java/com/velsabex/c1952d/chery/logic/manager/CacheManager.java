/*
 * Configures the shared Universal Image Loader instance and offers small file-backed object save,
 * read and remove helpers. onCreate must run before any other call. It creates image and object
 * directories under the file save root and sets up the loader with 3 threads, FIFO order, an 8 MB
 * LRU memory cache and RGB_565 bitmaps by default. When an SD card is present it also adds a disk
 * cache of up to 300 files in the image directory. Object save and read run on a worker thread
 * pool, and read results come back through a Handler created in onCreate.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velsabex.c1952d.chery.utils.FileUtils;
import com.velsabex.protocol.thread.Callback;
import com.velsabex.protocol.thread.Executable;
import com.velsabex.protocol.thread.ThreadHelper;

import java.io.File;
import java.io.IOException;

public class CacheManager extends BaseManager {
    // sdcard 默认空间大小
    private static final int SDCARD_DEFAULE_SIZE = 70 * 1024 * 1024;
    // 缓存文件根目录
    private String mImageRoot;
    private String mObjectRoot;
    // 主线程handler
    private Handler mHandler;
    private ProtocolManager mPm;
    // 图片加载器
    private ImageLoader mImageLoader;

    @Override
    public void onCreate(Context context) {
        mImageRoot = FileUtils.makeDir(FileUtils.getFileSaveRoot()
                + "downCache/image/");
        mObjectRoot = FileUtils.makeDir(FileUtils.getFileSaveRoot()
                + "downCache/object/");
        // Bound to the thread running onCreate, where readObject delivers its callbacks.
        mHandler = new Handler();
        mPm = (ProtocolManager)ManagerFactory.getInstance().getManager(context,
                ProtocolManager.class);

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
                context)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(8 * 1024 * 1024))
                .memoryCacheSize(8 * 1024 * 1024)
                .imageDownloader(new BaseImageDownloader(context))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(
                        new DisplayImageOptions.Builder().cacheInMemory(true)
                                .cacheOnDisk(true).considerExifParams(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .displayer(new SimpleBitmapDisplayer()).build());
        // The disk cache is configured only when an SD card exists. If LruDiscCache cannot be
        // built, the library is given the same size and file-count limits to build its own.
        if (FileUtils.isSdcardExist()) {
            try {
                builder.diskCache(new LruDiscCache(new File(mImageRoot), null,
                        new Md5FileNameGenerator(), SDCARD_DEFAULE_SIZE, 300));
            } catch (IOException e) {
                builder.diskCacheFileCount(300);
                builder.diskCacheSize(SDCARD_DEFAULE_SIZE);
            }
            builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        }

        // init configures the process-wide singleton, so every loadImage call here uses this
        // configuration.
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(builder.build());
    }

    /**
     * Writes on a pool thread with no callback, so a caller cannot tell when the write has
     * finished or whether it failed.
     */
    public void saveObject(final String key, final Object obj) {
        ThreadHelper.executeInQThreadPool(new Executable<Object>() {

            @Override
            public Object execute() throws Exception {
                FileUtils.objectToSave(context, obj, key);
                return null;
            }
        }, null);
    }

    /**
     * Deletes mObjectRoot/key on the calling thread; the delete result is ignored, so a missing
     * file passes silently.
     */
    public void removeObject(String key) {
        File file = new File(mObjectRoot, key);
        file.delete();
    }

    /**
     * On the Handler thread the callback receives (object, true) when something was read and
     * (null, false) otherwise, so callback must not be null.
     */
    public void readObject(final String key, final Callback<?> callback) {
        ThreadHelper.executeInQThreadPool(new Executable<Object>() {

            @Override
            public Object execute() throws Exception {
                final Object obj = FileUtils.readToObject(context, key);
                if (obj != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.notify(obj, true);
                        }
                    });

                } else {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.notify(null, false);
                        }
                    });
                }
                return null;
            }
        }, null);
    }

    public String getFile2Uri(String path) {
        return "file://" + path;
    }

    public String getFile2Uri(File path) {
        return "file://" + path.getPath();
    }

    /**
     * A null or empty uri leaves the ImageView unchanged.
     */
    public void loadImage(String uri, ImageView imageView) {
        if (!TextUtils.isEmpty(uri)) {
            mImageLoader.displayImage(uri, imageView);
        }
    }

    public void loadImage(String uri, ImageView imageView,
                          ImageLoadingListener imageLoadingListener) {
        if (!TextUtils.isEmpty(uri)) {
            mImageLoader.displayImage(uri, imageView, imageLoadingListener);
        }
    }

    /**
     * Unlike the other overloads, this one does not check for an empty URL before handing it to
     * the loader.
     */
    public void loadImage(String imageUrl,
                          ImageLoadingListener imageLoadingListener) {
        mImageLoader.loadImage(imageUrl, imageLoadingListener);
    }
    /**
     * The loaded bitmap is dropped; the call only blocks the caller and fills the caches that the
     * default options enable.
     */
    public void loadImageSync(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            mImageLoader.loadImageSync(uri);
        }
    }
    /**
     * Only the memory cache is cleared and the disk cache stays. The loader field becomes null, so
     * no loadImage call may follow.
     */
    @Override
    public void onDestroy() {
        mImageLoader.clearMemoryCache();
        mImageLoader = null;
    }

}
