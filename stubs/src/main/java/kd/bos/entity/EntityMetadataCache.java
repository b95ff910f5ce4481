/** Stand-in of the platform class kd.bos.entity.EntityMetadataCache: serves the entity types built from schema.json (kd.bos.stub.Schema). */
package kd.bos.entity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.stub.Schema;

public class EntityMetadataCache {

    /** The type of an entity; RuntimeException for an entity the schema does not have. */
    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = Schema.type(entity);
        if (type == null) {
            throw new RuntimeException("Entity \"" + entity + "\" is not in the schema.");
        }
        return type;
    }

    /** A type of the entity with only the named properties (plus the primary key); unknown names are skipped. */
    public static MainEntityType getSubDataEntityType(String entity, Collection<String> properties) {
        MainEntityType full = getDataEntityType(entity);
        MainEntityType sub = full.copyHeader();
        for (IDataEntityProperty p : full.getProperties()) {
            if ("id".equals(p.getName()) || (properties != null && properties.contains(p.getName()))) {
                sub.registerProperty(p);
            }
        }
        return sub;
    }

    /** Stub-only: all entity types of the schema. */
    public static Collection<MainEntityType> allEntityTypes() {
        return Schema.types().values();
    }

    /** Stub-only: the preset rows of the schema, per entity. */
    public static Map<String, List<Map<String, Object>>> getPresets() {
        return Schema.presets();
    }
}
