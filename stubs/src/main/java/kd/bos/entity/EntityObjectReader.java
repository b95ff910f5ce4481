/** Stand-in of the platform class kd.bos.entity.EntityObjectReader: the design-time entity objects of schema entities (the entity number is their id and "dentityid"). */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.stub.Schema;

public class EntityObjectReader {

    /** Entity objects (id, number, dentityid) keyed by id, for the numbers the schema knows. */
    public static Map<Object, DynamicObject> loadEntityObjectsFromCache(List<String> fields, String[] numbers) {
        DynamicObjectType type = new DynamicObjectType("bos_entityobject");
        type.registerProperty(new DynamicSimpleProperty("id", String.class, ""));
        type.registerProperty(new DynamicSimpleProperty("number", String.class, ""));
        type.registerProperty(new DynamicSimpleProperty("dentityid", String.class, ""));
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        if (numbers == null) {
            return result;
        }
        for (String number : numbers) {
            if (number == null || Schema.type(number) == null) {
                continue;
            }
            DynamicObject obj = new DynamicObject(type);
            obj.set("id", number);
            obj.set("number", number);
            obj.set("dentityid", number);
            obj.getDataEntityState().setFromDatabase(true);
            result.put(number, obj);
        }
        return result;
    }
}
