/*
 * Returns a zero-filled byte array of Kb*1024 bytes, and sets expiry 2 on the response.
 */
package org.dorvitor.mod.performance.cache;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class CachableItem extends StandardAccessorImpl
{
    public CachableItem()
    {
        declareThreadSafe();
    }
    
    @Override
    public void onSource( INKFRequestContext aContext ) throws Exception
    {
        String kbString = aContext.getThisRequest().getArgumentValue("Kb");
        // Kb 4 gives 4096 bytes. At Kb 2,097,152 the int product wraps to a negative number, and
        // the allocation throws NegativeArraySizeException.
        int N = Integer.parseInt(kbString) * 1024;
            
        byte[] data = new byte[N];
        INKFResponse resp = aContext.createResponseFrom(data);
        resp.setExpiry(2);
     
    }

}
