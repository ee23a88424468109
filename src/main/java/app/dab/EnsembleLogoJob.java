package app.dab;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import garberel.logo.LogoTask;
import util.AppLog;

/**
 * Tries the ensembles of one station in turn until one stores a logo, then records the outcome
 * under key. Example: ecc 0xE1 and sid 0x10A5 give key "e1_10a5".
 */
public final class EnsembleLogoJob implements Runnable
{
	public final LogoTask owner;
	public final byte ecc;
	public final int scids;
	public final int sid;
	public final ArrayList<Short> eids;
	public final String key;
	
	public CountDownLatch latch;
    /**
     * Runs the ensembles' tasks one at a time. A task that takes longer than 10 s is cancelled and
     * interrupted; the executor is shut down after the job's last run.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean retry = false;

    public EnsembleLogoJob(LogoTask owner, byte ecc, int sid, int scids, ArrayList<Short> eids)
    {
		this.owner = owner;
    	this.scids = scids;
		this.sid = sid;
    	this.eids = eids;

    	this.ecc = ecc;
    	
    	String sidStr = String.format("%04X", sid).toLowerCase();
    	String eccStr = String.format("%02X", ecc).toLowerCase();
    	this.key = eccStr + '_' + sidStr;
    }

    @Override
    public void run()
	{
        // With an empty EID list, result stays 0 and no case matches. The status is left
        // unchanged, but the permit and latch are still released.
        int result = 0;
        try
		{
        	for (short eid : eids)
	        {
        		String id = LogoManager.bearerId(ecc, sid, scids, eid);
	    		AppLog.debug("RadioDnsLogo/Executor: start to get logo for station_id=" + key + " id=" + id);
	            
	            LogoFetchTask task = new LogoFetchTask(this, eid);
	            Future<Integer> future = executor.submit(task);
	            
	            try
				{
	                // Waits up to 10 s per ensemble. A timeout or any failure inside the task
	                // counts as -1.
	                result = future.get(10000, TimeUnit.MILLISECONDS);
	
	            }
				catch (TimeoutException e)
				{
	            	AppLog.info("RadioDnsLogo/Executor: interrupting thread due to processing time... id=" + id + " retry=" + retry);
	            	future.cancel(true);
	            	result = -1;
	            }
				catch (Exception e)
				{
	            	AppLog.error("RadioDnsLogo/Executor: exception occured... id=" + id + " retry=" + retry, e);
	            	result = -1;
	            }

	            if (result == 1) break;
	        }
	        
	        // The first failed run becomes RETRY and sets retry. Only a failed run of a job
	        // already marked retry records FINISHED and reports -1.
	        if ((result == -1) && (retry == false))
	        {
	        	result = 2;
	        }

	        switch (result)
	        {
	        	case -1:	//error
					synchronized (((LogoManager) owner.third).statuses)
					{
						((LogoManager) owner.third).statuses.put(key, "FINISHED");
					}
	        		((LogoManager) owner.third).notifyProgress(-1);
		            break;
	        	case 1:		//logo found
					synchronized (((LogoManager) owner.third).statuses)
					{
						((LogoManager) owner.third).statuses.put(key, "FINISHED");
					}
	        		((LogoManager) owner.third).notifyProgress(1);
		            break;
	        	case 2:		//retry the job
					synchronized (((LogoManager) owner.third).statuses)
					{
						((LogoManager) owner.third).statuses.put(key, "RETRY");
					}
	            	retry = true;
            }
		}
		finally
		{
			// A job marked for a retry runs again on the same executor; any other run is its last.
			if (result != 2) executor.shutdown();
	        ((LogoManager) owner.third).permits.release(); // free semaphore permit
			if (latch != null) latch.countDown();
		}
    }
}
