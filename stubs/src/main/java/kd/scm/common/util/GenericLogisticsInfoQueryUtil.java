// Replacement for the shared supply-chain library (kd.scm.common): the extension fields of a bill's logistics entry (logentryentity fields beyond the standard set).
package kd.scm.common.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;

public class GenericLogisticsInfoQueryUtil {
    private static final List<String> STANDARD = Arrays.asList("logsupplier", "logbillno", "logdate", "logdelidate",
            "lognote", "recphone");

    public static String getQueryFields(String billKey) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, IDataEntityProperty> f : extFields(billKey).entrySet()) {
            sb.append(",logentryentity.").append(f.getKey()).append(f.getValue() instanceof BasedataProp ? ".id " : " ")
                    .append(f.getKey());
        }
        return sb.toString();
    }

    public static String getMetadataFields(String billKey) {
        StringBuilder sb = new StringBuilder();
        for (String f : extFields(billKey).keySet()) {
            sb.append(",logentryentity.").append(f);
        }
        return sb.toString();
    }

    private static Map<String, IDataEntityProperty> extFields(String billKey) {
        EntityType log = EntityMetadataCache.getDataEntityType(billKey).getAllEntities().get("logentryentity");
        Map<String, IDataEntityProperty> fields = log == null ? new LinkedHashMap<String, IDataEntityProperty>() : log.getFields();
        fields.keySet().removeAll(STANDARD);
        return fields;
    }
}
