/*
 * Picks a uniformly random item number below setSize and sources
 * res:/cache/CachableComputeItem/{Kb}/{item} in the representation class this request asked for.
 * It then replies with text built from that response. Over many calls a fixed set of setSize
 * identifiers is drawn from evenly.
 */
package org.dorvitor.mod.performance.cache;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class CachableComputeDataSet extends StandardAccessorImpl
{
    public CachableComputeDataSet()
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
        
        // Math.random() lies in [0,1), so with setSize 100 the cast truncates to an item from 0 to
        // 99. A non-numeric setSize throws NumberFormatException earlier.
        int item = (int) (Math.random() * M);

        Class repClass = thisReq.getRepresentationClass();
        
        // Passing on this request's representation class means the item is sourced in the form the
        // caller wants.
        INKFResponseReadOnly res = 
            aContext.sourceForResponse("res:/cache/CachableComputeItem/" + kbString +"/" + Integer.toString(item), repClass);

        INKFResponse resp = aContext.createResponseFrom(res.toString());
        resp.setExpiry(0);

    }

}
