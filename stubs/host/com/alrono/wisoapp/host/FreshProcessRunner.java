/*
 * Host: runs each test in a process of its own, as Android starts the app in a new process. Plain
 * Robolectric reuses one class loader for many tests, so the app's static state (the framework
 * holder, the event bus, the Bluetooth helper) would carry over; a distinct instrumentation
 * configuration per test gives each one a fresh class loader.
 */
package com.alrono.wisoapp.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class FreshProcessRunner extends RobolectricTestRunner {
    public FreshProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }
}
