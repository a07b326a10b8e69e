/*
 * Thin wrapper that returns MD5.md5Hex for a byte array.
 */
package kd.imc.sim.common.utils;

import kd.imc.bdm.common.util.MD5;

/**
 * 文件内容的 MD5
 */
public class MD5Util {

    public static String md5Hex(byte[] bytes) {
        return MD5.md5Hex(bytes);
    }
}
