/*
 * Draws an item from a normal distribution centred on 0 with standard deviation setSize/4. It
 * returns the CachableComputeLightItem text for that item and the requested Kb. One generator,
 * seeded with 0, serves all calls on this instance, so under concurrent calls the order of draws
 * follows thread scheduling.
 */
package org.dorvitor.mod.performance.cache;

import java.util.Random;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class CachableComputeLightNormalDataSet extends StandardAccessorImpl
{
    private Random mRandom = new Random(0);
    
    public CachableComputeLightNormalDataSet()
    {
      declareThreadSafe();
    }
    
    @Override
    public void onSource( INKFRequestContext aContext ) throws Exception
    {
        INKFRequestReadOnly thisReq = aContext.getThisRequest();
        String kbString = thisReq.getArgumentValue("Kb");

        String setSize = thisReq.getArgumentValue("setSize");
        Double N = Double.parseDouble(setSize)/4.0;
        
        double g = mRandom.nextGaussian();
  
        // With setSize 1000, N is 250, so g = 0.5 gives 125 and g = -1.2 gives -300. The cast
        // truncates toward zero, so item 0 covers every product between -1 and 1 exclusive, twice
        // the width of any other value, and negative items also occur.
        int item = (int) (g *N);

        Class repClass = thisReq.getRepresentationClass();
        
        INKFResponseReadOnly res = 
            aContext.sourceForResponse("res:/cache/CachableComputeLightItem/" + kbString +"/" + Integer.toString(item), repClass);

        INKFResponse resp = aContext.createResponseFrom(res.toString());
        resp.setExpiry(0);

    }

}
