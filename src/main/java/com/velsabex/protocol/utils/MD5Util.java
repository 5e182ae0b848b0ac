/*
 * Returns the MD5 digest of a byte array through the standard MessageDigest lookup, which throws
 * if MD5 is unavailable.
 */
package com.velsabex.protocol.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要
 */
public class MD5Util {

    /**
     * 返回数据的16字节MD5摘要
     */
    public static byte[] MD5Encodebyte(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(data);
    }
}
