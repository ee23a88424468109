package app.dab.service;

import java.util.ArrayList;

import org.xbill.DNS.SRVRecord;

/**
 * The servers of a broadcaster's service information application, as RadioDNS names them: the
 * SRV records of "_radiospi._tcp.<authoritative name>", lowest priority value (most preferred)
 * first, so the logo download takes the first one.
 */
public final class ClientConnection
{
	public final ArrayList<SRVRecord> serviceRecords;

	public ClientConnection(ArrayList<SRVRecord> serviceRecords)
	{
		this.serviceRecords = serviceRecords;
	}
}
