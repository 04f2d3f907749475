package com.Daltalin.NancyAjram;

import android.app.Service;
import android.os.Binder;

/**
 * Binder that hands a bound client the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
