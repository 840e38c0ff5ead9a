package org.dorvitor.mod.performance.harness;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * The chart of a stored benchmark result: its test rows as an HTML table, empty while no result
 * is stored.
 */
public class ChartAccessor extends StandardAccessorImpl
	{
	public ChartAccessor()
		{
		declareThreadSafe();
		}

	public void onSource(INKFRequestContext aContext) throws Exception
		{
		// This builds the same fpds: path under which the cache benchmark stores its result.
		String result = "fpds:/tools/nkmark10/test/"+aContext.getThisRequest().getArgumentValue("id");
		INKFRequest req = aContext.createRequest("active:xslt");
		req.addArgument("operator", "res:/org/dorvitor/mod/performance/harness/chart.xsl");
		if(aContext.exists(result))
			{
			req.addArgument("operand", result);
			}
		else
			{
			// Passing <null/> in place of the missing resource lets the stylesheet run on an empty
			// document.
			req.addArgumentByValue("operand", "<null/>");
			}
		aContext.createResponseFrom(aContext.issueRequestForResponse(req)).setExpiry(0);
		}
	}
