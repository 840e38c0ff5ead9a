/*
 * Returns the sourced arg:op, or a fixed string when it is absent, after holding the thread idle
 * rather than busy.
 */
package org.dorvitor.mod.performance.async;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Sleeps briefly, then returns arg:op.
 */
public class AsyncTestAccessorBusy3 extends StandardAccessorImpl {
  
  @Override
  public void onSource(INKFRequestContext aHelper) throws Exception {
    Object result;
    if (aHelper.exists("arg:op")) {
      result = aHelper.source("arg:op");
    }
    else {
      result = "AsyncTestAccessor3";
    }

    // The sleep lasts 10 ms whatever the argument; an interrupt ends it early with
    // InterruptedException, which leaves onSource.
    Thread.sleep(10L);
    
    aHelper.createResponseFrom(result).setExpiry(0);
  }
}
