/*
 * Builds a string of Kb*1024 letters that cycles through the alphabet, so the work is linear in
 * the length.
 */
package org.dorvitor.mod.performance.cache;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class CachableComputeLightItem extends StandardAccessorImpl
{
    
    
    public CachableComputeLightItem()
    {
        declareThreadSafe();
    }
    
  
    @Override
    public void onSource( INKFRequestContext aContext ) throws Exception
    {
        String itemString = aContext.getThisRequest().getArgumentValue("item");

        long item = Long.parseLong(itemString);
        
        String kbString = aContext.getThisRequest().getArgumentValue("Kb");
        int N = Integer.parseInt(kbString) * 1024;
            
        StringBuilder sb = new StringBuilder(N);
        
        for (int i=0; i < N; i++)
        {
            // Each letter depends only on its position: for Kb=1 the last index is 1023, and 1023
            // % 26 = 9 gives 'j'.
            char c = (char)(i % 26);
            sb.append((char)('a' + c));
        }
    
        aContext.createResponseFrom(sb.toString());
    }
}
