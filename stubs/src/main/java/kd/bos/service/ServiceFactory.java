// Stand-in for the platform's kd.bos.service.ServiceFactory: services by interface.
package kd.bos.service;

import standin.Services;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return Services.get(type);
    }
}
