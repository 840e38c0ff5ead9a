/*
 * Generates a string of Kb*1024 lowercase letters, where position i holds 'a' plus item*(i+1) mod
 * 26. The product is computed by repeated addition, so the cost grows with the square of the
 * length.
 */
package org.dorvitor.mod.performance.cache;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class CachableComputeItem extends StandardAccessorImpl
{
    
    
    public CachableComputeItem()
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
        
        // The inner loop adds item i more times, giving d = item*(i+1); for Kb=1 that is 523,776
        // additions in all.
        for (int i=0; i < N; i++)
        {
            long d = item;
            for (int j = 0; j < i; j++)
            {
                d += item;
            }
            // With item 3, i=0 gives 3 ('d'), i=1 gives 6 ('g'), and i=9 gives 30 % 26 = 4 ('e').
            d %= 26;
            
            char c = (char)d;
            sb.append((char)('a' + c));
        }
    
        aContext.createResponseFrom(sb.toString());
    }
}
