package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * Replacement for Cling's bound Android service (no registry serves Cling): while it lives it holds a
 * {@link Registry} of the devices found and a {@link ControlPoint} that searches for them over SSDP.
 */
public class AndroidUpnpServiceImpl extends Service {
    private Registry registry;
    private ControlPoint controlPoint;

    private final class Binding extends Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }

    private final IBinder binder = new Binding();

    @Override
    public void onCreate() {
        super.onCreate();
        registry = new Registry(createConfiguration());
        controlPoint = new ControlPoint(registry);
    }

    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
