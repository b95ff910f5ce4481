/** Stand-in of the platform class kd.bos.servicehelper.QueryServiceHelper: flat-row queries on the in-memory store (kd.bos.stub.Query). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return toCollection(entity, Query.run(entity, selectFields, filters, orderBy, -1));
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = toCollection(entity, Query.run(entity, selectFields, filters, null, 1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.matchKeys(entity, filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy, int top) {
        return toDataSet(Query.run(entity, selectFields, filters, orderBy, top));
    }

    /** Stub-only: a query result as a DataSet of Rows. */
    public static DataSet toDataSet(Query.Result result) {
        List<Row> rows = new ArrayList<>();
        for (Object[] r : result.rows) {
            rows.add(new Row(Query.rowMap(result, r)));
        }
        return new DataSet(rows);
    }

    /** Query rows as DynamicObjects of an ad-hoc type whose properties are the select names. */
    private static DynamicObjectCollection toCollection(String entity, Query.Result result) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < result.names.size(); i++) {
            rowType.registerProperty(new DynamicSimpleProperty(result.names.get(i), result.types.get(i), null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object[] r : result.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < r.length; i++) {
                row.set(result.names.get(i), r[i]);
            }
            rows.add(row);
        }
        return rows;
    }
}
