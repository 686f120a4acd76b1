/*
 * Lazily created process-wide singleton that holds one object, the comm device stored by
 * AccessPointCommDevice.start(); getInstance is synchronized, while the setter and getter are not.
 */
package de.eq3.cbcs.lib.remotecommadapter;

/**
 * Singleton holding the comm device instance shared with
 * Vertx components.
 */
public class CommDeviceHolder<T> {

    private T object;
    private static CommDeviceHolder instance;

    private CommDeviceHolder() {
    }

    public static synchronized CommDeviceHolder getInstance() {
        if (instance == null)
            instance = new CommDeviceHolder();

        return instance;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }
}
