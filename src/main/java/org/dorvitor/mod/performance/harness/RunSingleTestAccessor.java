/*
 * Repeatedly issues one request for a set period and returns either the number of requests issued
 * or the throughput per minute, chosen by the activeType argument. Requests are issued in batches
 * whose size adapts to the measured speed, so the clock is read once per batch, not once per
 * request.
 */
package org.dorvitor.mod.performance.harness;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class RunSingleTestAccessor extends StandardAccessorImpl
	{
	public RunSingleTestAccessor()
		{
		declareThreadSafe();
		}
	
	public void onSource(INKFRequestContext aContext) throws Exception
		{
		String identifier = aContext.source("arg:identifier", String.class);
		long period = aContext.source("arg:period", Long.class).longValue();
		String type = aContext.getThisRequest().getArgumentValue("activeType");
		
		int count=0;
		int n=1;
        long t0 = System.currentTimeMillis();
        long te = System.currentTimeMillis()+period;
        
        // Each pass issues n requests, then either stops because the end time has passed or sizes
        // the next batch.
        for(;;)
	        {
	        for(int i = 0; i < n; i++)
	        	{
	        	INKFRequest req = aContext.createRequest(identifier);
	        	req.setHeader("forget-dependencies", Boolean.TRUE);
	        	aContext.issueRequest(req);
	        	count++;
	        	}
	        long t1 = System.currentTimeMillis();
	        if(t1 > te)
	        	{
	        	t0 = t1;
	        	break;
	        	}
	        else
	        	{
	        	// Mean time per request in the last batch, rounded down to 0 for fast requests and
	        	// then raised to 1 so the next line never divides by zero.
	        	long duration = (t1-t0)/n;
	        	if(duration==0) duration=1;
	        	// The next batch aims to fill about half the remaining time. For example, at 5 ms
	        	// per request with 995 ms left, n = 1 + 995/10 = 100.
	        	n = 1+(int)((te-t1)/(duration*2));
	        	t0=t1;
	        	}
	        }
        //actual elapsed time of the whole run, including the overrun past the planned end
        long actualPeriod = t0-te+period;
        // actualPeriod is always positive here, because the loop only exits once t1 is past te.
        // Count is scaled to requests per minute.
        long throughput = ((count*60000l)/actualPeriod);
        
        INKFResponse resp = null;
        // Both results are computed on every run, but only the one asked for is returned.
        if(type.equals("countTest"))
        	{
        	resp = aContext.createResponseFrom(Long.valueOf(count));
        	}
        else if(type.equals("timeTest"))
        	{
        	resp = aContext.createResponseFrom(Long.valueOf(throughput));
        	}
        else
        	{
        	throw(new Exception("unknown type: "+type));
        	}
        // Expiry 0 keeps the measurement from being served again from cache.
        resp.setExpiry(0);
        }
	}
