// Stand-in for the host platform's DispatchServiceHelper: calls to another application's micro-service.
// This project's own services run kd.imsc.dmw.mservice.<Service>Impl; the integration services ("isc")
// run on the stand-in's source database (standin.Isc); other services answer from the run's input
// (standin.Services).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import standin.Isc;
import standin.Services;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... args) {
        if ("isc".equals(cloudId)) {
            return Isc.invoke(serviceName, methodName, args);
        }
        return invoke(serviceName, methodName, args);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(serviceName, methodName, args);
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        return invoke(serviceName, methodName, args);
    }

    private static Object invoke(String serviceName, String methodName, Object[] args) {
        Class<?> own;
        try {
            own = Class.forName("kd.imsc.dmw.mservice." + serviceName + "Impl");
        } catch (ClassNotFoundException e) {
            return Services.answer(serviceName, methodName, args);
        }
        for (Method m : own.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(own.getDeclaredConstructor().newInstance(), args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " in " + own.getName());
    }
}
