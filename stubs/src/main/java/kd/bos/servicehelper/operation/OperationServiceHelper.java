// Stand-in for the host platform (kd.bos): plain in-memory operations: the standard ones and those the schema declares, with validators.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.stub.MemoryStore;

public class OperationServiceHelper {
    /**
     * Puts a check on an operation (entity null = every entity), run per bill before the effect. It adds
     * OperateErrorInfo to the result; an Error, or a Warning unless option "ignorewarn" is "true", stops that bill.
     */
    public static void setValidator(String entityOrNull, String opKey, BiConsumer<DynamicObject, OperationResult> validator) {
        MemoryStore.VALIDATORS.put((entityOrNull == null ? "" : entityOrNull) + "|" + opKey, validator);
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks) {
        return executeOperate(opKey, entity, pks, OperateOption.create());
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objs = new ArrayList<>();
        OperationResult missing = new OperationResult();
        for (Object pk : pks) {
            DynamicObject o = MemoryStore.load(t, pk);
            if (o == null) {
                missing.addErrorInfo(new OperateErrorInfo("Data " + pk + " does not exist.", ErrorLevel.Error, pk));
            } else {
                objs.add(o);
            }
        }
        OperationResult r = executeOperate(opKey, entity, objs.toArray(new DynamicObject[0]), option);
        for (IOperateInfo info : missing.getAllErrorOrValidateInfo()) {
            r.addErrorInfo((OperateErrorInfo) info);
        }
        r.setSuccess(r.isSuccess() && missing.getAllErrorOrValidateInfo().isEmpty());
        return r;
    }

    /**
     * Runs the operation on each bill: validators, then the effect (save; submit A->B; audit B->C; unsubmit B->A;
     * unaudit C->A; delete; refresh/new/modify none; a schema-declared operation sets its fields and saves; any other
     * none). Option "onlyvalidate" = "true" runs the checks only.
     */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        // Only the built-in billstatus moves, schema-declared field sets and validators given to
        // setValidator run here; the operation plugins and validators the platform configures for
        // an operation are never called.
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        boolean ignoreWarn = option != null && "true".equals(option.getVariableValue("ignorewarn"));
        boolean onlyValidate = option != null && "true".equals(option.getVariableValue("onlyvalidate"));
        OperationResult r = new OperationResult();
        boolean ok = true;
        for (DynamicObject o : objs) {
            int before = r.getAllErrorOrValidateInfo().size();
            check(t, opKey, o, r);
            for (String key : new String[] {"|" + opKey, entity + "|" + opKey}) {
                BiConsumer<DynamicObject, OperationResult> v = MemoryStore.VALIDATORS.get(key);
                if (v != null) {
                    v.accept(o, r);
                }
            }
            boolean failed = false;
            for (IOperateInfo info : r.getAllErrorOrValidateInfo().subList(before, r.getAllErrorOrValidateInfo().size())) {
                ErrorLevel level = ((OperateErrorInfo) info).getLevel();
                failed |= level != ErrorLevel.Warning || !ignoreWarn;
            }
            if (failed) {
                ok = false;
                continue;
            }
            if (!onlyValidate) {
                apply(t, opKey, o, option);
            }
            r.getSuccessPkIds().add(o.getPkValue());
        }
        r.setSuccess(ok);
        return r;
    }

    private static final String[][] STATUS = {{"submit", "A", "B"}, {"audit", "B", "C"}, {"unsubmit", "B", "A"}, {"unaudit", "C", "A"}};

    private static void check(MainEntityType t, String opKey, DynamicObject o, OperationResult r) {
        for (String[] s : STATUS) {
            String status = o.getString("billstatus").isEmpty() ? "A" : o.getString("billstatus");
            if (s[0].equals(opKey) && t.getProperty("billstatus") != null && !s[1].equals(status)) {
                r.addErrorInfo(new OperateErrorInfo("Bill status is " + status + ", " + opKey + " needs " + s[1] + ".",
                        ErrorLevel.Error, o.getPkValue()));
            }
        }
    }

    private static void apply(MainEntityType t, String opKey, DynamicObject o, OperateOption option) {
        if (t.getProperty("billstatus") != null && o.getString("billstatus").isEmpty()) {
            o.set("billstatus", "A");
        }
        for (String[] s : STATUS) {
            if (s[0].equals(opKey) && t.getProperty("billstatus") != null) {
                o.set("billstatus", s[2]);
            }
        }
        Map<String, Object> declared = t.getOperations().get(opKey);
        if (declared != null && declared.get("set") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) declared.get("set")).entrySet()) {
                if (t.getProperty((String) e.getKey()) != null) {
                    o.set((String) e.getKey(), e.getValue());
                } else {
                    setOnRows(o, (String) e.getKey(), e.getValue(), option);
                }
            }
        }
        if ("delete".equals(opKey)) {
            MemoryStore.delete(t, o.getPkValue());
        } else if ("save".equals(opKey) || isStatusOp(opKey) || declared != null && declared.get("set") != null) {
            MemoryStore.save(o);
        }
    }

    /** An entry field of a declared effect is set on the rows in option "bos_listselectedrowcollection" (all rows without it). */
    private static void setOnRows(DynamicObject o, String field, Object value, OperateOption option) {
        String selected = option == null ? null : option.getVariableValue("bos_listselectedrowcollection");
        Set<String> ids = new HashSet<>();
        if (selected != null) {
            for (Object row : JSON.parseArray(selected)) {
                ids.add(String.valueOf(((JSONObject) row).get("entryPrimaryKeyValue")));
            }
        }
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    if (row.containsProperty(field) && (selected == null || ids.contains(String.valueOf(row.getPkValue())))) {
                        row.set(field, value);
                    }
                }
            }
        }
    }

    private static boolean isStatusOp(String opKey) {
        for (String[] s : STATUS) {
            if (s[0].equals(opKey)) {
                return true;
            }
        }
        return false;
    }
}
