package it.melmerel.stickmangolostcolors;

import javax.inject.Inject;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric's android-all holds a few classes of Android's old Apache HTTP client under
 * org.apache.http; loaded beside the httpclient jar they break it. So org.apache.http is loaded
 * whole from the class path, where the jar comes before android-all.
 */
public class ApacheHttpConfigurer extends AndroidConfigurer {
    @Inject
    public ApacheHttpConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
