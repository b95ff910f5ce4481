/*
 * Immutable old and new value pair for one changed organization property. Either value may be
 * null, and toString prints both, e.g. {oldValue=false, newValue=true}.
 */
package kd.bos.org.opplugin.model;

/**
 * 组织属性的变更数据：变更前的值与变更后的值
 *
 */
public class OrgChangeData {

    /**
     * 变更前的值
     */
    private final Object oldValue;
    /**
     * 变更后的值
     */
    private final Object newValue;

    public OrgChangeData(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        return "{oldValue=" + oldValue + ", newValue=" + newValue + "}";
    }
}
