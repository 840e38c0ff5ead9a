/*
 * Serves a browser editor for the files of a deployed module: onSource reads HTTP parameters and
 * dispatches to load, create, delete or save a file, and otherwise, including after a save,
 * renders the file-tree page. Each handler takes the module hash from the entityId argument,
 * fetches the module's metadata from active:moduleList, and resolves the requested file against
 * the module's source URI after rejecting ".." segments. The tree page lists the first public
 * space with active:sls, rebuilds it through recurseDir into a new HDS document, and renders that
 * with active:xslt followed by active:xrl2.
 */
package org.dorvitor.mod.ide;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.boot.BootUtils;
import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.mod.hds.HDSFactory;
import org.dorvitor.mod.hds.IHDSDocument;
import org.dorvitor.mod.hds.IHDSMutator;
import org.dorvitor.mod.hds.IHDSReader;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.util.Utils;

public class ViewPhysicalModuleResources extends StandardAccessorImpl
{
	/**
	 * File suffixes flagged as excluded in the tree; they are matched case-sensitively against the
	 * text after the last dot, so "PNG" is not excluded.
	 */
	private final Set<String>mExcluded = new HashSet<String>();
	
	public ViewPhysicalModuleResources()
	{
		mExcluded.add("class");
		mExcluded.add("png");
		mExcluded.add("jpg");
		mExcluded.add("gif");
		mExcluded.add("jar");
	}
	
	/**
	 * Parameters are tested in a fixed order (loadResource, newResource, deleteResource,
	 * saveResource) and the first non-empty one wins, so a request carrying both loadResource and
	 * saveResource only loads.
	 */
	public void onSource(INKFRequestContext aContext) throws Exception
	{
		String loadResource = aContext.source("httpRequest:/param/loadResource", String.class);
		if (loadResource != null && loadResource.length() > 0)
		{
			onLoadResource(loadResource,aContext);
			//load a resource
		}
		else
		{
			String newResource = aContext.source("httpRequest:/param/newResource", String.class);
			if (newResource != null && newResource.length() > 0)
			{
				//create a new resource
				onNewResource(newResource,aContext);
			}
			else
			{
				String deleteResource = aContext.source("httpRequest:/param/deleteResource", String.class);
				if (deleteResource != null && deleteResource.length() > 0)
				{
					//delete an existing resource
					onDeleteResource(deleteResource,aContext);
				}
				else
				{
					String saveResource = aContext.source("httpRequest:/param/saveResource", String.class);
					if (saveResource != null && saveResource.length() > 0)
					{
						//save an existing resource
						String fileContents = aContext.source("httpRequest:/param/contents", String.class);
						
						onSaveResource(saveResource,fileContents,aContext);
					}
					
					//send the list
					
					try
					{
						onListPage(aContext);
					}
					catch (Exception e)
					{
						// A listing failure does not propagate: it is logged at level 1 and
						// answered with an HTML alert that carries the same control-panel headers
						// as a normal page.
						aContext.logRaw(1, Utils.throwableToString(e));
						String msg = "Problem viewing this module - is it an encrypted module? See log for details.";
						String rep = "<div><div class='alert alert-danger'>" + msg + "</div></div>";
						INKFResponse resp = aContext.createResponseFrom(rep);
						resp.setHeader("WrappedControlPanel", "Browse module files");
						resp.setHeader("WrappedControlPanelSubtitle", msg);
						resp.setHeader("WrappedControlPanelIcon", "/org/dorvitor/mod/ide/pub/icon.png");
					}
				}
			}
		}
	}
	
	/**
	 * For an entityId such as "abc123/src/Foo.java" this gives "abc123"; with no slash the whole
	 * value is the hash.
	 */
	private String getModuleHash(INKFRequestContext aContext) throws Exception
	{
		String hash = aContext.getThisRequest().getArgumentValue("entityId");
		int i = hash.indexOf('/');
		return i < 0 ? hash : hash.substring(0,i);
	}
	
	/**
	 * For "abc123/src/Foo.java" this gives "src/Foo.java"; with no slash it defaults to
	 * "module.xml", which the tree page uses as its initially selected file.
	 */
	private String getPath(INKFRequestContext aContext) throws Exception
	{
		String hash = aContext.getThisRequest().getArgumentValue("entityId");
		int i = hash.indexOf('/');
		return i < 0 ? "module.xml" : hash.substring(i+1);
	}
	
