// Stand-in for the host platform's API: only the members that the plugin calls.
package com.valtarex.mtp.core.generic.service;

import java.util.Map;

/**
 * Hands out the host's domain services by their path.
 */
public class DomainServiceFactory {

    private final Map<String, DomainService> services;

    public DomainServiceFactory(Map<String, DomainService> services) {
        this.services = services;
    }

    /**
     * Returns the service at path, or null where the host serves nothing there.
     */
    public DomainService get(String path) {
        return services.get(path);
    }
}
