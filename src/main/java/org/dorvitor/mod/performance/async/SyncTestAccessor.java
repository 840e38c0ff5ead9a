/*
 * Issues 1000 blocking requests to active:async3 one after another, passing data:,i as op. It
 * discards each result and answers with the string done.
 */
package org.dorvitor.mod.performance.async;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class SyncTestAccessor extends StandardAccessorImpl {
 
  
  private final static int N = 1000;

  
  public SyncTestAccessor() {
    declareThreadSafe();
  }
  
  @Override
  public void onSource(INKFRequestContext aHelper) throws Exception {
    for (int i = 0; i < N; i++) {
      INKFRequest req = aHelper.createRequest("active:async3");
      req.addArgument("op", "data:," + Integer.toString(i));
      // issueRequest returns only after its reply, so the total time is the sum of the 1000 calls.
      aHelper.issueRequest(req);
    }
    
    aHelper.createResponseFrom("done");
  }
}
