/*
 * Redirects to the physical details view of the physical endpoint that the given entity hash
 * originates from. That endpoint hash, found with Utils.findOriginatingPhysicalEndpoint, is
 * appended to the view path and sunk to httpResponse:/redirect.
 */
package org.dorvitor.mod.architecture.bits;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.mod.architecture.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class FindElementDeclaration extends StandardAccessorImpl {
	@Override
	public void onSource(final INKFRequestContext context) throws Exception {
		String hash = context.getThisRequest().getArgumentValue("entityId");

		IRepDeployedModules modules = context.source("active:moduleList", IRepDeployedModules.class);
		
		String physicalOriginHash = Utils.findOriginatingPhysicalEndpoint(hash, modules);
		
		String url = "/tools/ae/view/physicalDetails/" + physicalOriginHash;

		context.sink("httpResponse:/redirect", url);				
	}
}
