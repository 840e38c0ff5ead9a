/*
 * Returns arg:op, or a fixed name when no op argument exists, after a fixed amount of CPU work on
 * every call.
 */
package org.dorvitor.mod.performance.async;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class AsyncTestAccessor3 extends StandardAccessorImpl {
  
  public AsyncTestAccessor3() {
    declareThreadSafe();
  }
  
  @Override
  public void onSource(INKFRequestContext aHelper) throws Exception {
    Object result;
    if (aHelper.exists("arg:op")) {
      result = aHelper.source("arg:op");
    }
    else {
      result = "AsyncTestAccessor3";
    }

    // Force element of cpu
    int j = 0;
    // A million additions per call give each request a CPU cost that does not depend on the
    // argument.
    for (int i = 0; i < 1000000; i++)
    {
      j += i;
    }
    aHelper.createResponseFrom(result).setExpiry(0);
  }
}
