package com.telleto.vivid.devices;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.state.StateVariableValue;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The service manager of a renderer this app drives: the renderer fires its LastChange each time
 * its state changes, and every one of those events reaches the service's subscribers. (jUPnP
 * moderates LastChange to one event per 200 ms and drops the rest, which would lose "playing" when
 * it follows "loading" at once; so the values go out unmoderated, read as they are when fired.)
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ServiceManager extends DefaultServiceManager {
    public ServiceManager(LocalService service, Class serviceClass) {
        super(service, serviceClass);
    }

    @Override
    protected Collection<StateVariableValue> getCurrentState(String[] variableNames) throws Exception {
        Collection<StateVariableValue> values = new ArrayList<>();
        for (Object value : super.getCurrentState(variableNames)) {
            StateVariable variable = ((StateVariableValue) value).getStateVariable();
            values.add(new StateVariableValue(new StateVariable(variable.getName(), variable.getTypeDetails()), value.toString()));
        }
        return values;
    }
}
