package de.eq3.cbcs.devicemanagement.persistence;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reflective view of the stored properties of an object: its public getters marked {@link Persistent}, in the order
 * they are stored.
 */
public class Annotated {

    private final Object object;
    /**
     * The TreeMap iterates by position, ascending. Two getters with the same position share one
     * key, so the later one found replaces the earlier, and getMethods() gives no fixed order.
     */
    private final Map<Integer, PropertyHolder> properties = new TreeMap<>();

    public Annotated(Object object) {
        this.object = object;
        // getMethods() lists only public methods, inherited ones included, so a non-public getter
        // marked Persistent is never stored.
        for (Method method : object.getClass().getMethods()) {
            if (method.isAnnotationPresent(Persistent.class)) {
                try {
                    PropertyHolder property = new PropertyHolder(method);
                    properties.put(property.getOrder(), property);
                } catch (NoSuchMethodException e) {
                    // Reached when a getter returns an enum without a public getValue().
                    throw new IllegalStateException("Enum property " + method.getName() + " has no getValue()", e);
                }
            }
        }
    }

    /** the stored properties by position, ascending */
    public Map<Integer, PropertyHolder> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    /** the value of the property of the object, in its stored type */
    public Object getValue(PropertyHolder property) {
        try {
            return property.getValue(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read property " + property.getName(), e);
        }
    }
}
