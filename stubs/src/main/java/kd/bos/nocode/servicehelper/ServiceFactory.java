// Stand-in for the platform's kd.bos.nocode.servicehelper.ServiceFactory: services by interface name.
package kd.bos.nocode.servicehelper;

import standin.Services;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        Class<?> type = Services.find(serviceName);
        if (type == null) {
            throw new IllegalArgumentException("unknown service: " + serviceName);
        }
        return Services.get(type);
    }
}
