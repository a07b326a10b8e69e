/*
 * Replacement for the sibling base-data module's download helper (not available here): invoice files are read
 * from their address (http, or a path under the data folder through the file service), zipped, or handed to
 * the download centre, whose tasks are records of bdm_download_center with the zip kept under the data folder.
 */
package kd.imc.bdm.common.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;

/**
 * Reads each invoice file from its fileUrl, over HTTP when the address starts with "http" and
 * otherwise from the attachment file service, and zips the files into a temp file, giving a
 * repeated name a count prefix such as 2_24012345.pdf. saveDownLoadCenter stores a task with
 * status "0". uploadFileByUrls then zips the task's files, uploads the zip under downloadcenter/
 * and sets status "1", or sets "2" when the zip could not be built, and saves the task again.
 */
public class DownLoadCenterHelper {

    private static final Log LOG = LogFactory.getLog(DownLoadCenterHelper.class);

    /** The file's name: invoice number and type, e.g. 24012345.pdf. */
    public static String warpDownloadFileName(Map<String, String> file) {
        return file.get("fileInvoiceNo") + "." + file.get("fileType").toLowerCase();
    }

    public static InputStream getDownloadPdfInputStream(Map<String, String> file) throws IOException {
        return getInputStream(file.get("fileUrl"));
    }

    public static InputStream getInputStream(String url) throws IOException {
        return url.startsWith("http") ? new URL(url).openStream() : FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }

    public static void addDownloadItem(int fileCount, String type) {
        LOG.info("download " + fileCount + " file(s) as " + type);
    }

    public static String generateFileName(String name, String extension) {
        return name + "_" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + extension;
    }

    /** A temp zip of the files, or null when one cannot be read. */
    public static File createZipFile(String fileName, List<Map<String, String>> files) {
        try {
            File zip = File.createTempFile("invoices", ".zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                Map<String, Integer> names = new HashMap<>();
                for (Map<String, String> file : files) {
                    String name = warpDownloadFileName(file);
                    int same = names.merge(name, 1, Integer::sum);
                    out.putNextEntry(new ZipEntry(same == 1 ? name : same + "_" + name));
                    try (InputStream in = getDownloadPdfInputStream(file)) {
                        in.transferTo(out);
                    }
                    out.closeEntry();
                }
            }
            return zip;
        } catch (IOException | UncheckedIOException e) {
            LOG.error("zip " + fileName + " failed", e);
            return null;
        }
    }

    public static DynamicObject saveDownLoadCenter(IFormView view, String fileName, int fileCount, Date createTime) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");
        task.set("name", fileName);
        task.set("filecount", fileCount);
        task.set("createtime", createTime);
        task.set("status", "0");
        SaveServiceHelper.save(new DynamicObject[] {task});
        return task;
    }

    /** Zips the files of the task into the download centre (downloadcenter/ of the data folder). */
    public static void uploadFileByUrls(DynamicObject task, List<Map<String, String>> files) {
        File zip = createZipFile(task.getString("name"), files);
        if (zip == null) {
            task.set("status", "2");
        } else {
            try (InputStream in = new FileInputStream(zip)) {
                task.set("url", FileServiceFactory.getAttachmentFileService().upload("downloadcenter/" + task.getString("name"), in));
                task.set("status", "1");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                zip.delete();
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    public static void showConfirmView(IFormView view) {
        view.showConfirm("文件数量较多，已提交至下载中心，请稍后到下载中心下载", null, MessageBoxOptions.OK, ConfirmTypes.Default, null);
    }

    public static JSONArray getOrderNoJson(String orderNo) {
        JSONArray serials = new JSONArray();
        JSONObject serial = new JSONObject();
        serial.put("fplsh", orderNo);
        serials.add(serial);
        return serials;
    }
}
