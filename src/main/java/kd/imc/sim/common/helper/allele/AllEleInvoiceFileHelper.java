package kd.imc.sim.common.helper.allele;

import java.io.IOException;
import java.io.InputStream;

/**
 * 数电发票版式文件处理
 */
public class AllEleInvoiceFileHelper {

    public static byte[] inputStreamToByteArray(InputStream inputStream) throws IOException {
        return inputStream.readAllBytes();
    }
}
