// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.representation.impl.ProtoMap;
import org.dorvitor.ext.system.representation.impl.RepresentationReferences;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.layer0.meta.IRepresentationMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSNode;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.urii.IMetaRepresentation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The modules as the kernel deployed them, by hash: a module "m03", its spaces "m03/s0" …, a logical
 * endpoint "m03/s0/e1", a physical endpoint "m03/s0/p0" (elements and ids: SpaceImpl.elements).
 */
public class DeployedModules implements IRepDeployedModules
{
	private final Map<String, Object> mComponents = new LinkedHashMap<String, Object>();
	private final Map<Object, String> mHashes = new IdentityHashMap<Object, String>();
	private final Map<String, List<SpaceGraph.Edge>> mEdgesIn = new HashMap<String, List<SpaceGraph.Edge>>();
	private final Map<String, List<String>> mRepReferences = new HashMap<String, List<String>>();
	private final HDSBuilder mHierarchy = new HDSBuilder();
	private final HDSBuilder mDoc = new HDSBuilder();

	DeployedModules(List<ModuleImpl> aModules)
	{
		mHierarchy.pushNode("modules");
		mDoc.pushNode("modules");
		for (int i = 0; i < aModules.size(); i++)
		{
			ModuleImpl m = aModules.get(i);
			String mh = String.format("m%02d", i);
			put(mh, m);
			mHierarchy.pushNode("module");
			mHierarchy.addNode("hash", mh);
			mHierarchy.pushNode("spaces");
			mDoc.pushNode("module");
			mDoc.addNode("name", m.getName());
			mDoc.addNode("id", m.getIdentifier());
			mDoc.addNode("version", m.getVersion());
			mDoc.addNode("runlevel", i + 1);
			mDoc.addNode("declaration", m.getSource() + "module.xml");
			mDoc.addNode("hash", mh);
			for (int j = 0; j < m.getSpaces().length; j++)
			{
				String sh = mh + "/s" + j;
				put(sh, m.getSpaces()[j]);
				mHierarchy.pushNode("space");
				mHierarchy.addNode("hash", sh);
				mHierarchy.popNode();
				for (SpaceImpl.Element e : m.getSpaces()[j].elements())
				{
					put(sh + "/" + e.mId, e.mMeta);
					put(sh + "/" + e.mPhysicalId, e.mPhysical);
					Object problem = ((IMetaRepresentation)e.mPhysical).getAdditionalFields().getValue("problem");
					if (problem != null && e.mMeta instanceof SpaceImpl.Logical)
					{
						mDoc.addNode("problem", problem);
					}
				}
			}
			mHierarchy.popNode();
			mHierarchy.popNode();
			mDoc.popNode();
		}
		for (Map.Entry<String, Object> c : new ArrayList<Map.Entry<String, Object>>(mComponents.entrySet()))
		{
			if (c.getValue() instanceof SpaceImpl)
			{
				links(c.getKey(), (SpaceImpl)c.getValue());
			}
		}
	}

	/** Import edges into each space, and the logical endpoints that transrept to each representation. */
	private void links(String aSpaceHash, SpaceImpl aSpace)
	{
		for (SpaceImpl.Element e : aSpace.elements())
		{
			if (e.mDelegated != null)
			{
				mEdgesIn.computeIfAbsent(mHashes.get(e.mDelegated), k -> new ArrayList<SpaceGraph.Edge>()).add(new SpaceGraph.Edge(aSpaceHash + "/" + e.mPhysicalId, aSpaceHash));
			}
			if (e.mMeta instanceof SpaceImpl.Representation)
			{
				for (SpaceImpl.Element l : aSpace.elements())
				{
					Object ep = l.mMeta instanceof SpaceImpl.Logical ? ((SpaceImpl.Logical)l.mMeta).mEntry.getEndpoint() : null;
					if (ep instanceof StandardTransreptorImpl && ((SpaceImpl.Representation)e.mMeta).getImplementation() == ((StandardTransreptorImpl)ep).getToRepresentation())
					{
						mRepReferences.computeIfAbsent(aSpaceHash + "/" + e.mId, k -> new ArrayList<String>()).add(aSpaceHash + "/" + l.mId);
					}
				}
			}
		}
	}

