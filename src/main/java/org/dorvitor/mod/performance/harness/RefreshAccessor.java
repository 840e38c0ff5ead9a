/*
 * Drops the stored result for the given test id, then sources and returns that id's chart
 * resource.
 */
package org.dorvitor.mod.performance.harness;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class RefreshAccessor extends StandardAccessorImpl
	{
	public RefreshAccessor()
		{
		declareThreadSafe();
		}
	
	public void onSource(INKFRequestContext aContext) throws Exception
		{
		String id = aContext.getThisRequest().getArgumentValue("id");
		
		// This delete comes first so the chart is built without the old stored result.
		aContext.delete("fpds:/tools/nkmark10/test/"+id);
		
		INKFResponseReadOnly chart = aContext.sourceForResponse("res:/tools/nkmark10/chart/"+id);
		aContext.createResponseFrom(chart);
		}
	}
