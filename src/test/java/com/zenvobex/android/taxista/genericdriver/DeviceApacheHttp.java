package com.zenvobex.android.taxista.genericdriver;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Host fix: the app's Apache HTTP client runs whole from its own library, as it does on a device. The Android jar keeps
 * a few old org.apache.http classes (its SSLSocketFactory among them) that would stand in for the library's and break
 * every https request. Registered for every run in META-INF/services.
 */
public class DeviceApacheHttp extends AndroidConfigurer {
    /**
     * This constructor is the one the configurer is built with.
     */
    public DeviceApacheHttp(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        // Classes under org.apache.http. are loaded as they are rather than instrumented. That way
        // the library's own copies win over the Android jar's.
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
