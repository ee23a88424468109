/*
 * Resolves one ensemble's RadioDNS service-information URL, fetches that document as JSON through
 * a remote API, adds its logos to the manager's shared list, then picks and stores one logo for
 * the station. call runs radioDnsLookup first. Only the task that first claims the URL in
 * pendingUrls goes on to getJsonFromApi and parseJsonToList. Every task then filters the shared
 * logos by its own bearer id and chooses one by size. The shared state lives on the LogoManager
 * reached through job.owner.third, and each collection is guarded by locking on itself.
 */
package app.dab;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import app.dab.service.ClientConnection;
import dns.RadioDnsResolver;
import app.dab.ui.FilterPredicate;
import lookup.BrowserConnection;
import lookup.LookupException;
import org.xbill.DNS.SRVRecord;
import sort.LogoSizeComparator;
import util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.omri.radio.impl.UsbHelper;

/**
 * Looks up the RadioDNS service information for one ensemble of a station, adds its logos to the
 * shared list and stores the best match. Returns 1 when saveLogo reported success and -1
 * otherwise.
 */
public final class LogoFetchTask implements Callable<Integer>
{
	/**
	 * Supplies ecc, sid, scids and the owner through which the LogoManager is reached; the task
	 * only reads it.
	 */
	public final EnsembleLogoJob job;
	public final short eid;

	public LogoFetchTask(EnsembleLogoJob job, short eid)
	{
		this.job = job;
		this.eid = eid;
	}

	@Override
	public Integer call()
	{
		LogoManager manager = (LogoManager) job.owner.third;
		String id = LogoManager.bearerId(job.ecc, job.sid, job.scids, eid);
		AppLog.debug("RadioDnsLogo/getLogo: try to find logo for id=" + id);
		
		// Null when the DNS lookup or redirect resolution fails, or when neither a service record
		// nor an authoritative FQDN is found; the task then goes straight to filtering whatever
		// the shared list already holds.
		String url = radioDnsLookup(job.ecc, job.sid, job.scids, eid);
		if (url != null)
		{
			boolean inserted = false;
			// Claims the URL under the set's own lock, so among tasks of one manager only the
			// first to see a given URL fetches and parses it. Later tasks for the same URL skip
			// the fetch and use the entries the shared list holds when they filter.
			synchronized (manager.pendingUrls)
			{
				if (!manager.pendingUrls.contains(url))
				{
					manager.pendingUrls.add(url);
					inserted = true;
				}
			}

			if (inserted)
			{
				String json = getJsonFromApi(url);
				if (json != null)
				{
					parseJsonToList(json);
				}
			}
		}

		List<LogoEntry> filtered;
		// The copy is taken under the list's lock, so the sort and selection below work on a
		// private list while other tasks keep appending.
		synchronized (manager.logos)
		{
			filtered = (List<LogoEntry>) manager.logos.stream()
				.filter(new FilterPredicate(1, id))
				.collect(Collectors.toList());
		}

		LogoEntry bestImage = null;
		boolean ok;
		final int minWidth = 320;
		final int minHeight = 240;
		if (filtered.size() == 0)
		{
			AppLog.info("RadioDnsLogo/setBestImage: no image URL found for id=" + id);
			ok = false;
		}
		else
		{
			// The loop below scans this order and keeps the first qualifying entry, so the
			// comparator decides which of several suitable logos is chosen.
			filtered.sort(new LogoSizeComparator(4));
			
			// prefer a wide logo, otherwise take the first one that is large enough
			for (LogoEntry logo : filtered)
			{
				// Entries narrower than 320 are skipped. The first remaining entry wider than it
				// is tall wins at once, whatever its height; until then the first entry at least
				// 240 tall is kept as a fallback. Example in sorted order: 300x100 is skipped,
				// 400x400 is kept as fallback, then 600x300 replaces it and ends the loop.
				if (logo.width < minWidth) continue;
				if (logo.height < logo.width)
				{
					bestImage = logo;
					break;
				}
				if ((logo.height >= minHeight) && (bestImage == null))
				{
					bestImage = logo;
				}
			}

			if (bestImage != null)
			{
				//
				// try to get the station logo
				//
				String urlStr = bestImage.url;
				AppLog.debug(String.format((bestImage.height < bestImage.width ? 
						"RadioDnsLogo/setBestImage: found station logo for id=%s width=%d height=%d url=%s":
							"RadioDnsLogo/setBestImage: found alternative station logo for id=%s width=%d height=%d url=%s"), bestImage.id, bestImage.width, bestImage.height, urlStr));

				try
			    {
			        // Redirects are resolved first so the connection below opens the final
			        // location; a failure there arrives as AudioException and yields -1.
			        urlStr = LogoManager.resolveRedirects(urlStr);
	                
			    	URL imageUrl = new URL(urlStr);
		            URLConnection connection = imageUrl.openConnection();
		            // The stream is closed on every path, a failure to decode or store included.
		            try (InputStream inputStream = connection.getInputStream())
		            {
	                // decodeStream returns null for data it cannot decode; that null bitmap is
	                // logged and passed to saveLogo as is.
	                Bitmap image = BitmapFactory.decodeStream(inputStream);
	                AppLog.debug("RadioDnsLogo/storeLogo: try to store logo bitmap_is_null=" + (image == null) + " image_url=" + urlStr + " input_stream_is_null=" + (inputStream == null));

			        // The logo is saved under the station (SID, ECC), whichever of its ensembles
			        // supplied it.
			        ok = DabDatabase.get(manager.context).saveLogo(null, image, job.sid, job.ecc, LogoType.RADIODNS);
		            }
			        
			    }
			    catch (MalformedURLException ex)
		        {
			    	AppLog.error("RadioDnsLogo/storeLogo: MalformedURLException exception image url=" + urlStr, ex);
			    	ok = false;
		        }
				catch (IOException ex)
				{
					//storing image failed
					AppLog.error("RadioDnsLogo/storeLogo: IOException exception image url=" + urlStr, ex);
					ok = false;
				}
				catch (AudioException ex)
				{
					AppLog.error("RadioDnsLogo/storeLogo: RedirectException occured", ex);
					ok = false;
				}
			}
			else
			{
				//image not found
				ok = false;
			}
		}

		return ok ? 1 : -1;
	}

