package com.telleto.vivid.devices;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.LocalService;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ServiceManager extends DefaultServiceManager {
    public ServiceManager(LocalService service, Class serviceClass) {
        super(service, serviceClass);
    }
}
