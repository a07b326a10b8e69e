/* Replacement for the sibling base-data module's excel helper (not available here): a template is a JSON list of columns in the resources. */
package kd.imc.bdm.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.imc.bdm.common.model.FileField;

public class ExcelHelper {

    public static List<FileField> readTemplate(String dir, String fileName) {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(dir + "/" + fileName)) {
            if (in == null) {
                throw new IllegalArgumentException("no template " + dir + "/" + fileName);
            }
            return JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), FileField.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
