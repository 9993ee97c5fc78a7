// Replacement for the shared supply-chain library (kd.scm.common): binds flat query rows into a TableValueSetter.
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.TableValueSetter;

public class DynamicFormUtil {

    public static TableValueSetter batchBindData(List<DynamicObject> srcRows, List<String> fieldNames, String prefix) {
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < srcRows.size(); i++) {
            DynamicObject row = srcRows.get(i);
            for (String f : fieldNames) {
                DynamicProperty p = row.getDynamicObjectType().getProperty(prefix + f);
                if (p == null) {
                    continue;
                }
                vs.set(f, row.get(p.getName()), i);
            }
        }
        return vs;
    }
}