	private void put(String aHash, Object aComponent)
	{
		mComponents.put(aHash, aComponent);
		mHashes.put(aComponent, aHash);
	}

	public IHDSNode getHierarchy()
	{
		return mHierarchy.getRoot();
	}

	public IMetaRepresentation metadataForHash(String aHash)
	{
		Object c = mComponents.get(aHash);
		return c instanceof IMetaRepresentation ? (IMetaRepresentation)c : null;
	}

	public String hashForComponent(Object aComponent)
	{
		return aComponent == null ? null : mHashes.get(aComponent);
	}

	public Object componentForHash(String aHash)
	{
		return mComponents.get(aHash);
	}

	/** Metadata as a document: /meta with name, desc, type and what the kind of entity adds. */
	static Document toDocument(IMetaRepresentation aMeta)
	{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("meta");
		b.addNode("name", aMeta.getName());
		b.addNode("desc", aMeta.getDescription());
		if (aMeta instanceof IModuleMeta)
		{
			b.addNode("type", "module");
			b.addNode("identifier", ((IModuleMeta)aMeta).getIdentifier());
			b.addNode("version", ((IModuleMeta)aMeta).getVersion());
			b.addNode("source", ((IModuleMeta)aMeta).getSource().toString());
		}
		else if (aMeta instanceof SpaceImpl)
		{
			b.addNode("type", "space");
		}
		else if (aMeta instanceof IEndpointMeta)
		{
			b.addNode("type", "ep");
			b.addNode("grammar", ((IEndpointMeta)aMeta).getIdentifierGrammar());
		}
		else if (aMeta instanceof IRepresentationMeta)
		{
			b.addNode("type", "rep");
			b.addNode("class", ((SpaceImpl.Representation)aMeta).mClassName);
		}
		else if (aMeta instanceof IPhysicalEndpointMeta)
		{
			IPhysicalEndpointMeta p = (IPhysicalEndpointMeta)aMeta;
			b.addNode("type", "physical");
			b.addNode("class", p.getImplementation() == null ? "" : p.getImplementation().getName());
			b.addNode("threadSafe", p.isThreadSafe());
		}
		for (Map.Entry<String, Object> f : aMeta.getAdditionalFields().entrySet())
		{
			b.addNode(f.getKey(), f.getValue().toString());
		}
		return ((HDSNode)b.getRoot()).toDOM(XMLUtils.newDocument());
	}

	/** A host service that reads the kernel's modules. */
	abstract static class KernelAccessor extends StandardAccessorImpl
	{
		protected final Kernel mKernel;

		KernelAccessor(Kernel aKernel)
		{
			mKernel = aKernel;
			declareThreadSafe();
		}
	}

	/**
	 * active:moduleList, active:moduleListDoc, active:moduleListProtoMap, active:moduleListRepMap,
	 * active:moduleListSpaceGraph: computed from the kernel's modules at each request.
	 */
	static class ModuleListAccessor extends KernelAccessor
	{
		ModuleListAccessor(Kernel aKernel)
		{
			super(aKernel);
		}