	/**
	 * Posts the SI URL to an endpoint taken from UsbHelper.getDebugL and returns the response
	 * body, or null for a non-200 status, a body starting with Error, or an I/O failure. Slots 0,
	 * 2 and 3 of that array give the endpoint URL and one extra header's name and value.
	 */
	private String getJsonFromApi(String url)
	{
		HttpURLConnection connection = null;
		LogoManager manager = (LogoManager) job.owner.third;
		
		try
		{
			String[] debugl = UsbHelper.getDebugL(manager.context.getApplicationContext(), manager.context.getPackageName());

		    URL apiUrl = new URL(debugl[0]);
		    connection = (HttpURLConnection) apiUrl.openConnection();
		    connection.setRequestMethod("POST");
		    connection.setRequestProperty("Content-Type", "application/json");
		    connection.setRequestProperty("appversion" , manager.appVersion);
		    connection.setRequestProperty("appedition", manager.appEdition);
		    connection.setRequestProperty(debugl[2], debugl[3]);
		    connection.setDoOutput(true);
		
		    String jsonInputString = "{\"url\":\"" + url + "\"}";
		
		    try (OutputStream os = connection.getOutputStream())
			{
		        byte[] data = jsonInputString.getBytes("utf-8");
		        os.write(data, 0, data.length);
		    }
		
		    int statusCode = connection.getResponseCode();
		    if (statusCode != HttpURLConnection.HTTP_OK)
			{
		    	AppLog.warn(String.format("RadioDnsLogo/getJsonFromApi: API returned %d for URL '%s'", statusCode, url));
		        return null;
		    }
		
		    // Lines are joined without their line breaks, which leaves JSON text parseable.
		    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		    String inputLine;
		    StringBuilder response = new StringBuilder();
		    while ((inputLine = in.readLine()) != null)
			{
		        response.append(inputLine);
		    }
		    in.close();

		    String jsonStr = response.toString();
		    
		    if (jsonStr.startsWith("Error"))
		    {
		    	AppLog.warn("RadioDnsLogo/getJsonFromApi: API returned " + jsonStr + " for URL '" + url + "'");
		    	return null;
		    }
		
		    return jsonStr;
		}
		catch (IOException e)
		{
			AppLog.error("RadioDnsLogo/getJsonFromApi: IOException occured", e);
		}
		finally
		{
		    // Runs on every return path, the early null returns included, so the connection is
		    // released whatever the outcome.
		    if (connection != null)
			{
		        connection.disconnect();
		    }
		}
		return null;
	}

