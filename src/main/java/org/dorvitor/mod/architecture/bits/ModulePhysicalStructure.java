/*
 * Requests a static structure diagram for one module. The roots are the module's public spaces,
 * plus any of its other spaces that host an endpoint whose metadata has an "isTransport" field.
 * Their hashes become "root" nodes in a defaults tree, next to a title and a depth of "module".
 * That tree is passed to active:StaticStructureDiagramView, and that view's response becomes this
 * response.
 */
package org.dorvitor.mod.architecture.bits;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;

public class ModulePhysicalStructure extends StandardAccessorImpl {

	@Override
	public void onSource(final INKFRequestContext context) throws Exception {
		String entityHash = context.getThisRequest().getArgumentValue("entityId");
		
		IRepDeployedModules modules = context.source("active:moduleList", IRepDeployedModules.class);
		// The entity hash must name a deployed module; the cast and the calls below rely on it.
		IModule module = (IModule)modules.componentForHash(entityHash);
		
		List<String> spaceHashes = new ArrayList<String>();
		for(ISpaceWithIdentity space : module.getPublicSpaces()) {
			String spaceHash = modules.hashForComponent(space);
			spaceHashes.add(spaceHash);
		}

		for(ISpace space : module.getSpaces()) {
			String spaceHash = modules.hashForComponent(space);
			// Public spaces are already roots, so only the remaining spaces are checked for
			// transports.
			if (!spaceHashes.contains(spaceHash)) {
				
				ISpaceMeta spaceMeta = (ISpaceMeta)modules.metadataForHash(spaceHash);
				ISpaceElements el = spaceMeta.getElements();
				IEndpoint lastEp = null;
				for(int i=0; i<el.size(); i++) {
					IEndpoint ep = el.getPhysicalEndpoint(i);

					// only check each endpoint instance once
					if (ep != lastEp) {
						lastEp = ep;
					} else {
						continue;
					}
					
					String epHash = modules.hashForComponent(ep);
					IMetaRepresentation epMeta = modules.metadataForHash(epHash);
					
					// Private spaces hosting a transport are included as roots
					boolean isTransport = (epMeta.getAdditionalFields().getValue("isTransport") != null);
					if (isTransport) {
						spaceHashes.add(spaceHash);
						// The first transport found is enough, so each space is added at most
						// once.
						break;
					}
				}
			}
		}
		
		HDSBuilder b = new HDSBuilder();
		b.addNode("title", module.getMeta().getName());
		b.addNode("depth", "module");

		for(String hash : spaceHashes) {
			b.addNode("root", hash);
		}
		
		INKFRequest req = context.createRequest("active:StaticStructureDiagramView");
		req.addArgumentByValue("defaults", b.getRoot());
		
		INKFResponseReadOnly respIn = context.issueRequestForResponse(req);
		// The diagram view's response is passed on as this endpoint's response.
		context.createResponseFrom(respIn);
		
	}	
}
