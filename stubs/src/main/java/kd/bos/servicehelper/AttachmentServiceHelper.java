// Stand-in for the host platform (kd.bos): plain in-memory attachments of a bill's attachment panels, kept as bos_attachment records.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {
    /** Saves each uploaded file of each panel (key = panel key) as a bos_attachment record of the bill. */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String entity, Object pk, String appId, Map<String, Object> attachments) {
        for (Map.Entry<String, Object> panel : attachments.entrySet()) {
            for (Map<String, Object> file : (List<Map<String, Object>>) panel.getValue()) {
                DynamicObject att = newAttachment(entity, file);
                att.set("fattachmentpanel", panel.getKey());
                att.set("FInterID", String.valueOf(pk));
                SaveServiceHelper.save(new DynamicObject[] {att});
            }
        }
    }

    /** A new bos_attachment record for an uploaded file: FBillType = entity, FNUMBER = its uid, and its same-named fields. */
    public static DynamicObject newAttachment(String entity, Map<String, Object> file) {
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        for (Map.Entry<String, Object> e : file.entrySet()) {
            if (att.containsProperty(e.getKey()) && !"id".equals(e.getKey())) {
                att.set(e.getKey(), e.getValue());
            }
        }
        att.set("FBillType", entity);
        att.set("FNUMBER", String.valueOf(file.get("uid")));
        return att;
    }
}
