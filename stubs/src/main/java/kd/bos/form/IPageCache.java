/** Stand-in of the platform interface kd.bos.form.IPageCache: a form page's string key/value cache. */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
