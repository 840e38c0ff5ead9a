/*
 * Seeds the three benchmark result resources with an empty `<null/>` document at commission time,
 * so later reads of them find a value before any test has run.
 */
package org.dorvitor.mod.performance.harness;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class InitialiseAccessor extends StandardAccessorImpl
	{
	
	@Override
	public void postCommission(INKFRequestContext aContext) throws Exception
		{
		// Each resource is written only when missing, so stored results survive a restart.
		if(!aContext.exists("pds:/tools/nkmark10/test/sync"))
			{
			aContext.sink("pds:/tools/nkmark10/test/sync","<null/>");
			}
		if(!aContext.exists("pds:/tools/nkmark10/test/async"))
			{
			aContext.sink("pds:/tools/nkmark10/test/async","<null/>");
			}
		if(!aContext.exists("pds:/tools/nkmark10/test/cache"))
			{
			aContext.sink("pds:/tools/nkmark10/test/cache","<null/>");
			}
		}
	}
