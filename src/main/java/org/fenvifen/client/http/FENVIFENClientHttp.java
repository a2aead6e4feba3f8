package org.fenvifen.client.http;

import org.fenvifen.client.FENVIFENClient;

/* The client that reaches the platform over HTTP */
public class FENVIFENClientHttp extends FENVIFENClient {

	/* The platform's base URL, e.g. http://localhost:8080 */
	private String fenviFenServletUrl;

	/**
	 * A bad or dead URL is not caught here. The lobby calls then return their failure values
	 * instead.
	 */
	public FENVIFENClientHttp(final String fenviFenServletUrl) {
		this.fenviFenServletUrl = fenviFenServletUrl;
	}

	public String getFENVIFENServletUrl() {
		return this.fenviFenServletUrl;
	}

	/* Call LobbyMgrHttp.refreshURL() afterwards so the lobby uses the new URL */
	public void setFENVIFENServletUrl(final String fenviFenServletUrl) {
		this.fenviFenServletUrl = fenviFenServletUrl;
	}
}
