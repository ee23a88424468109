/*
 * Holds the state shared by the logo jobs and their fetch tasks, along with helpers for ids and
 * redirects. The tasks use the logos list and pendingUrls set under each collection's own lock,
 * the jobs update statuses under its lock, and each job run releases a permit when it ends. gcc
 * and bearerId build the identifiers used both for the DNS lookup and for matching parsed logo
 * entries.
 */
package app.dab;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.PlayerActivity;

import java.io.IOException;
import java.lang.ref.Reference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Semaphore;

import util.AppLog;

public final class LogoManager
{
	public final Context context;
    /**
     * Filled by fetch tasks with one entry per logo and dab bearer; users lock on the list itself.
     * The constructor replaces this initial list with another empty one.
     */
    public ArrayList<LogoEntry> logos = new ArrayList<>();
	/**
	 * SI URLs already claimed for fetching; nothing here removes them, so each URL is fetched at
	 * most once per manager.
	 */
	public final HashSet<String> pendingUrls = new HashSet<>();
	public final Semaphore permits = new Semaphore(20); // limit to 20 parallel jobs
	public final AudioStateSnapshot stats;
	/**
	 * Maps a station key such as e1_10a5 to its status, FINISHED or RETRY as written by the jobs;
	 * its size becomes the total in progress messages.
	 */
	public final HashMap<String, String> statuses;
	public final HashMap<String, EnsembleLogoJob> jobs;

	public final String appVersion;
	public final String appEdition;

	public LogoManager(Context context)
	{
		AudioStateSnapshot progressStats = new AudioStateSnapshot();
    	progressStats.stopped = false;
    	stats = progressStats;
    	statuses = new HashMap<>();
    	jobs = new HashMap<>();
    	
		this.context = context;
		String tmpAppVersion;
		String tmpAppEdition;
        try
        {
			tmpAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			tmpAppEdition = context.getString(R.string.app_edition);
        }
        catch (Exception e)
        {
        	// If the package info or the edition string cannot be read, the version falls back to
        	// unknown and the edition to null.
        	tmpAppVersion = "unknown";
        	tmpAppEdition = null;
        }
		appVersion = tmpAppVersion;
		appEdition = tmpAppEdition;
       	logos = new ArrayList<>();
	}

	/**
	 * The first hex digit of sid followed by ecc as two lowercase hex digits. Example: sid 0x10A5
	 * with ecc 0xE1 gives "1e1".
	 */
	public static String gcc(int sid, byte ecc)
	{
		String key = String.format("%04X", sid).toLowerCase();
		
		String eccStr = String.format("%02X", ecc).toLowerCase();
		
		return key.substring(0, 1) + eccStr;
	}
	
	/**
	 * Example: ecc 0xE1, sid 0x10A5, eid 0xC221 and scids 0 give "dab:1e1.c221.10a5.0", the same
	 * form as the bearer ids read from the SI document.
	 */
	public static String bearerId(byte ecc, int sid, int scids, short eid)
	{
		String sidStr = String.format("%04X", sid).toLowerCase();
		// A negative short eid such as (short)0xC221 still prints as c221, because Formatter
		// renders byte and short values as unsigned in hex.
		String eidStr = String.format("%04X", eid).toLowerCase();
		String id = "dab:" + gcc(sid, ecc) + "." + eidStr + "." + sidStr + "." + scids;
		return id;
	}
	
	/**
	 * Follows only 301 and 302, at most three times (four requests). Any other status, errors
	 * included, returns the current URL. A malformed URL, an I/O failure or a fourth redirect
	 * throws AudioException.
	 */
	public static String resolveRedirects(String urlStr) throws AudioException
	{
	    final int maxRedirects = 3;
	    int redirects = 0;
	    String location;
	    HttpURLConnection conn = null;
	    URL url;
	
	    String currentUrl = urlStr;
	    // Example: A redirects to B, B to C, C to D, and D answers 200, so D is returned after
	    // three hops; if D redirected again the loop would end and throw.
	    while (redirects <= maxRedirects)
	    {
	        try
	        {
	            url = new URL(currentUrl);
	        }
	        catch (MalformedURLException ex)
	        {
	        	AppLog.debug("RadioDnsLog/getUrlAfterRedirect: malformed url=" + currentUrl);
				throw new AudioException("RadioDnsLog/getUrlAfterRedirect: malformed url=" + currentUrl);
	        }
	        
		    try
			{
	            conn = (HttpURLConnection) url.openConnection();
	            // Redirects are followed by hand so each hop's status is seen and counted; with
	            // automatic following the first response would already be the final one.
	            conn.setInstanceFollowRedirects(false);
			}
		    catch (IOException ex)
			{
				throw new AudioException(ex);
			}
	        try
			{
	            int responseCode = conn.getResponseCode();
	            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
	            {
	                location = conn.getHeaderField("Location");
	                // Location is resolved against the current URL as it stands, escapes included,
	                // so relative locations work.
	                URL next;
	                try
					{
	                   next = new URL(url, location);
					}
		        	catch (MalformedURLException ex)
					{
			        	AppLog.debug("RadioDnsLog/getUrlAfterRedirect: malformed url base=" + url + " location=" + location);
						throw new AudioException("RadioDnsLog/getUrlAfterRedirect: malformed url base=" + url + " location=" + location);
					}
	                
	                currentUrl = next.toExternalForm();
	            }
	            else
	            {	//OK
	                return currentUrl;
	            }
			}
	        catch (IOException ex)
			{
				throw new AudioException(ex);
			}
	        finally
	        {
	        	// Disconnects after every request, a redirect or an error included, before the
	        	// next hop opens its own connection.
	        	if (conn != null) conn.disconnect();
	        }
	        redirects++;
	    }
    	AppLog.warn("RadioDnsLog/getUrlAfterRedirect: too many redirects!");
	    throw new AudioException("RadioDnsLog/getUrlAfterRedirect: too many redirects!");
	}
	
	/**
	 * Updates stats and posts them to the player's handler. State 0 resets done and found, 1
	 * counts a found logo and a finished job, and 900 only sets stopped; any other value, -1
	 * included, counts a finished job. Without a handler reference or handler nothing changes, so
	 * the counters only move while that handler exists.
	 */
	public final void notifyProgress(int state)
    {
		Reference reference = PlayerActivity.playerHandlerRef;
		if (reference != null)
		{
			Handler handler = (Handler) reference.get();
			if (handler != null)
			{
				Message message = handler.obtainMessage();
				message.what = 2;

		        switch (state)
		        {
		        	case 1:	//found logo			
		        		stats.done++;
						stats.found++;
		   	        	break;
		        	case 0:	//started
		        		stats.done = 0;
						stats.found = 0;
		       	        break;
		        	default:
						stats.done++;
						break;
		        	case 900://stopped
		        		stats.stopped = true;
		        		break;        		
		        }

		        // Recomputed on every call from the current number of status entries rather than
		        // fixed when the run starts.
		        stats.total = statuses.size();

				message.obj = stats;
				handler.sendMessage(message);
			}
		}
    }
}
