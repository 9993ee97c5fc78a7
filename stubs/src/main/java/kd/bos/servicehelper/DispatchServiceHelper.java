// Stand-in for the host platform (kd.bos): plain in-memory call of a service by name: the replacement registered with MemoryStore.registerService.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;
import kd.bos.stub.MemoryStore;

public class DispatchServiceHelper {
    /** Calls the public method of that name and argument count on the service registered under serviceName. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // cloudId and appId are ignored in this stub, which finds the service by serviceName
        // alone; the platform routes the call by cloud and app.
        Object impl = MemoryStore.service(serviceName);
        if (impl == null) {
            throw new KDException("No service " + serviceName);
        }
        int n = params == null ? 0 : params.length;
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                try {
                    return m.invoke(impl, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new KDException(e.getCause().getMessage(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new KDException(e.getMessage(), e);
                }
            }
        }
        throw new KDException("No method " + methodName + " on service " + serviceName);
    }
}
