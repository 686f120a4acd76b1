package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcName;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls the service method whose {@link RpcName} is the requested method name and whose parameter types take the
 * request's parameters (so overloads are told apart by their arguments; an XML-RPC array fits any array type whose
 * element type takes every element). A thrown exception, an unknown method or unfitting arguments give a fault.
 */
public class AnnotationAwareRpcHandler {

  private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(AnnotationAwareRpcHandler.class);
  /**
   * A marker no real argument can equal, returned when a value does not fit a parameter type.
   */
  private static final Object NO_FIT = new Object();

  private final List<Object> services = new ArrayList<>();

  public void addService(Object service) {
    services.add(service);
  }

  public RpcResponse execute(RpcRequest request) {
    Object[] params = request.getParams();
    // Services are searched in the order they were added; the first fitting method is called.
    // getMethods has no fixed order, so which of two fitting overloads wins is not defined.
    for (Object service : services) {
      for (Method method : service.getClass().getMethods()) {
        RpcName name = method.getAnnotation(RpcName.class);
        // The count must match exactly; varargs methods get no special treatment.
        if (name == null || !name.value().equals(request.getMethodName()) || method.getParameterCount() != params.length) {
          continue;
        }
        Object[] args = new Object[params.length];
        // The loop stops at the first unfitting argument, once args is null.
        for (int i = 0; i < params.length && args != null; i++) {
          args[i] = convert(params[i], method.getParameterTypes()[i]);
          if (args[i] == NO_FIT) {
            args = null;
          }
        }
        if (args == null) {
          continue;
        }
        try {
          return new RpcResponse(method.invoke(service, args), false);
        }
        catch (InvocationTargetException e) {
          logger.debug("XML-RPC method {} failed", request.getMethodName(), e.getCause());
          return RpcResponse.fault(e.getCause().toString());
        }
        catch (IllegalAccessException e) {
          return RpcResponse.fault(e.toString());
        }
      }
    }
    return RpcResponse.fault("Unknown method or wrong arguments: " + request.getMethodName());
  }

  private static Object convert(Object value, Class<?> type) {
    // XML-RPC arrays arrive as Object[], so a typed array is built, e.g. String[] from {"a","b"}.
    if (type.isArray() && value instanceof Object[]) {
      Object[] values = (Object[]) value;
      Object array = Array.newInstance(type.getComponentType(), values.length);
      for (int i = 0; i < values.length; i++) {
        // One unfitting element rejects the whole array.
        Object element = convert(values[i], type.getComponentType());
        if (element == NO_FIT) {
          return NO_FIT;
        }
        Array.set(array, i, element);
      }
      return array;
    }
    // wrap() maps primitives to wrappers, so an int parameter takes an Integer; null never fits,
    // not even an object parameter.
    return MethodType.methodType(type).wrap().returnType().isInstance(value) ? value : NO_FIT;
  }
}
