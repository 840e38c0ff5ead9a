package org.dorvitor.mod.performance.async;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Stateless, blocking op doing small amount of CPU on arg:op and returning the result.
 */
public class AsyncTestAccessor3CPU extends StandardAccessorImpl
{
  
  public AsyncTestAccessor3CPU()
  {
    declareThreadSafe();
  }
  
  @Override
  public void onSource( INKFRequestContext aHelper ) throws Exception
  {
    // Throws NumberFormatException unless op is a plain integer literal.
    String s = aHelper.getThisRequest().getArgumentValue("op");
    int result = Integer.parseInt(s);
    
    // Force element of cpu
    int j = result;
    // Result is op plus the sum of 0..199999, in int arithmetic that may wrap.
    for (int i = 0; i < 200000; i++)
    {
      j += i;
    }
    
    // Expiry 0 so each call really does the work.
    INKFResponse resp = aHelper.createResponseFrom(Integer.valueOf(j));
    resp.setExpiry(0);
  }
}
