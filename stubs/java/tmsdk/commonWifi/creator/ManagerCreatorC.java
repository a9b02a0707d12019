// Stands in for the WiFi SDK's manager factory (served by no registry): one manager of each class
// per process.
package tmsdk.commonWifi.creator;

import java.util.HashMap;
import java.util.Map;

public final class ManagerCreatorC {
    private static final Map<Class<?>, Object> managers = new HashMap<>();

    private ManagerCreatorC() {
    }

    public static synchronized <T> T getManager(Class<T> cls) {
        Object manager = managers.get(cls);
        if (manager == null) {
            try {
                manager = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(cls.getName(), e);
            }
            managers.put(cls, manager);
        }
        return cls.cast(manager);
    }
}