	/**
	 * Both the raw and the URL-decoded forms are checked, so "a/%2E%2E/b" is rejected once it
	 * decodes to "a/../b". "+" is escaped first so it stays a literal plus rather than decoding to
	 * a space, and a decoding failure falls back to the raw text.
	 */
	private String resolveResourceURI(IModuleMeta aMeta, String aFile)
	{
		String decoded = aFile;
		try
		{
			decoded = URLDecoder.decode(aFile.replace("+", "%2B"), "UTF-8");
		}
		catch (Exception e)
		{
			decoded = aFile;
		}
		for (String candidate : new String[] { aFile, decoded })
		{
			// Splits on both forward and back slashes, and segments are trimmed, so " .. " is
			// caught as well.
			for (String segment : candidate.split("[/\\\\]"))
			{
				if (segment.trim().equals(".."))
				{
					throw new IllegalArgumentException("Resource path must stay within the module: " + aFile);
				}
			}
		}
		// The raw, undecoded name is what gets appended to the module's normalised source URI.
		return BootUtils.fixURIString(aMeta.getSource().toString())+aFile;
	}
	
	public void onDeleteResource(String aFile, INKFRequestContext aContext) throws Exception
	{
		String hash = getModuleHash(aContext);
		IRepDeployedModules modules = aContext.source("active:moduleList", IRepDeployedModules.class);
		IModuleMeta meta = (IModuleMeta)modules.metadataForHash(hash);
		String sourceURI = resolveResourceURI(meta, aFile);
		String error = null;
		try
		{
			// A false return means the file was not removed; an NKFException is reported by its
			// deepest id and message instead.
			if (!aContext.delete(sourceURI))
			{
				error = "File cannot be deleted - please check permissions";
			}
		}
		catch (NKFException e)
		{
			error = e.getDeepestId()+": "+e.getDeepestMessage();
		}
		if (error == null)
			aContext.createResponseFrom("{}").setExpiry(0);
		else
			aContext.createResponseFrom("{\"error\": \""+error.replace("\\", "\\\\").replace("\"", "\\\"")+"\"}").setExpiry(0);
	}
	
	public void onNewResource(String aFile, INKFRequestContext aContext) throws Exception
	{
		String hash = getModuleHash(aContext);
		IRepDeployedModules modules = aContext.source("active:moduleList", IRepDeployedModules.class);
		IModuleMeta meta = (IModuleMeta)modules.metadataForHash(hash);
		String sourceURI = resolveResourceURI(meta, aFile);
		String error = null;
		// Refuses to overwrite: an existing file yields an error, otherwise sinking an empty
		// string creates an empty file.
		if (aContext.exists(sourceURI))
		{
			error = "File with that name exists";
		}
		else
		{
			try
			{
				aContext.sink(sourceURI, "");
			}
			catch (NKFException e)
			{
				error = e.getDeepestId()+": "+e.getDeepestMessage();
			}
		}
		if (error == null)
			aContext.createResponseFrom("{}").setExpiry(0);
		else
			aContext.createResponseFrom("{\"error\": \""+error.replace("\\", "\\\\").replace("\"", "\\\"")+"\"}").setExpiry(0);
	}
	
	public void onSaveResource(String aFile, String aContents, INKFRequestContext aContext) throws Exception
{
	String hash = getModuleHash(aContext);
	IRepDeployedModules modules = aContext.source("active:moduleList", IRepDeployedModules.class);
	IModuleMeta meta = (IModuleMeta)modules.metadataForHash(hash);
	String sourceURI = resolveResourceURI(meta, aFile);
	// No error handling here, so a failed write propagates out of onSource and the listing page is
	// not rendered.
	aContext.sink(sourceURI, aContents);
	aContext.createResponseFrom("done").setExpiry(0);
}
	
	public void onLoadResource(String aBody, INKFRequestContext aContext) throws Exception
	{
		String path = aBody;
		String hash = getModuleHash(aContext);
		IRepDeployedModules modules = aContext.source("active:moduleList", IRepDeployedModules.class);
		IModuleMeta meta = (IModuleMeta)modules.metadataForHash(hash);
		IModule module = (IModule)modules.componentForHash(hash);
		
		String sourceURI = resolveResourceURI(meta, path);
		// The file is sourced as a binary stream and the reply is built from that response, so any
		// text or binary file passes through unchanged.
		INKFResponseReadOnly respIn = aContext.sourceForResponse(sourceURI, IBinaryStreamRepresentation.class);
		INKFResponse resp = aContext.createResponseFrom(respIn);
		resp.setExpiry(0);

	}
	
