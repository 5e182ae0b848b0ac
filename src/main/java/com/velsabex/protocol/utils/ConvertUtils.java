/*
 * Converts between byte arrays, hex strings and numbers, joins byte arrays into one, and copies a
 * JSONObject's top level into a map. Hex output is lowercase with two digits per byte, and hex
 * input is read two characters at a time.
 */
package com.velsabex.protocol.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ConvertUtils {

    /**
     * Only top-level keys are copied, so nested objects and arrays stay as JSON values. On any
     * error the map built so far is returned; a null argument fails at keys() and gives an empty
     * map.
     */
    public static Map<String, Object> parseJSON2Map(JSONObject jsonStr) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            // 最外层解析
            Iterator<String> itr = jsonStr.keys();
            String key = null;
            while (itr.hasNext()) {
                key = itr.next();
                if (key != null) {
                    map.put(key, jsonStr.get(key));
                }
            }
            return map;
        } catch (Exception e) {
            Logger.e(e);
        }
        return map;

    }


    /**
     * @trans byte to hex string
     * @param b
     * @return
     */
    public static String bytesToHexString(byte[] b) {
        return byteToHexString(b, 0 , b.length);
    }

    /**
     * @trans byte to hex string
     * @param b
     * @return
     */
    public static String byteToHexString(byte[] b, int pos, int length) {
        StringBuffer sb = new StringBuffer();
        // The loop stops at index length, so length works as an end index. For example, pos 2 and
        // length 4 emit b[2] and b[3].
        for (int i = pos; i < length; i++) {
            sb.append(byteToHexString(b[i]));
        }
        return sb.toString();
    }

    /**
     * @trans byte to hex string
     * @param data
     * @return
     */
    public static String byteToHexString(int data) {
        // Masking with 0xFF removes sign extension: byte -1 gives "ff". Single digits are padded,
        // so 10 gives "0a".
        String hexStr = Integer.toHexString(data & 0xFF);

        if (hexStr.length() == 1) {
            hexStr = '0' + hexStr;
        }
        return hexStr;
    }

    /**
     * trans hex string to byte
     * <p/>
     *
     * @param hexString
     * @return
     */
    public static byte[] hexStringToBytes(String hexString) {

        // Each two-character pair becomes one byte; for example, "0A1f" gives {0x0A, 0x1F}. With
        // an odd length, the last substring runs past the end and throws.
        byte[] bytes = new byte[hexString.length() / 2];

        for (int i = 0; i < hexString.length(); i = i + 2) {
            // parseInt returns up to 255 for "ff", and the byte cast wraps that to -1.
            byte temp = (byte) Integer.parseInt(hexString.substring(i, i + 2),
                    16);
            bytes[i / 2] = (byte) temp;
        }
        return bytes;
    }

    /**
     * trans hex string to hex long
     * <p/>
     *
     * @param hexString
     * @return
     */
    public static long hexStringToHexNum(String hexString) {
        // The string is parsed as a signed long, so "ff" gives 255. Anything above
        // 7fffffffffffffff throws NumberFormatException.
        long hexNum = Long.parseLong(hexString, 16);
        return hexNum;
    }


    /**
     * 合并多个数据包
     *
     * @param datas
     * @return
     */
    public static byte[] getBytes(byte[]... datas) {
        // A null array gives null and no arguments give an empty array. Null or empty parts are
        // skipped, not written.
        if (datas == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            for (byte[] data : datas) {
                if (data != null && data.length != 0) {
                    baos.write(data);
                }
            }
            baos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return baos.toByteArray();
    }


    /**
     * short转换为大端字节数组
     *
     * @param shortValue
     * @return
     */
    public static byte[] shortToBytes(short shortValue) {
        byte[] byteValue = new byte[2];
        // The layout is big-endian with the high byte first: 0x1234 gives {0x12, 0x34}.
        byteValue[1] = (byte) shortValue;
        byteValue[0] = (byte) (shortValue >> 8);
        return byteValue;
    }


    /**
     * 读取有符号int型数值
     *
     * @param data
     * @return
     */
    public static int readSignedInt(Long data) {
        // intValue keeps only the low 32 bits, so 4294967295 (0xFFFFFFFF) becomes -1 and an
        // unsigned 32-bit value is read as signed. A null argument throws when it is unboxed.
        BigDecimal bigDecimal = new BigDecimal(data);

        return bigDecimal.intValue();
    }

}
