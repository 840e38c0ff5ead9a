/*
 * Returns a zero-filled byte array of Kb*1024 bytes, the same payload as CachableItem, but sets no
 * expiry on the response.
 */
package org.dorvitor.mod.performance.cache;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class UncachableItem extends StandardAccessorImpl
{
    public UncachableItem()
    {
        declareThreadSafe();
    }
    
    @Override
    public void onSource( INKFRequestContext aContext ) throws Exception
    {
        String kbString = aContext.getThisRequest().getArgumentValue("Kb");
        // Kb 2 yields 2048 bytes; a non-numeric Kb makes parseInt throw NumberFormatException.
        int N = Integer.parseInt(kbString) * 1024;
            
        byte[] data = new byte[N];
        aContext.createResponseFrom(data);
    }

}
