/*
 * Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE (served by no registry here).
 * The app only constructs it for an endpoint (WeatherHelper) and never makes a call, so it only
 * keeps the endpoint URL.
 */
package org.ksoap2.transport;

public class HttpTransportSE {

	protected String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}
}
