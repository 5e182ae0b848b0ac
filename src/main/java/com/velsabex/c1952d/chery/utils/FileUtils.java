/*
 * Chooses a storage root and builds every other path as a subdirectory of it. The root is on
 * external storage under an app directory when SDCardUtil reports a card, otherwise it is the
 * app's internal files directory. The root is worked out again on every call, so it can change
 * when a card is mounted or removed. Missing directories are created through makeDir when a path
 * is requested. Objects are stored with Java serialization under downCache/object, and the save,
 * read and delete methods all resolve the same file for a key through getObjectFile.
 */
package com.velsabex.c1952d.chery.utils;

import android.content.Context;
import android.os.Environment;

import com.velsabex.c1952d.chery.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 文件存储工具。根目录在SD卡挂载时为SD卡下的Cloudrive目录，否则为应用的files目录，均以"/"结尾。
 */
public class FileUtils {

    /** SD卡上的应用目录名 */
    private static final String APP_DIR = "Cloudrive";

    /**
     * SD卡是否已挂载（可读写）
     */
    public static boolean isSdcardExist() {
        return SDCardUtil.hasStorageCard();
    }

    /**
     * 文件保存根目录，以"/"结尾；目录不存在时创建。需要BaseApplication已经onCreate。
     */
    public static String getFileSaveRoot() {
        String root;
        if (isSdcardExist()) {
            root = Environment.getExternalStorageDirectory().getPath() + "/" + APP_DIR + "/";
        } else {
            root = BaseApplication.getApplication().getFilesDir().getPath() + "/";
        }
        return makeDir(root);
    }

    /**
     * 与getFileSaveRoot相同的根目录
     */
    public static String getPhoneSaveRoot(Context context) {
        return getFileSaveRoot();
    }

    /**
     * 创建目录（含上级目录），返回传入的路径
     */
    public static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * 数据库路径：onSdcard为true且SD卡可用时放在根目录的db/下，否则只返回文件名（即应用默认的数据库目录）
     */
    public static String getDBPath(Context context, boolean onSdcard, String dbName) {
        if (onSdcard && isSdcardExist()) {
            // Example: with a card mounted and dbName "a.db", the result is the external root
            // followed by "db/a.db".
            return makeDir(getFileSaveRoot() + "db/") + dbName;
        }
        return dbName;
    }

    /**
     * 临时文件（如裁剪后的头像），每次一个新名字
     */
    public static File getTempFile() {
        // The millisecond timestamp gives each call a new name, but two calls within the same
        // millisecond get the same file.
        return new File(makeDir(getFileSaveRoot() + "temp/"), "temp_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * 安装包下载目录，以"/"结尾
     */
    public static String getAPKDownLoadDir() {
        return makeDir(getFileSaveRoot() + "download/");
    }

    private static File getObjectFile(String key) {
        return new File(makeDir(getFileSaveRoot() + "downCache/object/"), key);
    }

    /**
     * 用Java序列化把对象保存到 根目录/downCache/object/key，失败只记日志
     */
    public static void objectToSave(Context context, Object obj, String key) {
        ObjectOutputStream out = null;
        try {
            // FileOutputStream truncates any file already stored under this key, so saving again
            // replaces the old object.
            out = new ObjectOutputStream(new FileOutputStream(getObjectFile(key)));
            out.writeObject(obj);
        } catch (Exception e) {
            Logger.e(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 读取objectToSave保存的对象，没有文件或读取失败时返回null
     */
    public static Object readToObject(Context context, String key) {
        File file = getObjectFile(key);
        // A missing file is the normal empty case and returns null without logging.
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            Logger.e(e);
            // Read failures and class-resolution failures also return null, so callers cannot tell
            // a broken file from an absent one.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 删除objectToSave保存的对象
     */
    public static void deleteToObject(Context context, String key) {
        getObjectFile(key).delete();
    }

    /**
     * 把日志文件（或目录）压缩成 根目录/zipFileName，成功返回压缩文件，失败返回null
     */
    public static File packLogFiles(File logFile, String zipFileName) {
        File zipFile = new File(getFileSaveRoot() + zipFileName);
        if (ZipUtil.doZip(logFile, zipFile)) {
            return zipFile;
        }
        // On failure the zip file is removed, so nothing from the failed attempt is left at that
        // path.
        zipFile.delete();
        return null;
    }

    /**
     * 删除单个文件
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Directories and missing paths return false without deleting anything; delete is the
        // method for whole trees.
        return file.isFile() && file.delete();
    }

    /**
     * 删除文件或整个目录
     */
    public static void delete(String path) {
        File file = new File(path);
        // listFiles returns null for plain files and missing paths, which ends the recursion;
        // children go first because File.delete cannot remove a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getPath());
            }
        }
        file.delete();
    }
}
