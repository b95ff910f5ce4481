/** Stand-in of the platform interface kd.bos.db.ResultSetHandler: reads the java.sql.ResultSet of DB.query. */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
