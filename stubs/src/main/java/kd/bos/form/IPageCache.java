/* Stand-in for the host platform's page cache of a form. */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void put(java.util.Map<String, String> values);

    String getBigObject(String key);
}
