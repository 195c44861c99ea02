package com.telleto.vivid.devices;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.model.meta.LocalService;

/**
 * Reads the UPnP service of a renderer class. jUPnP's binder reads @UpnpService only from the class
 * it is given, and a renderer inherits it (from AbstractAVTransportService), so this reads the class
 * up the hierarchy that carries it.
 */
public class DialServiceFactory extends AnnotationLocalServiceBinder {
    @Override
    public LocalService read(Class<?> clazz) {
        Class<?> annotated = clazz;
        while (!annotated.isAnnotationPresent(UpnpService.class) && annotated.getSuperclass() != null)
            annotated = annotated.getSuperclass();
        return super.read(annotated);
    }
}
