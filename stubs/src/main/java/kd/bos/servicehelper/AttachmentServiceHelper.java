/* Stand-in for the host platform's attachment service: each attachment is a record of bos_attachment. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class AttachmentServiceHelper {

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject record = new DynamicObject(DataStore.get().type("bos_attachment"));
            record.set("formid", formId);
            record.set("interid", String.valueOf(pkId));
            record.set("attachkey", attachKey);
            record.set("name", attachment.get("name"));
            record.set("size", attachment.get("size"));
            record.set("url", attachment.get("url"));
            record.set("uid", attachment.get("uid"));
            DataStore.get().save(new DynamicObject[] {record});
        }
    }
}
