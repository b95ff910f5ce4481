/** Stand-in support class kd.bos.stub.Schema (not a platform class): reads /schema.json from the classpath and builds the MainEntityTypes and preset rows. */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public final class Schema {

    private static final String RESOURCE = "/schema.json";
    private static final int DEFAULT_MAX_LENGTH = 255;

    private static volatile Schema instance;

    private final Map<String, MainEntityType> types = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> presets = new LinkedHashMap<>();

    private Schema() {
    }

    /** The entity types by name (schema order). */
    public static Map<String, MainEntityType> types() {
        return get().types;
    }

    /** The type of an entity, or null if the schema does not have it. */
    public static MainEntityType type(String entity) {
        return entity == null ? null : get().types.get(entity);
    }

    /** The preset rows per entity (property -> value, numbers as Long). */
    public static Map<String, List<Map<String, Object>>> presets() {
        return get().presets;
    }

    private static Schema get() {
        Schema s = instance;
        if (s == null) {
            synchronized (Schema.class) {
                s = instance;
                if (s == null) {
                    s = load();
                    instance = s;
                }
            }
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    private static Schema load() {
        Map<String, Object> root;
        try (InputStream in = Schema.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("schema.json is not on the classpath");
            }
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.USE_LONG_FOR_INTS, true);
            root = mapper.readValue(in, LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read schema.json: " + e.getMessage(), e);
        }
        Schema schema = new Schema();
        Map<String, Object> entities = (Map<String, Object>) root.getOrDefault("entities", Collections.emptyMap());
        for (Map.Entry<String, Object> e : entities.entrySet()) {
            schema.types.put(e.getKey(), buildEntity(e.getKey(), (Map<String, Object>) e.getValue()));
        }
        Map<String, Object> rows = (Map<String, Object>) root.getOrDefault("presets", Collections.emptyMap());
        for (Map.Entry<String, Object> e : rows.entrySet()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object row : (List<Object>) e.getValue()) {
                list.add(Collections.unmodifiableMap((Map<String, Object>) row));
            }
            schema.presets.put(e.getKey(), Collections.unmodifiableList(list));
        }
        return schema;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType buildEntity(String name, Map<String, Object> def) {
        MainEntityType type = new MainEntityType(name);
        type.setAlias(str(def.get("table")));
        type.setAppNumber(str(def.get("app")));
        if (def.get("name") != null) {
            type.setDisplayName(new LocaleString(Collections.singletonMap("zh_CN", str(def.get("name")))));
        }
        addProperties(type, (Map<String, Object>) def.get("properties"));
        Map<String, Object> ops = (Map<String, Object>) def.get("operations");
        if (ops != null) {
            for (Map.Entry<String, Object> op : ops.entrySet()) {
                List<String> plugins = new ArrayList<>();
                for (Object p : (List<Object>) op.getValue()) {
                    plugins.add(str(p));
                }
                type.setOperationPlugins(op.getKey(), plugins);
            }
        }
        return type;
    }

    /** Registers "id" (column fid) and then the listed properties. */
    @SuppressWarnings("unchecked")
    private static void addProperties(DynamicObjectType type, Map<String, Object> props) {
        LongProp id = new LongProp("id");
        id.setAlias("fid");
        type.registerProperty(id);
        if (props == null) {
            return;
        }
        for (Map.Entry<String, Object> e : props.entrySet()) {
            String name = e.getKey();
            if ("id".equals(name)) {
                continue;
            }
            Map<String, Object> def = (Map<String, Object>) e.getValue();
            String kind = str(def.get("type"));
            DynamicProperty prop;
            String column = "f" + name.toLowerCase();
            switch (kind == null ? "" : kind) {
                case "text":
                    prop = new TextProp(name, maxLength(def));
                    break;
                case "multilang":
                    prop = new MuliLangTextProp(name, maxLength(def));
                    break;
                case "long":
                    prop = new LongProp(name);
                    break;
                case "int":
                    prop = new IntegerProp(name);
                    break;
                case "boolean":
                    prop = new BooleanProp(name, Boolean.TRUE.equals(def.get("default")));
                    break;
                case "date":
                    prop = new DateTimeProp(name);
                    break;
                case "decimal":
                    prop = new DecimalProp(name);
                    break;
                case "ref":
                    prop = new BasedataProp(name, str(def.get("entity")));
                    column = "f" + name.toLowerCase() + "id";
                    break;
                case "entry": {
                    EntryType itemType = new EntryType(name, str(def.get("table")), str(def.get("fk")));
                    addProperties(itemType, (Map<String, Object>) def.get("properties"));
                    prop = new EntryProp(name, itemType);
                    column = str(def.get("table"));
                    break;
                }
                default:
                    throw new IllegalStateException("schema.json: property " + type.getName() + "." + name
                            + " has unknown type \"" + kind + "\"");
            }
            if (def.get("column") != null) {
                column = str(def.get("column"));
            }
            prop.setAlias(column);
            prop.setExt(Boolean.TRUE.equals(def.get("ext")));
            if (def.get("name") != null) {
                prop.setDisplayName(new LocaleString(Collections.singletonMap("zh_CN", str(def.get("name")))));
            }
            type.registerProperty(prop);
        }
    }

    private static int maxLength(Map<String, Object> def) {
        Object v = def.get("maxLength");
        return v instanceof Number ? ((Number) v).intValue() : DEFAULT_MAX_LENGTH;
    }

    private static String str(Object v) {
        return v == null ? null : v.toString();
    }
}
