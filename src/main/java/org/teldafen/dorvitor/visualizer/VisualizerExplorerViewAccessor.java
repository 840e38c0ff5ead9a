/*
 * Serves the visualizer's web views, picking a handler from the "action" argument and answering
 * with a styled page, passed-on stored bytes or a redirect. Most handlers ask the "visualizer"
 * endpoint for trace data with action2 "Data" and a trace id, plus an optional detail, response,
 * primary or save argument, and then style or pass on the result. The "root" action first runs any
 * control command found in the HTTP parameters and applies any match filter, and only then renders
 * the trace list. Entity strings have the form traceId or traceId/requestId.
 */
package org.teldafen.dorvitor.visualizer;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

public class VisualizerExplorerViewAccessor extends StandardAccessorImpl
{

	/**
	 * The class holds no instance fields; every handler works only on the request context it is
	 * given.
	 */
	public VisualizerExplorerViewAccessor()
	{
		declareThreadSafe();
	}

	@Override
	public void onSource(INKFRequestContext aHelper) throws Exception
	{
		INKFRequestReadOnly req = aHelper.getThisRequest();
		// Commands are compared exactly, and a value that matches no branch falls through without
		// creating a response.
		String command = req.getArgumentValue("action");

		if (command.equals("root"))
		{
			// todo: this looks horrible - needs cleaning up
			IHDSNode param = aHelper.source("httpRequest:/params", IHDSNode.class);
			// action2 comes from the HTTP parameters and is separate from the endpoint's own
			// action argument; the constant-first equals calls below tolerate its absence.
			Object action = param.getFirstValue("action2");

			// do we have a command
			if ("clear".equals(action))
			{
				aHelper.source("active:visualizerClear");
			} else if ("start".equals(action))
			{
				aHelper.source("active:visualizerStart");
			} else if ("stop".equals(action))
			{
				aHelper.source("active:visualizerStop");
			} 
			else if ("upload".equals(action))
			{
				// The uploaded file's bytes are passed by value as the data argument of
				// visualizerLoad.
				IBinaryStreamRepresentation rep = aHelper.source("httpRequest:/upload/uploaded", IBinaryStreamRepresentation.class);
				INKFRequest subreq = aHelper.createRequest("active:visualizerLoad");
				subreq.addArgumentByValue("data", rep);
				aHelper.issueRequest(subreq);
			} 
			else if ("cache".equals(action))
			{
				// Clears the kernel's whole representation cache, not only the visualizer's data.
				aHelper.getKernelContext().getKernel().getRepresentationCache().clear();
			}

			// look at the match string
			String matchString = (String) param.getFirstValue("match");
			if (matchString != null)
			{
				INKFRequest subreq = aHelper.createRequest("active:visualizerSetFilter");
				subreq.addArgumentByValue("data", matchString);
				aHelper.issueRequest(subreq);
			}

			// Rendered last, so the list reflects the command and filter handled above.
			generateTracesView(aHelper);
		}
		else if (command.equals("deleteTrace"))
		{
			String traceId = req.getArgumentValue("entity");
			deleteTrace(aHelper, traceId);
			// deleteTrace has already sunk a redirect, and the trace list is still generated as
			// the response body.
			generateTracesView(aHelper);
		}
		else if (command.equals("viewTrace"))
		{
			String entity = req.getArgumentValue("entity");
			String[] entityBits = Utils.splitString(entity, "/");
			// For example, "3/12" gives trace 3 and request 12, while "3" alone gives a null
			// request, which generateTraceView leaves out.
			String root = entityBits.length > 1 ? entityBits[1] : null;
			generateTraceView(aHelper, entityBits[0], root);
		}
		else if (command.equals("saveTrace"))
		{
			String entity = req.getArgumentValue("entity");
			String[] entityBits = Utils.splitString(entity, "/");
			generateSaveResponse(aHelper, entityBits[0]);
		}
		else if (command.equals("viewRequest"))
		{
			String entity = req.getArgumentValue("entity");
			String[] entityBits = Utils.splitString(entity, "/");
			// Requires an entity of the form trace/request; with no slash, index 1 is out of
			// bounds and throws.
			generateDetailView(aHelper, entityBits[0], entityBits[1]);
		}
		else if (command.equals("viewResponse"))
		{
			String entity = req.getArgumentValue("entity");
			String[] entityBits = Utils.splitString(entity, "/");
			generateResponseView(aHelper, entityBits[0], entityBits[1]);
		}
		else if (command.equals("viewPrimary"))
		{
			String entity = req.getArgumentValue("entity");
			String[] entityBits = Utils.splitString(entity, "/");
			generatePrimaryView(aHelper, entityBits[0], entityBits[1]);
		}
		else if (command.equals("viewCallstack"))
		{
			String entity = req.getArgumentValue("entity");
			String[] entityBits = Utils.splitString(entity, "/");
			generateCallstackView(aHelper, entityBits[0], entityBits[1]);
		}
		else if (command.equals("viewWidget"))
		{
			generateWidgetView(aHelper);
		}

	}

