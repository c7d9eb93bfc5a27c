/*
 * Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE (served by no registry here).
 * The app only constructs it for an endpoint (WeatherHelper) and never makes a call with it.
 */
package org.ksoap2.transport;

public class HttpTransportSE {

	/**
	 * The url is dropped here, unlike ksoap2, which keeps it as the endpoint.
	 */
	public HttpTransportSE(String url) {
	}
}
