/** Stand-in of the platform class kd.bos.entity.MainEntityType: the type of an entity from the schema (table, app, display name, operation plug-ins). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private String appNumber;
    private LocaleString displayName;
    private final Map<String, List<String>> operations = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Stub-only: the app number of the entity (the app id too). */
    public String getAppNumber() {
        return appNumber;
    }

    /** Stub-only. */
    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    /** Stub-only. */
    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Stub-only: the plug-in class names registered on an operation key (empty if none). */
    public List<String> getOperationPlugins(String opKey) {
        List<String> plugins = operations.get(opKey);
        return plugins == null ? Collections.emptyList() : Collections.unmodifiableList(plugins);
    }

    /** Stub-only. */
    public void setOperationPlugins(String opKey, List<String> plugins) {
        operations.put(opKey, new ArrayList<>(plugins));
    }

    /** Stub-only: a copy with the same name, table, app, display name and operations and no properties. */
    MainEntityType copyHeader() {
        MainEntityType t = new MainEntityType(getName());
        t.setAlias(getAlias());
        t.appNumber = appNumber;
        t.displayName = displayName;
        t.operations.putAll(operations);
        return t;
    }
}