	private void generateTracesView(INKFRequestContext aHelper) throws Exception
	{
		// styles the data
		INKFRequest req = aHelper.createRequest("active:xslt");
		// Styles the visualizer data and asks for the same representation class as the incoming
		// request.
		req.addArgument("operator", "res:/estylesheets/styleTraces.xsl");
		req.addArgument("operand", "active:visualizerData");
		req.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());

		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(req);


		// The styled output becomes the template argument of an xrl2 request, whose result is sent
		// back.
		req = aHelper.createRequest("active:xrl2");
		req.addArgumentFromResponse("template", subResp);
		subResp = aHelper.issueRequestForResponse(req);

		INKFResponse respOut = aHelper.createResponseFrom(subResp);
		respOut.setHeader("WrappedControlPanel", true)
			;
	}

	private void generateWidgetView(INKFRequestContext aHelper) throws Exception
	{
		// styles the data
		INKFRequest req = aHelper.createRequest("active:xslt");
		req.addArgument("operator", "res:/estylesheets/styleWidget.xsl");
		req.addArgument("operand", "active:visualizerData");
		req.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());

		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(req);

		// Styled data is returned as it is, without the xrl2 step or extra headers.
		aHelper.createResponseFrom(subResp);
	}

	private void generateTraceView(INKFRequestContext aHelper, String aTraceId, String aRequestId) throws Exception
	{
		// fetch the trace data
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2", "Data");
		subreq.addArgument("trace", aTraceId);
		subreq.setRepresentationClass(Document.class);
		// Fetched as a DOM Document so it can be passed by value to the stylesheet.
		Document data = (Document)aHelper.issueRequest(subreq);

		INKFRequest req = aHelper.createRequest("active:xsltc");
		req.addArgument("operator", "res:/estylesheets/styleTrace.xsl");
		if (aRequestId != null)
		{
			// Added only when a request id is given, so a plain trace view passes no request
			// parameter.
			req.addArgumentByValue("request", aRequestId);
		}
		req.addArgumentByValue("operand", data);
		req.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());

		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(req);

		INKFResponse resp = aHelper.createResponseFrom(subResp);
		// Expiry zero means the view is regenerated on each request rather than reused.
		resp.setExpiry(0);
		resp.setHeader("WrappedControlPanel", true);
		resp.setHeader("WrappedControlPanelWide", true);

	}
	
	private void generateCallstackView(INKFRequestContext aHelper, String aTraceId, String aRequestId) throws Exception
	{
		// fetch the trace data
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2", "Data");
		subreq.addArgument("trace", aTraceId);
		subreq.setRepresentationClass(Document.class);
		Document data = (Document)aHelper.issueRequest(subreq);

		INKFRequest req = aHelper.createRequest("active:xsltc");
		req.addArgument("operator", "res:/estylesheets/styleTrace.xsl");
		req.addArgumentByValue("request", aRequestId);
		req.addArgumentByValue("operand", data);
		// The same stylesheet as the trace view, switched to callstack mode for a single request.
		req.addArgumentByValue("mode", "callstack");
		req.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());

		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(req);

		INKFResponse resp = aHelper.createResponseFrom(subResp);
		resp.setExpiry(0);
		resp.setHeader("WrappedControlPanel", true);
		resp.setHeader("WrappedControlPanelWide", true);

	}	

	private void generateDetailView(INKFRequestContext aHelper, String aTraceId, String aRequestId) throws Exception
	{
		// fetch the trace data with request detail
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2", "Data");
		subreq.addArgument("trace", aTraceId);
		// Unlike the trace view, the data request also carries the request id as detail.
		subreq.addArgument("detail", aRequestId);
		subreq.setRepresentationClass(Document.class);
		
		Document data = (Document)aHelper.issueRequest(subreq);

		// get the tree for the subrequests diagram
		INKFRequest req = aHelper.createRequest("active:xsltc");
		req.addArgument("operator", "res:/estylesheets/styleTrace.xsl");
		req.addArgumentByValue("request", aRequestId);
		req.addArgumentByValue("mode", "subrequests");
		req.addArgumentByValue("operand", data); // avoid data load twice
		req.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());
		// The first pass renders the subrequests diagram, and its response feeds the second
		// stylesheet as the subrequests argument.
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(req);

		// issue a "global" view
		INKFRequest detailReq = aHelper.createRequest("active:xslt");
		detailReq.addArgument("operator", "res:/estylesheets/styleDetail.xsl"); 
		detailReq.addArgumentByValue("operand", data); // avoid data load twice
		detailReq.addArgumentFromResponse("subrequests", subResp);
		detailReq.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());
		
		subResp = aHelper.issueRequestForResponse(detailReq);

		INKFResponse resp = aHelper.createResponseFrom(subResp);
		resp.setExpiry(0);
		resp.setHeader("WrappedControlPanel", true);
	}
	
	private void generateResponseView(INKFRequestContext aHelper, String aTraceId, String aRequestId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2", "Data");
		subreq.addArgument("trace", aTraceId);
		subreq.addArgument("response", aRequestId);
		// No representation class is set, so the stored response is passed on as the endpoint
		// returns it.
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(subreq);
		aHelper.createResponseFrom(subResp);	
	}

	private void generatePrimaryView(INKFRequestContext aHelper, String aTraceId, String aRequestId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2", "Data");
		subreq.addArgument("trace", aTraceId);
		subreq.addArgument("primary", aRequestId);
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(subreq);
		aHelper.createResponseFrom(subResp);	
	}
	
	/**
	 * Passes on the endpoint's answer to a save request as the body and then marks it as a
	 * download.
	 */
	private void generateSaveResponse(INKFRequestContext aHelper, String aTraceId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2", "Data");
		subreq.addArgument("trace", aTraceId);
		subreq.addArgument("save", "/save");
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(subreq);
		aHelper.createResponseFrom(subResp);
		// Makes the browser save the result as a download, e.g. trace 3 becomes
		// dorvitor_trace_3.zip.
		aHelper.sink("httpResponse:/header/Content-Disposition", "attachment; filename=dorvitor_trace_"+aTraceId+".zip");
		
	}
	
	private void deleteTrace(INKFRequestContext aHelper, String aTraceId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		
		
		subreq.addArgument("action", "Delete");
		subreq.addArgument("data", aTraceId);
		// The delete reply is not used; the redirect sends the browser back to the visualizer
		// view.
		aHelper.issueRequestForResponse(subreq);
		
		aHelper.sink("httpResponse:/redirect", "/tools/ae/view/visualizer");
	}
}
