/** Stand-in of the platform's form data model (kd.bos.entity.datamodel.IDataModel implementation): field values in a map. */
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataModel implements IDataModel {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DataModel() {
    }

    public DataModel(Map<String, Object> values) {
        if (values != null) {
            this.values.putAll(values);
        }
    }

    /** The value set for the key, or null. */
    @Override
    public Object getValue(String key) {
        return values.get(key);
    }
}
