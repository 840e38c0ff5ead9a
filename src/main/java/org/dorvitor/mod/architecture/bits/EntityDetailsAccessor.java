/*
 * Builds a details page for one deployed entity named by the slash-separated "entityId" argument.
 * The hash is split into module, space and element parts, and the entity's metadata is looked up
 * in the deployed module list. One XSLT request is then filled in step by step with the metadata
 * document and optional extras: rendered documentation, prototype and plugin details, and
 * reference lists when "ref" is present. That request is issued once near the end and its result
 * is run through active:xrl2. The response carries the entity's name, description and icon path as
 * headers.
 */
package org.dorvitor.mod.architecture.bits;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.representation.impl.ProtoMap;
import org.dorvitor.ext.system.representation.impl.RepresentationReferences;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.layer0.meta.IPrototypeMeta;
import org.dorvitor.layer0.meta.IRepresentationMeta;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSPredicateFactory;
import org.dorvitor.mod.architecture.ISERep;
import org.dorvitor.mod.architecture.Utils;
import org.dorvitor.module.standard.endpoint.IStandardOverlay;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.XPathLocationException;
import org.w3c.dom.Document;

public class EntityDetailsAccessor extends StandardAccessorImpl {
	@Override
	public void onSource(final INKFRequestContext context) throws Exception {
		INKFRequestReadOnly reqIn = context.getThisRequest();
		String hash = reqIn.getArgumentValue("entityId");
		// Only the presence of "ref" matters, not its value. When it is set, the documentation
		// lookup is skipped and reference lists are built instead.
		boolean references = reqIn.argumentExists("ref");

		String icon = null;
		String name = null;
		// If no entityId is given, none of the block below runs. rep stays null, so the response
		// is created from null, name is null and desc stays empty.
		String desc = "";
		
		Object rep = null;
		if (hash != null) {
			// ==== Get module hash

			String moduleHash = null;
			String spaceHash = null;
			String elementHash = null;

			// Split up hash into parts
			int firstSlash = hash.indexOf('/');
			// Example: "m1/s2/e3" gives module "m1", space "s2", element "e3"; "m1/s2" gives
			// module and space only; "m1" gives just the module. Only the first two slashes split,
			// so "m1/s2/e3/x" gives element "e3/x".
			if (firstSlash >= 0) {
				// At least module
				moduleHash = hash.substring(0, firstSlash);
				int secondSlash = hash.indexOf('/', firstSlash + 1);
				// Any slash found after firstSlash has an index above zero, so this test just
				// means a second slash exists.
				if (secondSlash > 0) {
					// At least module + space
					spaceHash = hash.substring(firstSlash + 1, secondSlash);
					// Module + space + element
					elementHash = hash.substring(secondSlash + 1);
				} else {
					spaceHash = hash.substring(firstSlash + 1);
				}
			} else {
				moduleHash = hash;
			}

			IRepDeployedModules deployedModules = context.source("active:moduleList", IRepDeployedModules.class);

			// Computed from the split parts before the metadata check, so it does not depend on
			// the entity existing.
			String resourceSpaceHash = getResourceSpaceHash(moduleHash, spaceHash, deployedModules);
			
			
			IMetaRepresentation meta = deployedModules.metadataForHash(hash);
			// An unknown hash ends the request with an NKFException carrying the hash.
			if (meta == null) {
				throw new NKFException("Explorer entity not found", hash);
			}
			
			int lastSlash = hash.lastIndexOf('/');
			// "m1/s2/e3" gives parent "m1/s2"; a bare module hash has no slash and gives "".
			String parentHash = (lastSlash >= 0) ? hash.substring(0, lastSlash) : "";
			
			Document metaDoc = context.transrept(meta, Document.class);
			
			String pageId = "ed" + Utils.getUniqueId();
			
			context.setCWU(context.getRuntimeSourceIdentifier());
			
			INKFRequest req = context.createRequest("active:xslt");
			req.addArgument("operator", "res:/org/dorvitor/mod/architecture/bits/styleEntityDetails.xsl");
			req.addArgumentByValue("resourceSpaceHash", resourceSpaceHash);
			req.addArgumentByValue("parentHash", parentHash);
			req.addArgumentByValue("hash", hash);
			req.addArgumentByValue("pageId", pageId);
			req.addArgumentByValue("operand", metaDoc);
			// Unlike the by-value arguments, this passes the identifier active:moduleListDoc for
			// the stylesheet to resolve.
			req.addArgument("deployed", "active:moduleListDoc");
			
			IHDSNode searchResult = null;
			// Documentation is fetched only for element-level hashes, and only when references are
			// not requested.
			if (elementHash != null && !references) {
				INKFRequest docRequest = context.createRequest("active:nkseSearch");
				// The element hash is quoted as an eid term, and the whitespace analyzer splits
				// the query only at whitespace.
				docRequest.addArgumentByValue("operand", "eid:\"" + elementHash + "\"");
				docRequest.addArgumentByValue("analyzer", "org.apache.lucene.analysis.WhitespaceAnalyzer");
				docRequest.setRepresentationClass(IHDSNode.class);
				searchResult = (IHDSNode)context.issueRequest(docRequest);
				
				// A null search result adds no "hrd" argument.
				if (searchResult != null) {
					IHDSNodeList fields = searchResult.getNodes("/hits/hit/field");
					// Takes the value of the first hit field whose name child equals "documentID";
					// it is null when no such field exists.
					String documentID = (String)fields.filter(HDSPredicateFactory.namedChildStringEquals("name", "documentID")).getFirstValue("value");
					if (documentID != null) {
						docRequest = context.createRequest("active:documentationEntry");
						docRequest.addArgument("id", documentID);
						Object docentry = context.issueRequest(docRequest);
						
						docRequest = context.createRequest("active:docRendererInner");
						docRequest.addArgumentByValue("docentry", docentry);
						docRequest.setRepresentationClass(String.class);
						String doc = (String)context.issueRequest(docRequest);
						
						req.addArgumentByValue("hrd", doc);
					} else {
						// No documentID - generate from raw endpoint docs
						String docsrc = "{endpoint}" + hash + "{/endpoint}";
						
						docRequest = context.createRequest("active:rawDocRenderer");
						docRequest.addArgumentByValue("docsrc", docsrc);
						docRequest.setRepresentationClass(String.class);
						String doc = (String)context.issueRequest(docRequest);
						
						req.addArgumentByValue("hrd", doc);
					}
				}				
			}			

			// Add the prototype details for a physical endpoint
			String protoHash = null;
			IPrototypeMeta protoMeta = null;
			// For physical endpoints, the implementation class is mapped through ProtoMap to a
			// prototype hash. With no match, no proto, statePlugin or delegateSpace arguments are
			// added and protoMeta stays null, which matters later for the icon.
			if (meta instanceof IPhysicalEndpointMeta) {
				Class<IEndpoint> impl = ((IPhysicalEndpointMeta)meta).getImplementation();

				// Find prototype
				ProtoMap protoMap = context.source("active:moduleListProtoMap", ProtoMap.class);
				protoHash = protoMap.getPrototypeHashFor(impl);
				if (protoHash != null) {
					// The cast requires the metadata at protoHash to be an IPrototypeMeta.
					protoMeta = (IPrototypeMeta)deployedModules.metadataForHash(protoHash);

					HDSBuilder b = new HDSBuilder();
					b.pushNode("proto");
					b.addNode("name", protoMeta.getName());
					b.addNode("hash", protoHash);
					req.addArgumentByValue("proto", b.getRoot());					
					
					ISERep config = context.source("active:seConfig", ISERep.class);

					// See if there is a plugin for the prototype
					String viewId = null;
					String implId = protoMeta.getIdentifier().toString();
					IHDSNodeList views = config.getViewsFor("prototypeInstanceState");
					// The first configured view whose "prototype" value equals the prototype's
					// identifier is used; later matches are ignored.
					for(IHDSNode view : views) {
						String prototype = (String)view.getFirstValue("prototype");
						if (prototype.equals(implId)) {
							viewId = (String)view.getFirstValue("id");
							break;
						}
					}
					
					if (viewId != null) {
						// Generate the view for the instance
						INKFResponseReadOnly viewResponse = config.generateView(viewId, hash, context);
						req.addArgumentFromResponse("statePlugin", viewResponse);
					}

					
					// See if this is a delegate space endpoint (overlay)
					if (IStandardOverlay.class.isAssignableFrom(impl)) {
						ISpace delegateSpace = (ISpace)meta.getAdditionalFields().getValue("space");
						
						String delegateSpaceHash = deployedModules.hashForComponent(delegateSpace);
						
						HDSBuilder b2 = new HDSBuilder();
						b2.pushNode("delegateSpace");
						b2.addNode("name", delegateSpace.toString());
						b2.addNode("hash", delegateSpaceHash);
						req.addArgumentByValue("delegateSpace", b2.getRoot());
					}
					
				}
				
			} else if (references && meta instanceof IPrototypeMeta) {
				ProtoMap protoMap = context.source("active:moduleListProtoMap", ProtoMap.class);
				Class<IEndpoint> implClass = ((IPrototypeMeta)meta).getImplementation();
				String locatedHash = protoMap.getPrototypeHashFor(implClass);
								
				// Lists the hashes of endpoint instances of the prototype found for the
				// implementation class.
				String[] epInstanceHashes = protoMap.getEndpointInstancesOf(locatedHash);
				
				HDSBuilder b = new HDSBuilder();
				b.pushNode("refs");
				
				String lastModHash = "";
				for (int i=0; i<epInstanceHashes.length; i++) {
					String instHash = epInstanceHashes[i];
					
					// Example: instance "m1/s2/e3" gives modHash "m1" and sHash "m1/s2". Every
					// instance hash must contain a slash here.
					int j = instHash.indexOf('/');
					String modHash = instHash.substring(0, j);

					j = instHash.lastIndexOf('/');
					String sHash = instHash.substring(0, j);

					b.pushNode("ref");
					// module
					b.addNode("modHash", modHash);
					IMetaRepresentation modMeta = deployedModules.metadataForHash(modHash);
					b.addNode("mod", modMeta.getName());
					
					// Space
					b.addNode("spHash", sHash);
					IMetaRepresentation spaceMeta = deployedModules.metadataForHash(sHash);
					b.addNode("sp", spaceMeta.getName());
					
					// Endpoint
					b.addNode("epHash", instHash);
					Object instance = deployedModules.componentForHash(instHash);
					b.addNode("ep", instance.toString());
					b.popNode();
					
					// Each instance adds a "ref" node and then a sibling "inst" node, both
					// directly under "refs".
					b.pushNode("inst");
					b.addNode("hash", instHash);
					Object inst = deployedModules.componentForHash(instHash);
					b.addNode("toString", inst.toString());
					b.popNode();
				}
				req.addArgumentByValue("refs", b.getRoot());
			}

			if (references && meta instanceof IRepresentationMeta) {
				// The representation is resolved in the space of its originating physical
				// endpoint. For example, origin "m1/s2/p3" and hash "m4/s5/r6" give
				// originSpaceHash "m1/s2/" (the j+1 keeps the slash) and originRepHash "m1/s2/r6".
				String originPhysicalHash = Utils.findOriginatingPhysicalEndpoint(hash, deployedModules);
				int j = originPhysicalHash.lastIndexOf('/');
				String originSpaceHash = originPhysicalHash.substring(0, j+1);
				j = hash.lastIndexOf('/');
				String originRepHash = originSpaceHash + hash.substring(j+1);
				RepresentationReferences repMap = context.source("active:moduleListRepMap", RepresentationReferences.class);
				String[] repInstanceHashes = repMap.getReferencesTo(originRepHash);
				
				HDSBuilder b = new HDSBuilder();
				b.pushNode("refs");
				
				String lastModHash = "";
				// When the map has no references, an empty "refs" node is still passed.
				if (repInstanceHashes != null) {
					for (int i=0; i<repInstanceHashes.length; i++) {
						String instHash = repInstanceHashes[i];
						
						j = instHash.indexOf('/');
						String modHash = instHash.substring(0, j);

						j = instHash.lastIndexOf('/');
						String sHash = instHash.substring(0, j);

						b.pushNode("ref");
						// module
						b.addNode("modHash", modHash);
						IMetaRepresentation modMeta = deployedModules.metadataForHash(modHash);
						b.addNode("mod", modMeta.getName());
						
						// Space
						b.addNode("spHash", sHash);
						IMetaRepresentation spaceMeta = deployedModules.metadataForHash(sHash);
						b.addNode("sp", spaceMeta.getName());
						
						// Endpoint
						b.addNode("lepHash", instHash);
						IMetaRepresentation epMeta = deployedModules.metadataForHash(instHash);
						b.addNode("lep", epMeta.getName());
						
						b.popNode();
					}
				}
				req.addArgumentByValue("refs", b.getRoot());
			}

			if (references && meta instanceof ISpaceMeta) {
				HDSBuilder b = new HDSBuilder();
				b.pushNode("refs");

				SpaceGraph sg = context.source("active:moduleListSpaceGraph", SpaceGraph.class);
				// Lists the graph edges that come into this space; null leaves "refs" empty.
				SpaceGraph.Edge[] edges = sg.getEdgesIn(hash);
				if (edges != null) {
					writeSpaceReferences(edges, b, deployedModules);
				}

				req.addArgumentByValue("refs", b.getRoot());
			}

			
			if (references && meta instanceof IModuleMeta) {
				// A module's references are the edges into each of its public spaces, all gathered
				// into one "refs" node. A null module gives an empty node.
				IModule module = (IModule)deployedModules.componentForHash(hash);
				
				HDSBuilder b = new HDSBuilder();
				b.pushNode("refs");

				SpaceGraph sg = context.source("active:moduleListSpaceGraph", SpaceGraph.class);
				
				if (module != null) {
					ISpaceWithIdentity[] spaces = module.getPublicSpaces();
					for (ISpace space : spaces) {
						String sh = deployedModules.hashForComponent(space);
						SpaceGraph.Edge[] edges = sg.getEdgesIn(sh);
						if (edges != null) {
							writeSpaceReferences(edges, b, deployedModules);
						}
					}
				}

				req.addArgumentByValue("refs", b.getRoot());
			}

			rep = context.issueRequest(req);
			
			req = context.createRequest("active:xrl2");
			// The XSLT output becomes the template for active:xrl2, and that result is the page
			// content.
			req.addArgumentByValue("template", rep);
			rep = context.issueRequest(req);
			
			
			DOMXDA metaXDA = new DOMXDA(metaDoc, false);
			
			try {
				// The icon path from /meta/icon is resolved under /tools/cr/ and the resource
				// space. A missing element is caught, and an empty text leaves icon null so a
				// default is chosen below.
				String iconPath = metaXDA.getText("/meta/icon", true);
				if (iconPath.length() > 0) {
					icon = "/tools/cr/" + resourceSpaceHash + "/" + iconPath;
				}
			} catch (XPathLocationException e) {
			}
			
			// Fallbacks are tested in order, and the first matching type decides the icon.
			if (icon == null) {
				if (meta instanceof IRepresentationMeta) {
					icon = "/tools/ae/pub/images/48/Representation48.png";
				} else if (meta instanceof IPrototypeMeta) {
					icon = "/tools/ae/pub/images/48/Prototype48.png";
				} else if (meta instanceof IEndpointMeta) {
					icon = "/tools/ae/pub/images/48/Endpoint48.png";
				} else if (meta instanceof ISpaceMeta) {
					icon = "/tools/ae/pub/images/48/Space48.png";
				} else if (meta instanceof IModuleMeta) {
					icon = "/tools/ae/pub/images/48/Module48.png";
				} else if (meta instanceof IPhysicalEndpointMeta) {
					if (protoMeta != null) {
						IIdentifier protoIcon = protoMeta.getIcon();
						if (protoIcon != null) {
							// For example, protoHash "m1/s2/p3" gives resourceSpaceHash "m1/s2",
							// so the icon resolves from the prototype's space. The XSLT request
							// was already issued, so this reassignment only affects the icon.
							int i = protoHash.lastIndexOf('/');
							resourceSpaceHash = protoHash.substring(0, i);
							
							icon = "/tools/cr/" + resourceSpaceHash + "/" + protoIcon.toString();
						}
					}
					if (icon == null) {
						icon = "/tools/ae/pub/images/48/Physical48.png";
					}
				}
			}
			
			// Unlike icon and desc, this lookup is not wrapped in a try, so a missing /meta/name
			// escapes from onSource.
			name = metaXDA.getText("/meta/name", true);
			try {
				desc = metaXDA.getText("/meta/desc", true);
			} catch (XPathLocationException e) {
			}
			
		}
		
		INKFResponse resp = context.createResponseFrom(rep);
		resp.setExpiry(0);
		resp.setHeader("WrappedControlPanel", name);
		resp.setHeader("WrappedControlPanelSubtitle", desc);
		if (icon != null) {
			resp.setHeader("WrappedControlPanelIcon", icon);
		}
	}

