package lookup;

import app.dab.service.ClientConnection;

/**
 * What a RadioDNS lookup found for one DAB service: the RadioDNS name it looked up, the
 * broadcaster's authoritative name it points to and the servers of the broadcaster's service
 * information (SPI) application.
 */
public final class BrowserConnection
{
	private final String fqdn;
	private final String authoritativeFqdn;
	private final ClientConnection clientConnection;

	public BrowserConnection(String fqdn, String authoritativeFqdn, ClientConnection clientConnection)
	{
		this.fqdn = fqdn;
		this.authoritativeFqdn = authoritativeFqdn;
		this.clientConnection = clientConnection;
	}

	/** The RadioDNS name of the service, e.g. "0.c221.10a5.ce1.dab.radiodns.org.". */
	public String getFqdn()
	{
		return fqdn;
	}

	/** The name the RadioDNS name's CNAME points to (trailing dot kept); null without a CNAME. */
	public String getAuthoritativeFqdn()
	{
		return authoritativeFqdn;
	}

	/** The SPI servers (SRV records) under the authoritative name; null when there are none. */
	public ClientConnection getClientConnection()
	{
		return clientConnection;
	}
}
