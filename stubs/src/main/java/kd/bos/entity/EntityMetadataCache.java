// Stand-in for the host platform (kd.bos): plain in-memory metadata, read from the schema files schema/<entity>.json.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType t = CACHE.get(number);
        if (t == null) {
            t = read(number);
            CACHE.put(number, t);
        }
        return t;
    }

    private static MainEntityType read(String number) {
        JSONObject js = JSON.parseObject(text("schema/" + number + ".json"), Feature.OrderedField);
        MainEntityType t = new MainEntityType(number);
        t.table = js.getString("table");
        t.addProperty(new LongProp("id"));
        fill(t, t, js);
        JSONObject names = js.getJSONObject("names");
        if (names != null) {
            for (String key : names.keySet()) {
                setName(t, key, names.getString(key));
                for (EntityType e : t.allEntities.values()) {
                    setName(e, key, names.getString(key));
                }
            }
        }
        addAll(t.formPlugins, js, "formPlugins");
        addAll(t.listPlugins, js, "listPlugins");
        putAll(t.items, js.getJSONObject("items"));
        putAll(t.splitRowPlugins, js.getJSONObject("splitRowPlugin"));
        JSONObject ops = js.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                t.operations.put(key, ops.getJSONObject(key));
            }
        }
        return t;
    }

    private static void fill(MainEntityType main, EntityType t, JSONObject js) {
        JSONObject fields = js.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                t.addProperty(newProperty(key, fields.getString(key)));
            }
        }
        JSONObject entries = js.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntryType e = new EntryType(key);
                e.setParent(t);
                e.addProperty(new LongProp("id"));
                e.addProperty(new IntegerProp("seq"));
                main.allEntities.put(key, e);
                t.addProperty(new EntryProp(key, e));
                fill(main, e, entries.getJSONObject(key));
            }
        }
    }

    /** A property of a schema field type: text, integer, long, decimal, boolean, date, basedata:x, attachment. */
    static DynamicProperty newProperty(String key, String type) {
        if (type.startsWith("basedata:")) {
            return new BasedataProp(key, type.substring(9));
        }
        if (type.equals("attachment")) {
            EntryType row = new EntryType(key);
            row.addProperty(new LongProp("id"));
            row.addProperty(new BasedataProp("fbasedataId", "bos_attachment"));
            return new MulBasedataProp(key, row);
        }
        // Any schema type not matched here, such as a combo, becomes a plain TextProp, while the
        // platform has its own property class for each field kind.
        switch (type) {
            case "integer":
                return new IntegerProp(key);
            case "long":
                return new LongProp(key);
            case "decimal":
                return new DecimalProp(key);
            case "boolean":
                return new BooleanProp(key);
            case "date":
                return new DateTimeProp(key);
            default:
                return new TextProp(key);
        }
    }

    private static void setName(EntityType t, String key, String name) {
        DynamicProperty p = t.getProperty(key);
        if (p != null && p.getName().equals(key)) {
            p.setDisplayName(name);
        }
    }

    private static void addAll(java.util.List<String> to, JSONObject js, String key) {
        if (js.getJSONArray(key) != null) {
            to.addAll(js.getJSONArray(key).toJavaList(String.class));
        }
    }

    private static void putAll(Map<String, String> to, JSONObject js) {
        if (js != null) {
            for (String key : js.keySet()) {
                to.put(key, js.getString(key));
            }
        }
    }

    private static String text(String resource) {
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new KDBizException("No schema file " + resource);
        }
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
