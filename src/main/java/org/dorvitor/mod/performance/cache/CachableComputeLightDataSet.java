/*
 * Picks a uniformly random item number below setSize and sources
 * res:/cache/CachableComputeLightItem/{Kb}/{item} in this request's representation class. It
 * replies with text built from that response. Apart from the resource path, it matches the compute
 * data set.
 */
package org.dorvitor.mod.performance.cache;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class CachableComputeLightDataSet extends StandardAccessorImpl
{
    public CachableComputeLightDataSet()
    {
      declareThreadSafe();  
    }
    
    @Override
    public void onSource( INKFRequestContext aContext ) throws Exception
    {
        INKFRequestReadOnly thisReq = aContext.getThisRequest();
        String kbString = thisReq.getArgumentValue("Kb");

        String setSize = thisReq.getArgumentValue("setSize");
        Double M = Double.parseDouble(setSize);
        
        // With setSize 50, Math.random() times 50 truncates to 0 to 49. setSize need not be whole:
        // 50.5 yields items from 0 to 50.
        int item = (int) (Math.random() * M);

        Class repClass = thisReq.getRepresentationClass();
        
        INKFResponseReadOnly res = 
            aContext.sourceForResponse("res:/cache/CachableComputeLightItem/" + kbString +"/" + Integer.toString(item), repClass);

        INKFResponse resp = aContext.createResponseFrom(res.toString());
        resp.setExpiry(0);

    }

}
