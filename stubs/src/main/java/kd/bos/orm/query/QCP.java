/** Stand-in of the platform class kd.bos.orm.query.QCP: the comparison operator names QFilter takes. */
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String like = "like";
}
