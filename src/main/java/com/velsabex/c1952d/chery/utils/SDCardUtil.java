/*
 * Reports whether external storage is mounted and how many bytes on it are free for the app.
 */
package com.velsabex.c1952d.chery.utils;

import android.os.Environment;
import android.os.StatFs;

public class SDCardUtil {

    /**
     * SDCard is ready to use
     */
    public static boolean hasStorageCard(){
        // Only the fully mounted state counts, so read-only mounted storage yields false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * get available store space
     */
    public static long getAvailableStore(){
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        long blockSize,totalBlocks,availableBlocks;
        long sdSize = 0;

        if(sdcard == null) {
            sdSize = 0;
        } else {
            StatFs  statFs = new StatFs(sdcard);
            blockSize = statFs.getBlockSize();
            totalBlocks = statFs.getBlockCount();
            availableBlocks = statFs.getAvailableBlocks();

            // Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes
            // give 4,096,000.
            sdSize = availableBlocks * blockSize ;
        }
        return sdSize;
    }
}