    /**
     * Expects serviceInformation.services.service as an array. A missing key there, or any other
     * JSONException, is logged and abandons the remaining services, while entries from services
     * already processed stay in the shared list.
     */
    private void parseJsonToList(String jsonText)
	{
    	LogoManager manager = (LogoManager) job.owner.third;
        try
		{
            JSONObject root = new JSONObject(jsonText);
            JSONObject serviceInfo = root.getJSONObject("serviceInformation");
            JSONObject services = serviceInfo.getJSONObject("services");
            JSONArray serviceArr = services.getJSONArray("service");

            for (int i = 0; i < serviceArr.length(); i++)
			{
                JSONObject service = serviceArr.getJSONObject(i);

                List<String> dabIds = new ArrayList<>();
                List<LogoEntry> logoList = new ArrayList<>();

                // collect dab ids
                JSONArray bearerArray = service.optJSONArray("bearer");
                if (bearerArray != null)
				{
                    for (int b = 0; b < bearerArray.length(); b++)
					{
                        JSONObject bearerObj = bearerArray.getJSONObject(b);
                        // Only bearers whose id starts with dab:, in any letter case, are kept; a
                        // service with none adds no entries even if it has logos.
                        String id = bearerObj.optString("id", null);
                        if (id != null && id.toLowerCase().startsWith("dab:"))
						{
                            dabIds.add(id);
                        }
                    }
                }
                // parse the logos
                JSONArray mediaDescArr = service.optJSONArray("mediaDescription");
                if (mediaDescArr != null)
				{
                    for (int m = 0; m < mediaDescArr.length(); m++)
					{
                        JSONObject mediaObj = mediaDescArr.getJSONObject(m);
                        JSONObject multimedia = mediaObj.optJSONObject("multimedia");
                        if (multimedia == null) continue;

                        String urlEntry = multimedia.optString("url", null);

                        if (urlEntry == null) continue;

                        String widthAttr = multimedia.optString("width", null);
                        String heightAttr = multimedia.optString("height", null);
                        int w = 0, h = 0;
                        // A missing width or height reaches parseInt as null and also throws
                        // NumberFormatException, so such logos are skipped like non-numeric ones.
                        try
						{
                        	w = Integer.parseInt(widthAttr);
                        	h = Integer.parseInt(heightAttr);
                        }
						catch (NumberFormatException ex)
						{
							continue;
						}

                        LogoEntry logo = new LogoEntry();
    					logo.id = "";
                        logo.url = urlEntry;
                        logo.width = w;
                        logo.height = h;
                        logoList.add(logo);
                    }
                }

                // Each logo is added once per dab bearer of the service, under that bearer id; for
                // example 2 logos and 3 bearers add 6 entries. The lock is held per service, so a
                // task filtering concurrently sees all of a service's entries or none.
                synchronized (manager.logos)
				{
	                for (LogoEntry logo : logoList)
					{
	                	for (String id : dabIds)
						{
	                		AppLog.debug("RadioDnsLogo/parseJsonToList: add entry for station logos id=" + id);
	                		LogoEntry entry = new LogoEntry();
	                		entry.width = 0;
	                		entry.height = 0;
	                		entry.url = "";
	                		entry.id = id;
	                		entry.url = logo.url;
	                		entry.width = logo.width;
	                		entry.height = logo.height;
		                    manager.logos.add(entry);
		                }
	                }
                }
            }

        }
		catch (JSONException e)
		{
			AppLog.error("RadioDnsLogo/parseJsonToList: JSONException occured", e);
        }
    }

    private String radioDnsLookup(byte ecc, int sid, int scids, short eid)
	{
    	String sidStr = String.format("%04X", sid).toLowerCase();
    	String eidStr = String.format("%04X", eid).toLowerCase();
    	String scidsStr = "" + scids;

    	String gcc = LogoManager.gcc(sid, ecc);
    	
    	String id = LogoManager.bearerId(ecc, sid, scids, eid);
    	
    	String authFqdn = null;
    	String url = null;
		try
		{
			RadioDnsResolver resolver = new RadioDnsResolver(6);
			BrowserConnection conn = resolver.lookup(gcc, eidStr, sidStr, scidsStr);
			AppLog.debug("RadioDnsLogo/getRadioDnsUrl: ID=" + id + " fqdn=" + conn.getFqdn());
			
			authFqdn = conn.getAuthoritativeFqdn();
			
			AppLog.debug("RadioDnsLogo/getRadioDnsUrl: authoritative Fqdn '" + authFqdn + "' for ID '" + id + "'");
			
			// With a client connection, the first service record gives host and port; without one,
			// the URL is guessed from the authoritative FQDN.
			ClientConnection cc = conn.getClientConnection();
			if (cc != null)
			{	//take the first service record
				SRVRecord record = cc.serviceRecords.get(0);
				
				//get hostname and port from service record
				String host = "http://" + record.getTarget().toString(false);
				if (host.endsWith("."))
				{
					host = host.substring(0, host.length() - 1);
				}
				url = host + ":" + record.getPort();
				url = LogoManager.resolveRedirects(url);
				
				// The path is appended only when the resolved URL does not already end in .xml, so
				// a redirect straight to an SI document is used as is.
				if (!url.toLowerCase().endsWith(".xml"))
				{
					url = url + "/radiodns/spi/3.1/SI.xml";
				}
			}
			else
			{	//guess url
				if (authFqdn != null)
				{
					if (authFqdn.endsWith("."))
					{
						authFqdn = authFqdn.substring(0, authFqdn.length() - 1);
					}
					url = "https://" + authFqdn + "/radiodns/spi/3.1/SI.xml";
				}
				else
				{
					AppLog.info("RadioDnsLogo/getRadioDnsUrl: SI.xml for ID '" + id + "' not available.");
				}
			}
		}
		catch (AudioException ex)
		{
			AppLog.error("RadioDnsLogo/getRadioDnsUrl: Redirect exception", ex);
			url = null;
		}
		catch (LookupException ex)
		{
			AppLog.error("RadioDnsLogo/getRadioDnsUrl: Lookup exception", ex);
			url = null;
		}
		
		return url;
	}
    
}
