// Stand-in for the host platform's IClientViewProxy: actions and property changes sent to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void setFieldProperty(String key, String property, Object value);

    void setEntryProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String method, Object... args);
}
