package de.eq3.cbcs.devicemanagement.persistence;

import java.lang.reflect.Method;

/**
 * One stored property of an object: the getter marked {@link Persistent}, its position and the type it is stored as
 * ("String", "int", "long", "byte", "boolean", ...). An enum is stored as the result of its {@code getValue()}.
 */
public class PropertyHolder {

    private final String name;
    private final int order;
    private final Method getter;
    /** getValue() of the enum the getter returns, null for other values */
    private final Method enumValueGetter;
    private final String type;

    PropertyHolder(Method getter) throws NoSuchMethodException {
        this.name = getter.getName();
        // Assumes the getter carries Persistent, as Annotated checks; without it this throws
        // NullPointerException.
        this.order = getter.getAnnotation(Persistent.class).value();
        this.getter = getter;
        Class<?> returnType = getter.getReturnType();
        if (returnType.isEnum()) {
            // Finds only a public getValue(), inherited ones included; otherwise
            // NoSuchMethodException, which Annotated turns into IllegalStateException.
            this.enumValueGetter = returnType.getMethod("getValue");
            // The stored type is that of getValue(), so an enum whose getValue() returns int is
            // stored as "int".
            this.type = enumValueGetter.getReturnType().getSimpleName();
        } else {
            this.enumValueGetter = null;
            this.type = returnType.getSimpleName();
        }
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public String getType() {
        return type;
    }

    /** the value of the property of the object, in its stored type */
    Object getValue(Object object) throws ReflectiveOperationException {
        Object value = getter.invoke(object);
        // A null enum stays null rather than calling getValue() on nothing.
        if (enumValueGetter != null && value != null) {
            value = enumValueGetter.invoke(value);
        }
        return value;
    }

    @Override
    public String toString() {
        return order + ": " + name + " (" + type + ")";
    }
}
