/*
 * Fans out ten asynchronous requests to active:async3, passing the values 9 down to 0 as op. It
 * answers the original request with whichever reply carries the value 0, and absorbs the other
 * nine replies without a response. A failed sub-request is rethrown. No per-request count is kept,
 * so the original request is answered as soon as the reply carrying 0 arrives, whether or not the
 * others have come back.
 */
package org.dorvitor.mod.performance.async;

import org.dorvitor.layer0.nkf.INKFAsyncRequestListener;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class AsyncTestAccessor2 extends StandardAccessorImpl implements
INKFAsyncRequestListener
{
    public AsyncTestAccessor2()
    {
         declareThreadSafe();   
    }
    
    @Override
    public void onSource(INKFRequestContext aHelper) throws Exception
    {
        // Counting down means the request carrying 0 is issued last, yet its reply may still
        // arrive before the others.
        for (int i = 9; i >= 0; i--)
        {
            INKFRequest req = aHelper.createRequest("active:async3");
            // The op is passed as an Integer object; receiveResponse casts the returned
            // representation back to Integer.
            req.addArgumentByValue("op", i);
            aHelper.issueAsyncRequest(req).setListener(this);
        }

        aHelper.setNoResponse();
    }

    @Override
    public void receiveException( NKFException aException,
            INKFRequest aRequest, INKFRequestContext aContext )
            throws Exception
    {
       throw aException;
    }

    @Override
    public void receiveResponse( INKFResponseReadOnly aResponse,
            INKFRequestContext aContext ) throws Exception
    {
        // A reply whose representation is not an Integer makes this cast throw ClassCastException.
        int v =  (Integer)aResponse.getRepresentation();
        if (v == 0)
        {
            aContext.createResponseFrom(aResponse);
        }
        else
        {
            aContext.setNoResponse();
        }        
    }
}
