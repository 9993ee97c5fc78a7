// Stand-in for the host platform (kd.bos): plain in-memory attachment fields: uploaded files saved as bos_attachment records.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class AttachmentFieldServiceHelper {
    /** Saves each file as a bos_attachment record and returns the records (with their pks). */
    public static List<DynamicObject> saveAttachments(String entity, String pageId, List<Map<String, Object>> attachments) {
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> file : attachments) {
            DynamicObject att = AttachmentServiceHelper.newAttachment(entity, file);
            SaveServiceHelper.save(new DynamicObject[] {att});
            out.add(att);
        }
        return out;
    }

    /** Records a temporary attachment ({"PkId","PageId"}) in MemoryStore.TEMP_ATTACHMENTS. */
    public static void saveTempAttachments(String json) {
        MemoryStore.TEMP_ATTACHMENTS.add(JSON.parseObject(json));
    }
}