	/**
	 * Adds one "ref" per edge with the physical endpoint, its space and the owning module. The
	 * module hash is the text before the first slash of the space hash, so "m1/s2" gives "m1". The
	 * endpoint lookup is shown by its toString and the others by metadata name.
	 */
	private void writeSpaceReferences(SpaceGraph.Edge[] edges, HDSBuilder b, IRepDeployedModules deployedModules) {
		for(SpaceGraph.Edge edge : edges) {
			String epHash = edge.getPhysicalEndpointHash();
			String spHash = edge.getSpaceHash();
			String modHash = spHash.substring(0, spHash.indexOf('/'));
			
			Object ep = deployedModules.componentForHash(epHash);
			IMetaRepresentation sp = deployedModules.metadataForHash(spHash);
			IMetaRepresentation mod = deployedModules.metadataForHash(modHash);

			b.pushNode("ref");
			b.addNode("epHash", epHash);
			b.addNode("ep", ep.toString());
			b.addNode("spHash", spHash);
			b.addNode("sp", sp.getName());
			b.addNode("modHash", modHash);
			b.addNode("mod", mod.getName());
			b.popNode();
		}
	}

	/**
	 * Gets the hash of the best space to resolve resources such as the icon for the
	 * meta entity. Passed to the xslt as resourceSpaceHash.
	 * @param moduleHash - the module where the entity is located
	 * @param spaceHash - the entity's original space
	 * @param deployedModules - the deployed modules
	 * @return A space hash
	 */
	private String getResourceSpaceHash(String moduleHash, String spaceHash, IRepDeployedModules deployedModules) {
		String result;
		
		// With a space part, the result is just "module/space" and is not checked against the
		// deployed modules.
		if (spaceHash != null) {
			result = moduleHash + "/" + spaceHash; 
		} else {
			result = "none";
			// Without a space part, the module's first public space is used, and "none" remains if
			// the module is unknown or has no public spaces.
			IModule module = (IModule)deployedModules.componentForHash(moduleHash);
			if (module != null) {
				ISpace[] spaces = module.getPublicSpaces();
				if (spaces.length > 0) {
					result = deployedModules.hashForComponent(spaces[0]);
				}
			}
		}
		
		return result; 
	}
}
