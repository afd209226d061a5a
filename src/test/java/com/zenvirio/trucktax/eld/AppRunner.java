package com.zenvirio.trucktax.eld;

import com.zenvirio.stubs.server.EldServerStub;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that first starts the backend stand-in (stubs/server) on a free port of this
 * machine and points the app at it through the "eld.baseUrl" setting, before the app is loaded
 * (and the OBD unit's addresses at this machine through "eld.deviceHost" and "eld.p2pHost").
 * The stand-in and this runner stay outside Robolectric's sandbox, so tests see the one server.
 */
public class AppRunner extends RobolectricTestRunner {
    public static final EldServerStub server = EldServerStub.start(0);

    static {
        System.setProperty("eld.baseUrl", "http://127.0.0.1:" + server.port() + "/app/");
        if (System.getProperty("eld.deviceHost") == null) { // no run reaches the device's fixed address
            System.setProperty("eld.deviceHost", "127.0.0.1");
        }
        System.setProperty("eld.p2pHost", "127.0.0.1"); // nor the Wi-Fi Direct group's addresses
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.zenvirio.stubs.server")
                .doNotAcquireClass(AppRunner.class)
                .build();
    }
}
