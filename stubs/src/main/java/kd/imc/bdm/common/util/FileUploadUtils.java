/* Replacement for the sibling base-data module's upload helper (not available here): files go to the host's file service. */
package kd.imc.bdm.common.util;

import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;

public class FileUploadUtils {

    /** Stores the content under the path; returns the path. */
    public static String upload(String path, String fileName, InputStream in) {
        return FileServiceFactory.getAttachmentFileService().upload(path, in);
    }

    public static String getInvoiceDir(String subDir) {
        return "invoice/" + subDir;
    }
}
