/*
 * Stand-in for the host platform's service dispatch: the service's class comes from the registry
 * (src/main/resources/registry.json, "services": {name: {"class", "method"}}); its method is called with the
 * arguments on a new instance.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    /**
     * cloudId and appId are ignored here: the service is found by name in the registry and its
     * method by name and argument count alone, while the platform routes the call to the named
     * cloud and app.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        JSONObject service = registry().getJSONObject("services").getJSONObject(serviceName);
        if (service == null) {
            throw new KDBizException("no service " + serviceName);
        }
        try {
            Class<?> type = Class.forName(service.getString("class"));
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new KDBizException("no method " + methodName + " in service " + serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
    }

    public static JSONObject registry() {
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("registry.json")) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
