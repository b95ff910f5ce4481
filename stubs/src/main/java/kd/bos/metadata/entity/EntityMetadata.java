/** Stand-in of the platform class kd.bos.metadata.entity.EntityMetadata: an entity's design metadata, here just its items (fields). */
package kd.bos.metadata.entity;

import java.util.List;

public class EntityMetadata {

    private final List<EntityItem<?>> items;

    public EntityMetadata(List<EntityItem<?>> items) {
        this.items = items;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