		public void onSource(INKFRequestContext aContext) throws Exception
		{
			DeployedModules d = new DeployedModules(mKernel.getModules());
			String type = aContext.getThisRequest().getArgumentValue("activeType");
			Object rep = d;
			if (type.equals("moduleListDoc"))
			{
				rep = d.mDoc.getRoot();
			}
			else if (type.equals("moduleListProtoMap"))
			{
				rep = new ProtoMap(new HashMap<Class, String>(), new HashMap<String, String[]>());
			}
			else if (type.equals("moduleListRepMap"))
			{
				Map<String, String[]> refs = new HashMap<String, String[]>();
				d.mRepReferences.forEach((k, v) -> refs.put(k, v.toArray(new String[0])));
				rep = new RepresentationReferences(refs);
			}
			else if (type.equals("moduleListSpaceGraph"))
			{
				Map<String, SpaceGraph.Edge[]> edges = new HashMap<String, SpaceGraph.Edge[]>();
				d.mEdgesIn.forEach((k, v) -> edges.put(k, v.toArray(new SpaceGraph.Edge[0])));
				rep = new SpaceGraph(edges);
			}
			aContext.createResponseFrom(rep).setNoCache();
		}
	}

	/**
	 * The documentation services. No documentation ships: active:nkseSearch finds no hit,
	 * active:documentationEntry knows no entry, active:docRendererInner renders an entry's text,
	 * and active:rawDocRenderer renders the metadata of the {endpoint}hash{/endpoint} it is given.
	 */
	static class DocumentationAccessor extends KernelAccessor
	{
		DocumentationAccessor(Kernel aKernel)
		{
			super(aKernel);
		}

		public void onSource(INKFRequestContext aContext) throws Exception
		{
			String type = aContext.getThisRequest().getArgumentValue("activeType");
			if (type.equals("nkseSearch"))
			{
				HDSBuilder b = new HDSBuilder();
				b.pushNode("hits");
				aContext.createResponseFrom(b.getRoot());
			}
			else if (type.equals("documentationEntry"))
			{
				throw new NKFException("Documentation not found", aContext.getThisRequest().getArgumentValue("id"));
			}
			else if (type.equals("docRendererInner"))
			{
				aContext.createResponseFrom(aContext.source("arg:docentry", String.class));
			}
			else
			{
				String src = aContext.source("arg:docsrc", String.class);
				String hash = src.replaceAll("^\\{endpoint\\}|\\{/endpoint\\}$", "");
				IMetaRepresentation meta = new DeployedModules(mKernel.getModules()).metadataForHash(hash);
				if (meta == null)
				{
					throw new NKFException("Endpoint not found", hash);
				}
				StringBuilder text = new StringBuilder();
				for (Node n = toDocument(meta).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
				{
					text.append(n.getNodeName()).append(": ").append(n.getTextContent()).append('\n');
				}
				aContext.createResponseFrom(text.toString());
			}
		}
	}

	/**
	 * active:sls: the files of the module whose public space is "space" (at "version"), as a dir
	 * tree: dir/@name, res/@name and res/@id, the path relative to the module's source folder.
	 */
	static class SlsAccessor extends KernelAccessor
	{
		SlsAccessor(Kernel aKernel)
		{
			super(aKernel);
		}

		public void onSource(INKFRequestContext aContext) throws Exception
		{
			String space = aContext.getThisRequest().getArgumentValue("space");
			String version = aContext.getThisRequest().getArgumentValue("version");
			for (ModuleImpl m : mKernel.getModules())
			{
				if (m.getSpace().toString().equals(space) && m.getVersion().equals(version))
				{
					HDSBuilder b = new HDSBuilder();
					b.pushNode("dir");
					b.addNode("@name", "");
					list(b, new File(m.getSource()), "");
					aContext.createResponseFrom(b.getRoot()).setNoCache();
					return;
				}
			}
			throw new NKFException("Module not found", space);
		}

		private static void list(HDSBuilder b, File aDir, String aPath)
		{
			File[] files = aDir.listFiles();
			Arrays.sort(files);
			for (File f : files)
			{
				if (f.isDirectory())
				{
					b.pushNode("dir");
					b.addNode("@name", f.getName());
					list(b, f, aPath + f.getName() + "/");
					b.popNode();
				}
			}
			for (File f : files)
			{
				if (f.isFile())
				{
					b.pushNode("res");
					b.addNode("@name", f.getName());
					b.addNode("@id", aPath + f.getName());
					b.popNode();
				}
			}
		}
	}
}
