package org.dorvitor.mod.performance.async;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorvitor.layer0.nkf.INKFAsyncRequestListener;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Fans out N async requests to the sleeping endpoint and answers only when all N replies are in.
 */
public class AsyncTestAccessorBusy extends StandardAccessorImpl implements INKFAsyncRequestListener {
  // One count per request, so the replies of overlapping requests are not mixed.
  private Map<INKFRequestReadOnly, AtomicInteger> mCounts = Collections.synchronizedMap(new IdentityHashMap<INKFRequestReadOnly, AtomicInteger>());

  private final static int N = 20;

  @Override
  public void onSource(INKFRequestContext aHelper) throws Exception {
    // Each request starts from zero, as the last response is detected by the count reaching
    // exactly N.
    mCounts.put(aHelper.getThisRequest(), new AtomicInteger(0));

    for (int i = 0; i < N; i++) {
      INKFRequest req = aHelper.createRequest("active:async-busy3");
      req.addArgument("op", "data:," + Integer.toString(i));
      aHelper.issueAsyncRequest(req).setListener(this);
    }

    // The reply is produced later by whichever listener callback sees the final response.
    aHelper.setNoResponse();
  }

  @Override
  public void receiveException(NKFException aException, INKFRequest aRequest, INKFRequestContext aContext)
      throws Exception {
    mCounts.remove(aContext.getThisRequest());
    throw aException;
  }

  @Override
  public void receiveResponse(INKFResponseReadOnly aResponse, INKFRequestContext aContext) throws Exception {
    // Atomic increment so concurrent callbacks each see a distinct count, and exactly one sees N.
    // A request that already failed has no count left.
    AtomicInteger count = mCounts.get(aContext.getThisRequest());
    int v = count == null ? 0 : count.incrementAndGet();

    if (v == N) {
      mCounts.remove(aContext.getThisRequest());
      aContext.createResponseFrom(aResponse.getRepresentation().toString()); // last response back returns
    }
    else {
      aContext.setNoResponse(); // intermediate responses no-op
    }
  }

}
