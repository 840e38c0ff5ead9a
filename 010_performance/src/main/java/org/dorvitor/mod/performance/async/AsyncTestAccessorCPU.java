package org.dorvitor.mod.performance.async;

import java.util.concurrent.atomic.AtomicInteger;

import org.dorvitor.layer0.nkf.INKFAsyncRequestListener;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Fans out N async CPU-bound requests and answers only once every reply has arrived.
 */
public class AsyncTestAccessorCPU extends StandardAccessorImpl implements INKFAsyncRequestListener {
  private AtomicInteger mInt = new AtomicInteger(0);

  private final static int N = 1000;

  @Override
  public void onSource(INKFRequestContext aHelper) throws Exception {
    // Resets the count so each request starts from zero, as the last response is detected by the
    // count reaching exactly N.
    mInt.set(0);

    for (int i = 0; i < N; i++) {
      INKFRequest req = aHelper.createRequest("active:async3cpu");
      // A plain decimal string, not a data: URI, because async3cpu parses it as an integer.
      req.addArgument("op", Integer.toString(i));
      aHelper.issueAsyncRequest(req).setListener(this);
    }

    aHelper.setNoResponse();
  }

  @Override
  public void receiveException(NKFException aException, INKFRequest aRequest, INKFRequestContext aContext)
      throws Exception {
    throw aException;
  }

  @Override
  public void receiveResponse(INKFResponseReadOnly aResponse, INKFRequestContext aContext) throws Exception {
    // Atomic increment so concurrent callbacks each see a distinct count, and exactly one sees N.
    int v = mInt.incrementAndGet();

    if (v == N) {
      aContext.createResponseFrom(aResponse.getRepresentation().toString()); // last response back returns
    }
    else {
      aContext.setNoResponse(); // intermediate responses no-op
    }
  }

}
