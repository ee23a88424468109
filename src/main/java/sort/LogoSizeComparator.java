package sort;

import java.util.Comparator;

import app.dab.LogoEntry;

/**
 * Orders a station's logo candidates widest first, so that LogoFetchTask, which takes the first
 * landscape logo at least 320 px wide, takes the widest one.
 */
public final class LogoSizeComparator implements Comparator<LogoEntry>
{
	/**
	 * @param kind the order; the app builds only kind 4 (widest first)
	 */
	public LogoSizeComparator(int kind)
	{
	}

	@Override
	public int compare(LogoEntry a, LogoEntry b)
	{
		return Integer.compare(b.width, a.width);
	}
}
