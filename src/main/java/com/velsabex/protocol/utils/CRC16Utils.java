/*
 * Computes a 16-bit CRC bit by bit, most significant bit first.
 */
package com.velsabex.protocol.utils;

/**
 * CRC16校验（CCITT，多项式 0x1021，初值 0xFFFF）
 */
public class CRC16Utils {

    /**
     * 返回 0 ~ 0xFFFF 的校验值
     */
    public static int crc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // Bits shifted past bit 15 are never tested again, and the final mask drops them.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
