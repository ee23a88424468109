package lookup;

/**
 * A RadioDNS lookup could not be done: a DNS query got no usable answer (no reply in time, a
 * server failure) or the name to look up was not a valid DNS name.
 */
public final class LookupException extends Exception
{
	public LookupException(String message)
	{
		super(message);
	}
}
