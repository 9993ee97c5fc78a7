// Stand-in for the host platform (kd.bos): plain in-memory form metadata read from the schema (the id is the form number).
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** The form's controls: a BarItemAp per toolbar item of the schema's "items". */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata meta = new FormMetadata();
        for (String key : EntityMetadataCache.getDataEntityType(id).getItems().keySet()) {
            meta.getItems().add(new BarItemAp(key));
        }
        return meta;
    }
}
