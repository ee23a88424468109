package dns;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;

import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import app.dab.service.ClientConnection;
import lookup.BrowserConnection;
import lookup.LookupException;

/**
 * Finds where a DAB station's service information (its logos among it) is served, the RadioDNS
 * way: the station's RadioDNS name "<scids>.<sid>.<eid>.<gcc>.dab.radiodns.org" has a CNAME to
 * the broadcaster's authoritative name, under which the SRV records of "_radiospi._tcp" name the
 * servers. The queries go through dnsjava, whose resolver takes its DNS server from the system
 * property "dns.server" ("host" or "host:port") when it is set, else from the system's settings.
 */
public final class RadioDnsResolver
{
	/** How long one DNS query may take, in seconds. */
	public final int timeout;

	public RadioDnsResolver(int timeout)
	{
		this.timeout = timeout;
	}

	/**
	 * Looks up the station dab:<gcc>.<eid>.<sid>.<scids> (the parts as lowercase hex, scids as a
	 * number). A name without a CNAME (the station takes no part in RadioDNS) gives a connection
	 * with neither an authoritative name nor servers; a name without SRV records, one without
	 * servers.
	 *
	 * @throws LookupException when a query gets no usable answer or a name is not valid
	 */
	public BrowserConnection lookup(String gcc, String eid, String sid, String scids) throws LookupException
	{
		String fqdn = scids + "." + sid + "." + eid + "." + gcc + ".dab.radiodns.org.";
		ExtendedResolver resolver = new ExtendedResolver();
		resolver.setTimeout(Duration.ofSeconds(timeout));

		Record[] cnames = query(resolver, fqdn, Type.CNAME);
		if (cnames == null)
		{
			return new BrowserConnection(fqdn, null, null);
		}
		String authoritativeFqdn = ((CNAMERecord) cnames[0]).getTarget().toString();

		Record[] srvs = query(resolver, "_radiospi._tcp." + authoritativeFqdn, Type.SRV);
		if (srvs == null)
		{
			return new BrowserConnection(fqdn, authoritativeFqdn, null);
		}
		ArrayList<SRVRecord> records = new ArrayList<>();
		for (Record record : srvs)
		{
			records.add((SRVRecord) record);
		}
		// RFC 2782: the lowest priority value is the server to try first.
		records.sort(Comparator.comparingInt(SRVRecord::getPriority));
		return new BrowserConnection(fqdn, authoritativeFqdn, new ClientConnection(records));
	}

	/**
	 * Runs one query. Returns its records, or null when the name or the type does not exist.
	 * Nothing is kept in dnsjava's shared cache, so a later download asks the DNS again.
	 */
	private static Record[] query(ExtendedResolver resolver, String name, int type) throws LookupException
	{
		Lookup lookup;
		try
		{
			lookup = new Lookup(name, type);
		}
		catch (TextParseException e)
		{
			throw new LookupException("not a DNS name: " + name);
		}
		lookup.setResolver(resolver);
		lookup.setCache(null);
		Record[] records = lookup.run();
		switch (lookup.getResult())
		{
			case Lookup.SUCCESSFUL:
				return records;
			case Lookup.HOST_NOT_FOUND:
			case Lookup.TYPE_NOT_FOUND:
				return null;
			default:
				throw new LookupException(Type.string(type) + " " + name + ": " + lookup.getErrorString());
		}
	}
}
