/*
 * Compares two visualizer request-detail URLs to judge whether their requests would share a cache
 * entry, and renders the verdict as a page. onSource reads the request1 and request2 parameters,
 * builds a "cachability" tree of test nodes and passes it through an XSLT stylesheet.
 * inspectRequests checks the URL shape, fetches each detail from the visualizer endpoint and
 * compares identifier, verb, expiry and requested representation. It then looks up both traces in
 * the local EndpointMonitor and compares resolved scope spaces level by level. Every check is
 * written through writeTest.
 */
package org.dorvitor.mod.visualizertools.cachability;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.tools.EndpointMonitor;
import org.dorvitor.layer0.util.Layer0Factory;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponseMeta;
import org.dorvitor.scheduler.IInternalResponseMeta;
import org.dorvitor.urii.ISpace;
import org.teldafen.dorvitor.visualizer.VisualizerAccessor;

/**
 * This accessor evaluates if two URI requests will cache together in an
 * existing visualizer trace.
 * 
 */
public class CachabilityAccessor extends StandardAccessorImpl
    {
    /**
     * Builds the result tree whether or not parameters were sent, so a request without parameters
     * still renders the stylesheet over an empty "cachability" node.
     */
    public void onSource(INKFRequestContext aContext) throws Exception
        {
        IHDSNode params = aContext.source("httpRequest:/params", IHDSNode.class);

        HDSBuilder b = new HDSBuilder();
        b.pushNode("cachability");
        // Both requests are read only when at least one HTTP parameter is present; their values
        // are echoed into the tree before any test runs.
        if (params.getChildren().length > 0)
            {
            String req1 = aContext.source("httpRequest:/param/request1", String.class);
            b.addNode("request1", req1);
            String req2 = aContext.source("httpRequest:/param/request2", String.class);
            b.addNode("request2", req2);

            inspectRequests(aContext, b, req1, req2);
            }

        INKFRequest req = aContext.createRequest("active:xslt");
        req.addArgument("operator", "res:/org/dorvitor/mod/visualizertools/cachability/styleCachability.xsl");
        req.addArgumentByValue("operand", b.getRoot());
        // The transform result is requested in the same representation class the caller asked for.
        req.setRepresentationClass(aContext.getThisRequest().getRepresentationClass());

        INKFResponseReadOnly subResp = aContext.issueRequestForResponse(req);
        // The response wraps the XSLT result, with its expiry set to 0 and the WrappedControlPanel
        // header set to true.
        INKFResponse resp = aContext.createResponseFrom(subResp);
        resp.setExpiry(0);
        resp.setHeader("WrappedControlPanel", true);
        }

    /**
     * Inspect the requests
     * 
     * @param aContext
     */
    public void inspectRequests(INKFRequestContext aContext, HDSBuilder aBuilder, String aReq1, String aReq2) throws Exception
        {
        // A detail URL is expected to end in .../<trace hash>/detail/<detail index>. The hash is
        // read from the third-last segment and the index from the last.
        String[] segments1 = Utils.splitString(aReq1, "/");
        String[] segments2 = Utils.splitString(aReq2, "/");

        // Prints the first request's segments to standard output, passing 100 as the second
        // argument of arrayToString.
        System.out.println(Utils.arrayToString(segments1, 100));

        // With fewer than five segments, or without "detail" as the second-last segment, only an
        // error node is added and no tests are written.
        if (segments1.length < 5 || segments2.length < 5 || !segments1[segments1.length - 2].equals("detail") || !segments2[segments2.length - 2].equals("detail"))
            {
            aBuilder.addNode("error", "The requests must be URLs to visualizer request details");
            return;
            }

        // Get detail information from the parameters
        INKFRequest subreq = aContext.createRequestToEndpoint("visualizer");
        // Asks the visualizer endpoint for the Data view of one detail of one trace, returned as
        // an HDS tree.
        subreq.addArgument("action2", "Data");
        subreq.addArgument("trace", segments1[segments1.length - 3]);
        subreq.addArgument("detail", segments1[segments1.length - 1]);
        subreq.setRepresentationClass(IHDSNode.class);
        IHDSNode resp1 = (IHDSNode)aContext.issueRequest(subreq);

        subreq = aContext.createRequestToEndpoint("visualizer");
        subreq.addArgument("action2", "Data");
        subreq.addArgument("trace", segments2[segments2.length - 3]);
        subreq.addArgument("detail", segments2[segments2.length - 1]);
        subreq.setRepresentationClass(IHDSNode.class);
        IHDSNode resp2 = (IHDSNode)aContext.issueRequest(subreq);

        compareDetails(resp1, resp2, aBuilder);

        // Crawl visualizer trace to see request scope
        EndpointMonitor monitor = (EndpointMonitor)Layer0Factory.getMonitorInstance();
        if (monitor == null)
            {
            // The scope tests need captured traces from the monitor, so a missing monitor fails
            // the whole request instead of adding a test node.
            throw new NKFException("EndpointMonitor not initialised");
            }

        // A null result means that hash has no trace held by this monitor. Presence of each trace
        // is recorded as a test, and the scope comparison runs only when both exist.
        EndpointMonitor.RequestTrace rt1 = VisualizerAccessor.innerGetTraceForHash(monitor, segments1[segments1.length - 3]);
        EndpointMonitor.RequestTrace rt2 = VisualizerAccessor.innerGetTraceForHash(monitor, segments2[segments2.length - 3]);
        boolean local = rt1 != null && rt2 != null;
        writeTest(aBuilder, "Traces must be captured locally for scope testing", rt1 != null, rt2 != null, local);
        if (!local)
            {
            return;
            }

        // The detail index must be numeric; otherwise Integer.parseInt throws
        // NumberFormatException.
        EndpointMonitor.RequestCapture rc1 = VisualizerAccessor.getRequestCapture(rt1, Integer.parseInt(segments1[segments1.length - 1]));
        EndpointMonitor.RequestCapture rc2 = VisualizerAccessor.getRequestCapture(rt2, Integer.parseInt(segments2[segments2.length - 1]));

        compareResolvedScopes(rc1, rc2, aBuilder);
        }

    /**
     * Each of the four paths must be present in both responses, because toString is called on the
     * value directly. Identifier, verb and representation pass only on exact string equality.
     */
    private void compareDetails(IHDSNode aResp1, IHDSNode aResp2, HDSBuilder aBuilder) throws NKFException
        {
        String id1 = aResp1.getFirstValue("/detail/trace/identifier").toString();
        String id2 = aResp2.getFirstValue("/detail/trace/identifier").toString();
        writeTest(aBuilder, "Compare identifiers", id1, id2, id1.equals(id2));

        String verb1 = aResp1.getFirstValue("/detail/trace/verb").toString();
        String verb2 = aResp2.getFirstValue("/detail/trace/verb").toString();
        writeTest(aBuilder, "Compare verbs", verb1, verb2, verb1.equals(verb2));

        boolean exp1 = Boolean.parseBoolean(aResp1.getFirstValue("/detail/trace/isExpired").toString());
        boolean exp2 = Boolean.parseBoolean(aResp2.getFirstValue("/detail/trace/isExpired").toString());
        // Passes only when neither response is expired; the two values need not match each other.
        writeTest(aBuilder, "isExpired", exp1, exp2, !exp1 && !exp2);

        String rep1 = aResp1.getFirstValue("/detail/trace/reqRep").toString();
        String rep2 = aResp2.getFirstValue("/detail/trace/reqRep").toString();
        writeTest(aBuilder, "Compare requested representations", rep1, rep2, rep1.equals(rep2));
        }

    /**
     * A capture's depth is its request-scope depth minus the resolved scope, clamped at 0. For
     * example, depth 5 with resolved scope 3 gives 2, so levels 0 to 2 are compared. Non-internal
     * meta leaves -1, and if both sides are -1 the loop does not run.
     */
    private void compareResolvedScopes(EndpointMonitor.RequestCapture aRC1, EndpointMonitor.RequestCapture aRC2, HDSBuilder aBuilder) throws NKFException
        {
        IRequestScopeLevel resScope1 = aRC1.getRequest().getRequestScope();
        IResponseMeta m1 = aRC1.getResponse().getMeta();
        int d1 = -1;
        if (m1 instanceof IInternalResponseMeta)
            {
            IInternalResponseMeta im = (IInternalResponseMeta)m1;
            d1 = resScope1.getDepth() - im.getResolvedScope();
            d1 = d1 > 0 ? d1 : 0;
            }

        IRequestScopeLevel resScope2 = aRC2.getRequest().getRequestScope();
        IResponseMeta m2 = aRC2.getResponse().getMeta();
        int d2 = -1;
        if (m2 instanceof IInternalResponseMeta)
            {
            IInternalResponseMeta im = (IInternalResponseMeta)m2;
            d2 = resScope2.getDepth() - im.getResolvedScope();
            d2 = d2 > 0 ? d2 : 0;
            }

        // Both scopes are walked up in lockstep, from level 0 to the larger of the two depths. Once
        // i passes a side's depth, or that side stayed at -1, its space is null and the level fails.
        int d = Math.max(d1, d2);
        for (int i = 0; i <= d; i++)
            {
            ISpace space1 = resScope1 != null && i <= d1 ? resScope1.getSpace() : null;
            ISpace space2 = resScope2 != null && i <= d2 ? resScope2.getSpace() : null;
            // A level passes only when both spaces exist and are equal; two nulls fail.
            boolean same = space1 != null && space2 != null && space1.equals(space2);
            writeTest(aBuilder, "Resolved scope[" + i + "] equals", space1, space2, same);
            if (resScope1 != null)
                {
                // Each scope steps to its parent once per level, even after its own depth is
                // passed, so both sides stay aligned by level index.
                resScope1 = resScope1.getParent();
                }
            if (resScope2 != null)
                {
                resScope2 = resScope2.getParent();
                }
            }
        }

    /**
     * Adds one "test" node under the current builder node. The push is matched by a pop so that
     * the next test is added as a sibling.
     */
    private static void writeTest(HDSBuilder aBuilder, String aName, Object aOne, Object aTwo, boolean aPass)
        {
        aBuilder.pushNode("test");
        aBuilder.addNode("name", aName);
        aBuilder.addNode("one", aOne);
        aBuilder.addNode("two", aTwo);
        aBuilder.addNode("pass", aPass);
        aBuilder.popNode();
        }
    }
