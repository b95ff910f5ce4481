/** Stand-in of the platform class kd.bos.service.lookup.ServiceLookup: finds an app's service; here DispatchService, invoked in-process by reflection. */
package kd.bos.service.lookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.KDBizException;
import kd.bos.service.DispatchService;

public class ServiceLookup {

    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> serviceClass, String appId) {
        if (serviceClass == DispatchService.class) {
            DispatchService service = ServiceLookup::dispatch;
            return (T) service;
        }
        throw new IllegalArgumentException("no such service in the platform stand-in: " + serviceClass);
    }

    private static Object dispatch(String factory, String serviceName, String methodName, Object... args)
            throws Exception {
        Object[] callArgs = args == null ? new Object[0] : args;
        Class<?> factoryClass = Class.forName(factory.trim());
        Method getService = factoryClass.getMethod("getService", String.class);
        if (!Modifier.isStatic(getService.getModifiers())) {
            throw new KDBizException("getService of " + factory + " is not static");
        }
        Object service = unwrap(() -> getService.invoke(null, serviceName));
        if (service instanceof Class) {
            service = ((Class<?>) service).getDeclaredConstructor().newInstance();
        }
        if (service == null) {
            throw new KDBizException("service " + serviceName + " not found by " + factory);
        }
        Method target = findMethod(service.getClass(), methodName, callArgs);
        if (target == null) {
            throw new KDBizException("method " + methodName + " with " + callArgs.length
                + " arguments not found on service " + serviceName);
        }
        Object receiver = service;
        target.setAccessible(true);
        return unwrap(() -> target.invoke(receiver, callArgs));
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < params.length && fits; i++) {
                fits = args[i] == null ? !params[i].isPrimitive() : box(params[i]).isInstance(args[i]);
            }
            if (fits) {
                return method;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) return Long.class;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }

    private interface Call {
        Object call() throws Exception;
    }

    private static Object unwrap(Call call) throws Exception {
        try {
            return call.call();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw e;
        }
    }
}
