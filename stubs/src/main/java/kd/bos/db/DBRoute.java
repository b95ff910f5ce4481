/** Stand-in of the platform class kd.bos.db.DBRoute: names a database route; the stand-in has one in-memory database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("basedata");

    /**
     * The route key is dropped here; the platform's DBRoute keeps it to choose the database.
     */
    public DBRoute(String routeKey) {
    }
}
