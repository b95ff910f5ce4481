/** Stand-in of the platform class kd.bos.metadata.entity.EntityItem: one field of an entity's metadata (key, extension flag). */
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private final String key;
    private final boolean ext;

    public EntityItem(String key, boolean ext) {
        this.key = key;
        this.ext = ext;
    }

    public String getKey() {
        return key;
    }

    public boolean isExt() {
        return ext;
    }
}
