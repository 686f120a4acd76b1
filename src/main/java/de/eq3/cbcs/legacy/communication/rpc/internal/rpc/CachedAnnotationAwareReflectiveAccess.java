/*
 * Turns an object into an RpcStruct by reading its fields that carry RpcName, leaving out null
 * values. The list of such fields is found once for each runtime class and kept in a concurrent
 * map, so threads that serialize at the same time share it. Only fields the class itself declares
 * are looked up, not inherited ones.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcName;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes the fields annotated with {@link RpcName} as struct members (null fields are left out); the annotated fields
 * of each class are looked up once.
 */
public class CachedAnnotationAwareReflectiveAccess implements IFieldAccess {

  /**
   * computeIfAbsent on this ConcurrentHashMap runs the field lookup once per class.
   */
  private final Map<Class<?>, List<Field>> fields = new ConcurrentHashMap<>();

  @Override
  public RpcStruct getFields(Object object) {
    RpcStruct struct = new RpcStruct();
    // The key is the runtime class, so a subclass gets its own entry that holds only its own
    // declared fields.
    for (Field field : fields.computeIfAbsent(object.getClass(), CachedAnnotationAwareReflectiveAccess::annotatedFields)) {
      try {
        Object value = field.get(object);
        if (value != null) {
          // Members follow the order of getDeclaredFields, which the JDK does not fix.
          struct.put(field.getAnnotation(RpcName.class).value(), value);
        }
      }
      catch (IllegalAccessException e) {
        // getFields declares no checked exception, so the access failure is rethrown unchecked.
        throw new IllegalStateException(e);
      }
    }
    return struct;
  }

  private static List<Field> annotatedFields(Class<?> type) {
    List<Field> annotated = new ArrayList<>();
    for (Field field : type.getDeclaredFields()) {
      if (field.isAnnotationPresent(RpcName.class)) {
        // This is done once at lookup, so later reads of private fields on every call need no
        // further access change.
        field.setAccessible(true);
        annotated.add(field);
      }
    }
    return annotated;
  }
}
