package com.telleto.vivid.devices;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.meta.LocalService;

public class DialServiceFactory extends AnnotationLocalServiceBinder {
    @Override
    public LocalService read(Class<?> clazz) {
        return super.read(clazz);
    }
}
