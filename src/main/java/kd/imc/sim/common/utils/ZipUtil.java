package kd.imc.sim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

/**
 * 压缩工具
 */
public class ZipUtil {

    /**
     * 解压 gzip 数据为字符串
     *
     * @param gz          gzip 压缩的数据
     * @param charsetName 字符集
     * @return 解压后的字符串
     */
    public static String gunzipStr(byte[] gz, String charsetName) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            return IOUtils.toString(in, charsetName);
        }
    }
}
