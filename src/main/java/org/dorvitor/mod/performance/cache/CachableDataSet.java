/*
 * Picks a uniformly random item below setSize, sources res:/cache/CachableItem/{Kb}/{item} in this
 * request's representation class, and replies from that response with expiry 0.
 */
package org.dorvitor.mod.performance.cache;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class CachableDataSet extends StandardAccessorImpl
{
    public CachableDataSet()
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
        
        // With setSize 10, Math.random() times 10 truncates to 0 to 9, so only ten distinct
        // identifiers are requested for a given Kb.
        int item = (int) (Math.random() * M);

        Class repClass = thisReq.getRepresentationClass();
        
        INKFResponseReadOnly res = 
            aContext.sourceForResponse("res:/cache/CachableItem/" + kbString +"/" + Integer.toString(item), repClass);

        // Unlike the compute data sets, the sourced response itself is passed to
        // createResponseFrom rather than its toString text.
        INKFResponse resp = aContext.createResponseFrom(res);
        resp.setExpiry(0);

    }

}
