package com.lanratra.ibraceletplus.rtco;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the Apache HTTP client (httpclient 4.5, as the app's DefaultHttpClient calls
 * it) loaded whole from the class path: android-all holds a few org.apache.http classes of its own
 * (SSLSocketFactory among them) that don't fit httpclient's, and an HTTPS request fails on them.
 */
public class HostTestRunner extends RobolectricTestRunner {
	public HostTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Each test's class loader leaves every org.apache.http class to the parent loader, so
		// httpclient's own classes are used and none come from android-all.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