	public void onListPage(INKFRequestContext aContext) throws Exception
	{
		String hash = getModuleHash(aContext);
		String path = getPath(aContext);
		IRepDeployedModules modules = aContext.source("active:moduleList", IRepDeployedModules.class);
		IModuleMeta meta = (IModuleMeta)modules.metadataForHash(hash);
		IModule module = (IModule)modules.componentForHash(hash);
		
		ISpaceWithIdentity[] spaces = module.getPublicSpaces();
		// With no public spaces no tree is built and this method creates no response.
		if( spaces.length > 0 )
		{
			INKFRequest req = aContext.createRequest("active:sls");
			req.addArgumentAsAbsolute("space", spaces[0].getIdentifier().toString());
            req.addArgumentAsAbsolute("version",module.getMeta().getVersion());
			req.setRepresentationClass(IHDSDocument.class);
			
			IHDSReader r = ((IHDSDocument)aContext.issueRequest(req)).getReader();
			IHDSMutator m = HDSFactory.newDocument();
			
			// A count above one means the listing has several top-level nodes, so the whole
			// document is walked from the root; otherwise walking starts at its single /dir node.
			if ((Double)r.getFirstValue("count(/*)") > 1.0)
			{
				recurseDir(r, m, 0);
			}
			else
			{
				recurseDir(r.getFirstNode("/dir"), m, 0);
			}
			
			String sourceURI = BootUtils.fixURIString(meta.getSource().toString()+"module.xml");
			
			// determine whether source is writable
			boolean writable = false;
			// Writability is judged from module.xml alone and only for file: URIs; modules from
			// any other scheme are reported as not writable.
			if (sourceURI.startsWith("file:"))
			{
				File f = new File(URI.create(sourceURI));
				writable = f.canWrite();
			}
			
			// Both attributes go on the root dir node so the stylesheet can read them next to the
			// tree.
			m.setCursor("/dir").addNode("@writable", Boolean.toString(writable));
			m.addNode("@initialFile", path);
			
			req = aContext.createRequest("active:xslt");
			// The stylesheet turns the tree into markup, with the hash passed in; its output then
			// serves as the template evaluated by active:xrl2.
			req.addArgument("operator", "res:/org/dorvitor/mod/ide/styleResourceTree.xsl");
			req.addArgumentByValue("operand", m.toDocument(false));
			req.addArgumentByValue("hash", hash);
			
			INKFResponseReadOnly respIn = aContext.issueRequestForResponse(req);
			
			INKFRequest xrlReq = aContext.createRequest("active:xrl2");
			xrlReq.addArgumentFromResponse("template", respIn);
			respIn = aContext.issueRequestForResponse(xrlReq);

			INKFResponse resp = aContext.createResponseFrom(respIn);
			
			// set up WrappedControlPanel headings
			HDSBuilder b = new HDSBuilder();
			// Builds the view/title/subtitle/icon structure sent in the WrappedControlHeading
			// header.
			b.pushNode("view");
			b.addNode("title", "Browse module files");
			b.addNode("subtitle", "for " + meta.getName());
			b.pushNode("icon", "fa fa-pencil-square-o");
			b.addNode("@type", "fa");
			b.popNode();
			
			resp.setHeader("WrappedControlPanel", true);
			resp.setHeader("WrappedControlHeading", b.getRoot());
		}
	}
	
	private int recurseDir(IHDSReader aR, IHDSMutator aM, int aOrder )
	{
		String name = (String) aR.getFirstValueOrNull("@name");
		// The root listing node may have no name, so an empty name is written.
		if( name == null ) name="";
		
		int order = aOrder;
		
		aM.pushNode("dir");
		aM.addNode("@order", Integer.toString(order++));
		aM.addNode("@name", name);
		
		for( IHDSReader dir : aR.getNodes( "dir" ) )
		{
			order = recurseDir( dir, aM, order );
		}
		
		for( IHDSReader res : aR.getNodes( "res" ) )
		{
			aM.pushNode("res");
			
			name = (String) res.getFirstValueOrNull("@name");
			aM.addNode("@name", name);
			aM.addNode("@id", res.getFirstValue("@id"));
			aM.addNode("@order", Integer.toString(order++));
			
			// "Foo.java" gives "java", "x.tar.gz" gives "gz", and a name without a dot gives "",
			// which matches no excluded suffix.
			int i = name.lastIndexOf('.');
			String suffix;
			if( i >= 0 )
			{
				suffix = name.substring(i+1);
			}
			else
			{
				suffix = "";
			}
			
			boolean excluded = mExcluded.contains(suffix);
			
			aM.addNode("excluded", Boolean.toString(excluded));
			
			aM.popNode();
		}
		aM.popNode();
		return order;
	}
}
