/*
 * Builds the control panel's explorer pages as HDS trees. onSource picks one of five page builders
 * from the "type" argument. Each builder opens a div, passes the builder to
 * MenuAccessor.addExplorerTemplate with a page title, and adds a document-ready script that sets
 * up a data table and link menus keyed to a per-request table id. It then writes the table header
 * and one row per matching item, and returns the root with the WrappedControlPanel header set. The
 * module page reads the flat active:moduleListDoc document; the other four walk active:moduleList,
 * each module's spaces and their elements, and resolve metadata by hash.
 */
package org.dorvitor.mod.architecture.bits;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.layer0.meta.IRepresentationMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.mod.architecture.MenuAccessor;
import org.dorvitor.mod.architecture.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;

/**
 * Stateless accessor: every page is built from fresh data sourced within the request, so nothing
 * carries over between calls.
 */
public class AllModules extends StandardAccessorImpl
	{
	public void onSource(INKFRequestContext aContext) throws Exception 
		{
		// The value is matched exactly against five page names; a value matching none of them
		// falls through, and no response is built.
		String type = aContext.getThisRequest().getArgumentValue("type");
		if (type.equals("allModules"))
			{
			onAllModules(aContext);
			}
		else if (type.equals("allRepresentations"))
			{
			onAllRepresentations(aContext);
			}
		else if (type.equals("allTransports"))
			{
			onAllTransports(aContext);
			}
		else if (type.equals("allProblems"))
			{
			onAllProblems(aContext);
			}
		else if (type.equals("allNonThreadSafe"))
			{
			onAllNonThreadSafe(aContext);
			}
		}

	public void onAllModules(INKFRequestContext aContext) throws Exception
		{
		// A unique suffix keeps the script's selectors bound to this table only; if getUniqueId
		// returned 17, the id would be "allmod-tab17" and the link selector "#allmod-tab17
		// .el-module".
		String tableId = "allmod-tab" + Utils.getUniqueId();
		
		HDSBuilder b = new HDSBuilder();
    	
		// The outer div, and later the table, are never popped; the response is taken from
		// getRoot, so the builder's current position at the end does not matter.
		b.pushNode("div");
		
		MenuAccessor.addExplorerTemplate(b,aContext,null,"All Modules",null);
		
		// The script runs on page load and binds the module menu to elements carrying class
		// el-module inside this table; each body row below gets that class plus an @entity hash.
		StringBuilder script = new StringBuilder();
		script.append("$(document).ready(function(){");
		script.append("initDataTable('" + tableId + "'); ");
		script.append("initLinksRaw('#" + tableId + " .el-module','gMenuModule'); ");
		script.append("});");

		b.pushNode("script",script.toString());
		b.addNode("@type", "text/javascript");
		b.popNode();
		
		b.pushNode("table");
		b.addNode("@id", tableId);
		b.addNode("@style", "width:100%");
		b.pushNode("thead");
		b.pushNode("tr");
		b.addNode("th","Name");
		b.addNode("th","Identifier");
		b.addNode("th","Version");
		b.addNode("th","Level");
		b.addNode("th","Declaration");
		b.addNode("th","Errors");
		// The first pop closes the header tr and the second closes thead, so the body rows that
		// follow are appended directly under table.
		b.popNode();

		b.popNode();
		
    	// Each /modules/module node supplies the name, id, version, runlevel, declaration and hash
    	// values, plus zero or more problem children.
    	IHDSNode list = aContext.source("active:moduleListDoc",IHDSNode.class);
    	for(IHDSNode module : list.getNodes("/modules/module"))
    		{
    		b.pushNode("tr");
    		// Any problem child marks the whole row with the error class and ticks the Errors
    		// checkbox.
    		boolean problems = module.getFirstNode("problem") != null;
    		if (problems)
    			{
    			b.addNode("@class", "el el-module error");
    			}
    		else
    			{
    			b.addNode("@class", "el el-module");
    			}
    		b.addNode("@entity", module.getFirstValue("hash"));
    		b.pushNode("td");
	    		b.pushNode("span"," ");
	    		b.addNode("@class","fnk fnk-cube");
	    		b.popNode();
	    		b.addNode("span",module.getFirstValue("name"));
    		b.popNode();
    		b.addNode("td",module.getFirstValue("id"));
    		b.addNode("td",module.getFirstValue("version"));
    		b.addNode("td",module.getFirstValue("runlevel"));
    		b.addNode("td",module.getFirstValue("declaration"));
    		b.pushNode("td");
    		// Puts a hidden true/false text value in the Errors cell beside the disabled checkbox,
    		// which only displays the flag.
    		b.pushNode("span",problems);
    		b.addNode("@style", "display: none;");
    		b.popNode();
    		b.pushNode("input");
    			b.addNode("@type", "checkbox");
    			b.addNode("@disabled", "true");
    			if (problems)
    				{
    				// An empty @checked attribute is enough to tick the box; a row without
    				// problems omits it, so the box stays clear.
    				b.addNode("@checked", "");
    				}
    		b.popNode();
    		b.popNode();
    		b.popNode();
    		}
    
		
		// The same closing pair appears in every page builder: the response wraps the whole tree,
		// and the header is set on it to Boolean.TRUE.
		INKFResponse resp = aContext.createResponseFrom(b.getRoot());
		resp.setHeader("WrappedControlPanel",Boolean.TRUE);
		}
	
	public void onAllRepresentations(INKFRequestContext aContext) throws Exception
		{
		String tableId = "allmod-tab" + Utils.getUniqueId();
		HDSBuilder b = new HDSBuilder();
    	
		b.pushNode("div");
		
		MenuAccessor.addExplorerTemplate(b,aContext,null,"All Representations",null);
		
		StringBuilder script = new StringBuilder();
		script.append("$(document).ready(function(){");
		script.append("initDataTable('" + tableId + "', ");
		// Table options: rendering is deferred, auto width is off, and columns 0 to 2 each get 33%
		// of the width.
		script.append("{ \"deferRender\": true, \"bAutoWidth\": false, \"aoColumnDefs\": [ { \"sWidth\": \"33%\", \"aTargets\": [ 0,1,2 ] } ] } ");
		script.append("); ");
		script.append("initLinksRaw('#" + tableId + " .el-rep','gMenuRep'); ");
		script.append("initLinksRaw('#" + tableId + " .el-module','gMenuModule'); ");
		script.append("});");

		b.pushNode("script",script.toString());
		b.addNode("@type", "text/javascript");
		b.popNode();
		
		b.pushNode("table");
		b.addNode("@id", tableId);
		b.addNode("@style", "width:100%");
		b.pushNode("thead");
		b.pushNode("tr");
		b.addNode("th","Name");
		b.addNode("th","Module");
		b.addNode("th","Java Class");
		b.popNode();
		b.popNode();
		// Unlike the module page, this source exposes both a hierarchy and a metadataForHash
		// lookup, which the loops below use to turn hashes into typed metadata.
		IRepDeployedModules modules = aContext.source("active:moduleList",IRepDeployedModules.class);
		
    	IHDSNode list = modules.getHierarchy();
    	for(IHDSNode module : list.getNodes("/modules/module"))
    		{
    		// The cast assumes each module node's hash resolves to IModuleMeta; this is resolved
    		// once per module and reused for every row of that module.
    		IModuleMeta moduleMeta = (IModuleMeta) modules.metadataForHash((String)module.getFirstValue("hash"));
    		// The descendant path "spaces//space" also reaches spaces nested below the module's
    		// top-level spaces.
    		for(IHDSNode space : module.getNodes("spaces//space"))
    			{
    			String spaceHash = (String) space.getFirstValue("hash");
    			ISpaceMeta spaceMeta = (ISpaceMeta) modules.metadataForHash(spaceHash);
    			ISpaceElements se = spaceMeta.getElements();
    			for(int i = 0; i < se.size(); i++)
    				{
    				// Elements that delegate to another space are skipped, so only this space's
    				// own elements can produce rows.
    				if (se.getDelegatedSpace(i)!=null)
    					{
    					continue;
    					}
    				IIdentifier eid = se.getIdentifier(i);
    				if (eid != null)
    					{
    					// An element's hash is the space hash, a slash, then its identifier; space
    					// hash "s1" and identifier "res:/a" give "s1/res:/a". This string drives
    					// both the metadata lookup and the row's @entity link.
    					String eHash = spaceHash +"/"+eid.toString();
    					IMetaRepresentation eMeta = modules.metadataForHash(eHash);
    					// instanceof is false for null, so an element with no metadata, or with
    					// non-representation metadata, adds no row.
    					if((eMeta instanceof IRepresentationMeta))
	    					{
	    					IRepresentationMeta rMeta = (IRepresentationMeta)eMeta;
		    	    		b.pushNode("tr");
		    	    		b.pushNode("td");
		    	    		b.addNode("@class", "el el-rep");
			    			b.addNode("@entity", eHash);
			    			b.pushNode("span"," ");
				    		b.addNode("@class","fa fa-picture-o");
				    		b.popNode();
		    	    		b.addNode("span",eMeta.getName());
		    	    		b.popNode();
		    	    		b.pushNode("td");
		    	    		b.addNode("@class", "el el-module");
			    			b.addNode("@entity", module.getFirstValue("hash"));
			    			b.pushNode("span"," ");
				    		b.addNode("@class","fnk fnk-cube");
				    		b.popNode();
		    	    		// The module cell shows the name and version, e.g. name "Core" and
		    	    		// version "1.2" become "Core (v1.2)".
		    	    		b.addNode("span",moduleMeta.getName() + " (v" +moduleMeta.getVersion() + ")");
		    	    		b.popNode();
		    	    		b.addNode("td",rMeta.getImplementation().getName());
		    	    		b.popNode();//tr
	    					}
    					}
    				}
    			}
    		}
		
		
		
		INKFResponse resp = aContext.createResponseFrom(b.getRoot());
		resp.setHeader("WrappedControlPanel",Boolean.TRUE);
		}
	
	public void onAllTransports(INKFRequestContext aContext) throws Exception
		{
		String tableId = "allmod-tab" + Utils.getUniqueId();
		HDSBuilder b = new HDSBuilder();
    	
		b.pushNode("div");
		
		MenuAccessor.addExplorerTemplate(b,aContext,null,"All Transports",null);
		
		StringBuilder script = new StringBuilder();
		script.append("$(document).ready(function(){");
		script.append("initDataTable('" + tableId + "', ");
		// Only columns 0 and 1 are sized, matching this table's two columns.
		script.append("{ \"deferRender\": true, \"bAutoWidth\": false, \"aoColumnDefs\": [ { \"sWidth\": \"33%\", \"aTargets\": [ 0,1 ] } ] } ");
		script.append("); ");
		script.append("initLinksRaw('#" + tableId + " .el-physical','gMenuPhysical'); ");
		script.append("initLinksRaw('#" + tableId + " .el-module','gMenuModule'); ");
		script.append("});");

		b.pushNode("script",script.toString());
		b.addNode("@type", "text/javascript");
		b.popNode();
		
		b.pushNode("table");
		b.addNode("@id", tableId);
		b.addNode("@style", "width:100%");
		b.pushNode("thead");
		b.pushNode("tr");
		b.addNode("th","Name");
		b.addNode("th","Module");
		b.popNode();
		b.popNode();
		IRepDeployedModules modules = aContext.source("active:moduleList",IRepDeployedModules.class);
		
    	IHDSNode list = modules.getHierarchy();
    	for(IHDSNode module : list.getNodes("/modules/module"))
    		{
    		IModuleMeta moduleMeta = (IModuleMeta) modules.metadataForHash((String)module.getFirstValue("hash"));
    		for(IHDSNode space : module.getNodes("spaces//space"))
    			{
    			String spaceHash = (String) space.getFirstValue("hash");
    			ISpaceMeta spaceMeta = (ISpaceMeta) modules.metadataForHash(spaceHash);
    			ISpaceElements se = spaceMeta.getElements();
    			// lastEp is reset for each space, so the de-duplication never spans two spaces.
    			IEndpoint lastEp = null;
    			// consecutive elements of the same endpoint are listed once
    			for(int i = 0; i < se.size(); i++)
    				{
    				IEndpoint ep = se.getPhysicalEndpoint(i);
    				// This is a reference comparison, so only adjacent repeats collapse; the
    				// endpoint sequence A, A, B, A is checked as A, B, A, and A can produce two
    				// rows.
    				if (ep != lastEp)
    					{
    					lastEp = ep;
    					// The endpoint object is mapped back to its hash, and the hash is then
    					// resolved to metadata; the hash also becomes the row's @entity.
    					String epHash = modules.hashForComponent(ep);
    					IMetaRepresentation epMeta = modules.metadataForHash(epHash);
    					Object isTransport = epMeta.getAdditionalFields().getValue("isTransport");
    					// Only a value equal to Boolean.TRUE qualifies; a missing field or any
    					// other value, such as the string "true", excludes the endpoint.
    					if (isTransport != null && isTransport.equals(Boolean.TRUE))
	    					{
	    	    	    	b.pushNode("tr");
	    	    	    	b.pushNode("td");
	    	    	    	b.addNode("@class", "el el-physical el-physical-over");
	    	    	    	b.addNode("@entity", epHash);
		    				b.pushNode("span"," ");
		    		    		b.addNode("@class","fnk fnk-component");
		    		    	b.popNode();
	    	    	    	b.addNode("span",epMeta.getName());
	    	    	    	b.popNode(); //td
	    	    	    	b.pushNode("td");
	    	    	    	b.addNode("@class", "el el-module");
	    	    				b.addNode("@entity", module.getFirstValue("hash"));
		    				b.pushNode("span"," ");
		    		    		b.addNode("@class","fnk fnk-cube");
		    		    	b.popNode();
	    	    				b.addNode("span",moduleMeta.getName() + " (v" +moduleMeta.getVersion() + ")");
	    	    	    	b.popNode(); //td
	    	    	    	b.popNode();//tr
	    					}
    					}
    				}
    			}
    		}
		
		
		
		INKFResponse resp = aContext.createResponseFrom(b.getRoot());
		resp.setHeader("WrappedControlPanel",Boolean.TRUE);
		}
	
	public void onAllProblems(INKFRequestContext aContext) throws Exception
		{
		String tableId = "allmod-tab" + Utils.getUniqueId();
		HDSBuilder b = new HDSBuilder();
    	
		b.pushNode("div");
		
		MenuAccessor.addExplorerTemplate(b,aContext,null,"All Problems",null);
		
		StringBuilder script = new StringBuilder();
		script.append("$(document).ready(function(){");
		script.append("initDataTable('" + tableId + "', ");
		script.append("{ \"deferRender\": true, \"bAutoWidth\": false, \"aoColumnDefs\": [ { \"sWidth\": \"33%\", \"aTargets\": [ 0,1 ] } ] } ");
		script.append("); ");
		// Both menus are bound through initLinks, which takes the table selector as its first
		// argument ahead of the element selector.
		script.append("initLinks('#"+tableId+"', '#" + tableId + " .el-physical','gMenuPhysical'); ");
		script.append("initLinks('#"+tableId+"', '#" + tableId + " .el-module','gMenuModule'); ");
		script.append("});");

		b.pushNode("script",script.toString());
		b.addNode("@type", "text/javascript");
		b.popNode();
		
		b.pushNode("table");
		b.addNode("@id", tableId);
		b.addNode("@style", "width:100%");
		b.pushNode("thead");
		b.pushNode("tr");
		b.addNode("th","Entity");
		b.addNode("th","Problem");
		b.addNode("th","Module");
		b.popNode();
		b.popNode();
		
		IRepDeployedModules modules = aContext.source("active:moduleList",IRepDeployedModules.class);
		
    	IHDSNode list = modules.getHierarchy();
    	for(IHDSNode module : list.getNodes("/modules/module"))
    		{
    		IModuleMeta moduleMeta = (IModuleMeta) modules.metadataForHash((String)module.getFirstValue("hash"));
    		// Set by a problem on any endpoint in any of the module's spaces; it decides whether
    		// the module-level problem row below is written.
    		boolean foundCause = false;
    		for(IHDSNode space : module.getNodes("spaces//space"))
    			{
    			String spaceHash = (String) space.getFirstValue("hash");
    			ISpaceMeta spaceMeta = (ISpaceMeta) modules.metadataForHash(spaceHash);
    			ISpaceElements se = spaceMeta.getElements();
    			IEndpoint lastEp = null;
    			for(int i = 0; i < se.size(); i++)
    				{
    				IEndpoint ep = se.getPhysicalEndpoint(i);
    				if (ep != lastEp)
    					{
    					lastEp = ep;
    					String epHash = modules.hashForComponent(ep);
    					IMetaRepresentation epMeta = modules.metadataForHash(epHash);
    					// Any non-null value counts as a problem and is written unchanged into the
    					// Problem cell.
    					Object problem = epMeta.getAdditionalFields().getValue("problem");
    					if (problem != null)
	    					{
    						foundCause = true;
    						writeProblem(b, epHash, epMeta.getName(),problem,module.getFirstValue("hash"),moduleMeta);
	    					}
    					}
    				}
    			}
    		// report the module's own problem only when no endpoint explained it
    		Object problem = moduleMeta.getAdditionalFields().getValue("problem");
			if (problem != null && !foundCause)
				{
				// Passing null for the endpoint hash and name leaves the Entity cell empty, so the
				// row reads as a problem of the module itself.
				writeProblem(b, null, null, problem, module.getFirstValue("hash"), moduleMeta);
				}
    		}
    		
    	
    
		
		INKFResponse resp = aContext.createResponseFrom(b.getRoot());
		resp.setHeader("WrappedControlPanel",Boolean.TRUE);
		}
	
	/**
	 * Writes one error-classed row with three cells (Entity, Problem, Module). The Entity cell is
	 * always emitted, even when empty, so every row matches the three header columns.
	 */
	private void writeProblem(HDSBuilder b, String epHash, String epName, Object problem, Object moduleHash, IModuleMeta moduleMeta) 
		{
		b.pushNode("tr");
    	b.addNode("@class", "error");
    	b.pushNode("td");
    	if (epHash != null)
    		{
    		b.addNode("@class", "el el-physical");
			b.addNode("@entity", epHash);
    		b.pushNode("span"," ");
	    		b.addNode("@class","fnk fnk-component");
	    	b.popNode();
    		b.addNode("span",epName);
    		}
		b.popNode(); //td
		// The problem object is added as the cell value as-is.
		b.addNode("td",problem);
		b.pushNode("td");
		b.addNode("@class", "el el-module");
			b.addNode("@entity", moduleHash);
		b.pushNode("span"," ");
    		b.addNode("@class","fnk fnk-cube");
    	b.popNode();
			b.addNode("span",moduleMeta.getName() + " (v" +moduleMeta.getVersion() + ")");
    	b.popNode(); //td

    	b.popNode();//tr
    		
		}
	
	public void onAllNonThreadSafe(INKFRequestContext aContext) throws Exception
		{
		String tableId = "allmod-tab" + Utils.getUniqueId();
		HDSBuilder b = new HDSBuilder();
    	
		b.pushNode("div");
		// Declares the xrl prefix on the root div so the xrl:include element added below is in
		// that namespace.
		b.addNode("@xmlns:xrl","http://dorvitor.org/xrl");
		
		MenuAccessor.addExplorerTemplate(b,aContext,null,"All Non Threadsafe Endpoints",null);
		
		StringBuilder script = new StringBuilder();
		script.append("$(document).ready(function(){");
		script.append("initDataTable('" + tableId + "', ");
		// The table initially sorts ascending on column index 2, the Module URI column.
		script.append("{ \"deferRender\": true, \"bAutoWidth\": false, \"aaSorting\": [[ 2, \"asc\" ]], \"aoColumnDefs\": [ { \"sWidth\": \"33%\", \"aTargets\": [ 0,1,2 ] } ] } ");
		script.append("); ");
		script.append("initLinksRaw('#" + tableId + " .el-physical','gMenuPhysical'); ");
		script.append("initLinksRaw('#" + tableId + " .el-module','gMenuModule'); ");
		script.append("});");

		b.pushNode("script",script.toString());
		b.addNode("@type", "text/javascript");
		b.popNode();
		
		// Includes active:controlPanelInfoBoxOpen, passing the explanatory div as its "content"
		// argument. The three pops that follow close the div, the argument and the include, in
		// that order.
		b.pushNode("xrl:include");
    	b.addNode("xrl:identifier","active:controlPanelInfoBoxOpen");
    	b.pushNode("xrl:argument");
    		b.addNode("@name", "content");
    		b.pushNode("div");
    		b.addNode("p","DorviTor will ensure non threadsafe endpoints will only receive one request at a time. This prevents concurrent requests causing problems of inconsistent state within the endpoint.");
    		b.addNode("p","By default endpoints are non threadsafe, however they can be marked as threadsafe in their constructor code. This change allows the endpoint to process multiple concurrent requests.");
    		b.addNode("p","It is recommended that most endpoints are designed and marked to be threadsafe as this increases performance on multi-core systems and also reduces the chances of deadlock.");
    		b.popNode();
    	b.popNode();
    	b.popNode();
		
		b.pushNode("table");
		b.addNode("@id", tableId);
		b.addNode("@style", "width:100%");
		b.pushNode("thead");
		b.pushNode("tr");
		b.addNode("th","Name");
		b.addNode("th","Module");
		b.addNode("th","Module URI");
		b.popNode();
		b.popNode();
		
		IRepDeployedModules modules = aContext.source("active:moduleList",IRepDeployedModules.class);
		
    	IHDSNode list = modules.getHierarchy();
    	for(IHDSNode module : list.getNodes("/modules/module"))
    		{
    		IModuleMeta moduleMeta = (IModuleMeta) modules.metadataForHash((String)module.getFirstValue("hash"));
    		for(IHDSNode space : module.getNodes("spaces//space"))
    			{
    			String spaceHash = (String) space.getFirstValue("hash");
    			ISpaceMeta spaceMeta = (ISpaceMeta) modules.metadataForHash(spaceHash);
    			ISpaceElements se = spaceMeta.getElements();
    			IEndpoint lastEp = null;
    			for(int i = 0; i < se.size(); i++)
    				{
    				IEndpoint ep = se.getPhysicalEndpoint(i);
    				if (ep != lastEp)
    					{
    					lastEp = ep;
    					String epHash = modules.hashForComponent(ep);
    					// The cast assumes every physical endpoint's metadata is
    					// IPhysicalEndpointMeta, which is needed for the isThreadSafe check.
    					IPhysicalEndpointMeta epMeta = (IPhysicalEndpointMeta) modules.metadataForHash(epHash);
    					if (!epMeta.isThreadSafe())
    						{
		    	    		b.pushNode("tr");
		    	    		b.pushNode("td");
			    			b.addNode("@class", "el el-physical");
			    			b.addNode("@entity", epHash);
			    			
			    			b.pushNode("span"," ");
				    		b.addNode("@class","fnk fnk-component");
				    		b.popNode();
		    	    		b.addNode("span",epMeta.getName());
			    			
		    	    		b.popNode();
		    	    		b.pushNode("td");
		    	    		b.addNode("@class", "el el-module");
			    			b.addNode("@entity", module.getFirstValue("hash"));
			    			b.pushNode("span"," ");
				    		b.addNode("@class","fnk fnk-cube");
				    		b.popNode();
		    	    		// On this page the Module column shows the name only, and the version
		    	    		// moves to the Module URI column.
		    	    		b.addNode("span",moduleMeta.getName());
		    	    		b.popNode();
		    	    		b.pushNode("td"); 
		    	    		// Identifier "urn:a" with version "1.2" gives "urn:a (v1.2)".
		    	    		b.addNode("span",moduleMeta.getIdentifier()+" (v" +moduleMeta.getVersion() + ")");
		    	    		b.popNode();//td
		    	    		b.popNode();//tr
    						}
    					
    					}
    				}
    			}
    		}
		
		
		INKFResponse resp = aContext.createResponseFrom(b.getRoot());
		resp.setHeader("WrappedControlPanel",Boolean.TRUE);
		}

	}
