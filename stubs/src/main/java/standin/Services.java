// Part of the stand-in platform: finds service implementations registered under META-INF/services.
package standin;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public final class Services {

    /** Where the platform's registry looks for a service named by its simple interface name. */
    private static final String[] PACKAGES = {"kd.bos.nocode.mservice.", "kd.bos.nocode.wf.", "kd.bos.nocode.",
        "kd.bos.nocode.restapi.service.wf.", "kd.bos.nocode.restapi.api."};

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private Services() {
    }

    public static Class<?> find(String name) {
        if (name.contains(".")) {
            return load(name);
        }
        for (String pkg : PACKAGES) {
            Class<?> type = load(pkg + name);
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Class<T> type) {
        return (T) INSTANCES.computeIfAbsent(type, t -> {
            Iterator<?> found = ServiceLoader.load(t).iterator();
            if (!found.hasNext()) {
                throw new IllegalStateException("no service registered for " + t.getName());
            }
            return found.next();
        });
    }
}
