package app.dab;

/**
 * One logo that a station's service information offers, under one of the station's DAB bearer
 * ids: LogoFetchTask collects them in LogoManager.logos, picks a station's entries by id
 * (FilterPredicate mode 1) and downloads the best one.
 */
public final class LogoEntry
{
	/** The bearer id, e.g. "dab:ce1.10a5.c221.0" (as the SI document writes it). */
	public String id;
	/** Where the logo image is served. */
	public String url;
	/** The logo's size in pixels, as the SI document states it. */
	public int width;
	public int height;
}
