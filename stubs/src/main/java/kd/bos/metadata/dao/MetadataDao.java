/** Stand-in of the platform class kd.bos.metadata.dao.MetadataDao: runtime entity metadata built from the schema (an entity's metadata id is its number). */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.stub.Schema;

public class MetadataDao {

    /** For MetaCategory.Entity: an EntityMetadata listing the entity's properties (without "id"); null otherwise or for an unknown id. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category != MetaCategory.Entity || id == null) {
            return null;
        }
        MainEntityType type = Schema.type(id);
        if (type == null) {
            return null;
        }
        List<EntityItem<?>> items = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!"id".equals(p.getName())) {
                items.add(new EntityItem<>(p.getName(), p.isExt()));
            }
        }
        return new EntityMetadata(items);
    }
}
