/*
 * Issues 1000 blocking requests to active:async3cpu in sequence, passing each index as op, and
 * answers done after the last one returns.
 */
package org.dorvitor.mod.performance.async;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class SyncTestAccessorCPU extends StandardAccessorImpl {
 
  
  private final static int N = 1000;

  
  public SyncTestAccessorCPU() {
    declareThreadSafe();
  }
  
  @Override
  public void onSource(INKFRequestContext aHelper) throws Exception {
    for (int i = 0; i < N; i++) {
      INKFRequest req = aHelper.createRequest("active:async3cpu");
      // Unlike SyncTestAccessor, the op is the plain decimal string such as "42", not a data: URI.
      req.addArgument("op", Integer.toString(i));
      aHelper.issueRequest(req);
    }
    
    aHelper.createResponseFrom("done");
  }
}
