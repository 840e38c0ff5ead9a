package org.dorvitor.mod.architecture.bits;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.IModuleMeta;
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
 * Explorer accessor that renders tables of all modules, representations, transports or endpoint
 * problems, chosen by the "type" argument.
 */
public class AllModules extends StandardAccessorImpl
{
	@Override
	public void onSource(INKFRequestContext aContext) throws Exception
	{
		String type = aContext.getThisRequest().getArgumentValue("type");
		// A missing type argument throws NullPointerException here; an unknown type produces no
		// response at all.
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
	}	
	
	/**
	 * Table of every deployed module, taken from the module list document, with a hidden sort key
	 * for the error column.
	 */
	public void onAllModules(INKFRequestContext aContext) throws Exception
	{
		// Each call gets a fresh id so several tables on one page do not clash in the script
		// selectors.
		String tableId = "allmod-tab" + Utils.getUniqueId();		
		HDSBuilder b = new HDSBuilder();
		
		b.pushNode("div");
		MenuAccessor.addExplorerTemplate(b, aContext, null, "All Modules");

		StringBuilder script = new StringBuilder();
		script.append("$(document).ready(function(){");
		script.append("initDataTable('" + tableId + "'); ");
		// The selector targets the rows with class el-module set below, so both must change
		// together.
		script.append("initLinksRaw('#" + tableId + " .el-module','gMenuModule'); ");
		script.append("});");
		b.pushNode("script", script.toString());
		b.addNode("@type","text/javascript");
		b.popNode();
		
		b.pushNode("table");
		b.addNode("@id", tableId);
		b.addNode("@style", "width:100%");
		
		b.pushNode("thead");
		b.pushNode("tr");
		b.addNode("th", "Name");
		b.addNode("th", "Identifier");
		b.addNode("th", "Version");
		b.addNode("th", "Level");
		b.addNode("th", "Errors");
		b.popNode(); //tr
		b.popNode(); //thead
		
		IHDSNode list = (IHDSNode) aContext.source("active:moduleListDoc", IHDSNode.class);
		for (IHDSNode module : list.getNodes("/modules/module"))
		{
			b.pushNode("tr");
			// Any problem child marks the module as errored.
			boolean problems = module.getFirstNode("problem") != null;
			if (problems)
			{
				// The error class is added alongside el-module, so row styling and the context
				// menu selector both still apply.
				b.addNode("@class", "el el-module error");
			}
			else
			{
				b.addNode("@class", "el el-module");
			}
			// Clients read the entity hash to resolve which module a menu action targets.
			b.addNode("@entity", module.getFirstValue("hash"));

			b.pushNode("td");
			b.pushNode("span", " ");
			b.addNode("@class", "ui-icon-ae ui-icon-ae-module");
			b.popNode();
			b.addNode("span", module.getFirstValue("name"));
			b.popNode();
			
			b.addNode("td", module.getFirstValue("id"));
			b.addNode("td", module.getFirstValue("version"));
			b.addNode("td", module.getFirstValue("runlevel"));
			
			b.pushNode("td");
			// A hidden true/false text comes before the checkbox, giving the table plain text to
			// sort the error column on; the disabled checkbox is only for display.
			b.pushNode("span", Boolean.valueOf(problems));
			b.addNode("@style", "display: none;");
			b.popNode();
			b.pushNode("input");
			b.addNode("@type", "checkbox");
			b.addNode("@disabled", "true");
			if (problems)
			{
				// The checked attribute is added only when problems exist, because its mere
				// presence checks the box.
				b.addNode("@checked", "");
			}
			b.popNode();
			b.popNode();
			
			b.popNode(); //tr
		}
		
		INKFResponse resp = aContext.createResponseFrom(b.getRoot());
		// The header tells whatever consumes the response to wrap it in the control panel.
		resp.setHeader("WrappedControlPanel", Boolean.TRUE);
	}

	/**
	 * Lists every non-delegating element whose metadata is a representation, with its module and
	 * implementation class.
	 */
	public void onAllRepresentations(INKFRequestContext aContext) throws Exception
	{
		String tableId = "allmod-tab" + Utils.getUniqueId();		
		HDSBuilder b = new HDSBuilder();
		
		b.pushNode("div");
		MenuAccessor.addExplorerTemplate(b, aContext, null, "All Representations");

		StringBuilder script = new StringBuilder();
		script.append("$(document).ready(function(){");
		script.append("initDataTable('" + tableId + "', ");
		// Fixes the three columns at a third each instead of auto-sizing.
		script.append("{ \"bAutoWidth\": false, \"aoColumnDefs\": [ { \"sWidth\": \"33%\", \"aTargets\": [ 0,1,2 ] } ] } ");
		script.append("); ");
		script.append("initLinksRaw('#" + tableId + " .el-rep','gMenuRep'); ");
		script.append("initLinksRaw('#" + tableId + " .el-module','gMenuModule'); ");
		script.append("});");
		b.pushNode("script", script.toString());
		b.addNode("@type","text/javascript");
		b.popNode();
		
		b.pushNode("table");
		b.addNode("@id", tableId);
		b.addNode("@style", "width:100%");
		
		b.pushNode("thead");
		b.pushNode("tr");
		b.addNode("th", "Name");
		b.addNode("th", "Module");
		b.addNode("th", "Java Class");
		b.popNode(); //tr
		b.popNode(); //thead
		
		IRepDeployedModules modules = (IRepDeployedModules)aContext.source("active:moduleList", IRepDeployedModules.class);
		
		IHDSNode list = modules.getHierarchy();
		for (IHDSNode module : list.getNodes("/modules/module"))
		{		
			IModuleMeta moduleMeta = (IModuleMeta)modules.metadataForHash((String)module.getFirstValue("hash"));
			// The descendant path also reaches nested spaces, not only the top-level ones.
			for (IHDSNode space : module.getNodes("spaces//space"))
			{
				String spaceHash  = ((String) space.getFirstValue("hash"));
				ISpaceMeta spaceMeta = (ISpaceMeta)modules.metadataForHash(spaceHash);
				ISpaceElements se = spaceMeta.getElements();
				for (int i=0; i<se.size(); i++)
				{
					// Delegated entries are skipped here; that leaves elements defined in this
					// space.
					if (se.getDelegatedSpace(i) == null)
					{
						IIdentifier eid = se.getIdentifier(i);
						if (eid != null)
						{
							// Element hashes take the form spaceHash/identifier, the format
							// findOriginatingPhysicalEndpoint splits on.
							String eHash = spaceHash + "/" + eid.toString();
							IMetaRepresentation eMeta = modules.metadataForHash(eHash);
							if (eMeta instanceof IRepresentationMeta)
							{
								IRepresentationMeta rMeta = (IRepresentationMeta)eMeta;
								b.pushNode("tr");
								
								b.pushNode("td");
								b.addNode("@class", "el el-rep");
								b.addNode("@entity", eHash);
								b.pushNode("span", " ");
								b.addNode("@class", "ui-icon-ae ui-icon-ae-rep");
								b.popNode();
								b.addNode("span", eMeta.getName());
								b.popNode();

								b.pushNode("td");
								b.addNode("@class", "el el-module");
								b.addNode("@entity", module.getFirstValue("hash"));
								b.pushNode("span", " ");
								b.addNode("@class", "ui-icon-ae ui-icon-ae-module");
								b.popNode();
								b.addNode("span", moduleMeta.getName() + " (v" + moduleMeta.getVersion() + ")");
								b.popNode();

								b.addNode("td", rMeta.getImplementation().getName());
								
								b.popNode(); //tr
							}
						}
					}
				}
			}
		}
		
		INKFResponse resp = aContext.createResponseFrom(b.getRoot());
		resp.setHeader("WrappedControlPanel", Boolean.TRUE);
	}
	
	/**
	 * Lists physical endpoints whose metadata carries isTransport set to Boolean.TRUE.
	 */
	public void onAllTransports(INKFRequestContext aContext) throws Exception
	{
		String tableId = "allmod-tab" + Utils.getUniqueId();		
		HDSBuilder b = new HDSBuilder();
		
		b.pushNode("div");
		MenuAccessor.addExplorerTemplate(b, aContext, null, "All Transports");

		StringBuilder script = new StringBuilder();
		script.append("$(document).ready(function(){");
		script.append("initDataTable('" + tableId + "', ");
		script.append("{ \"bAutoWidth\": false, \"aoColumnDefs\": [ { \"sWidth\": \"33%\", \"aTargets\": [ 0,1 ] } ] } ");
		script.append("); ");
		script.append("initLinksRaw('#" + tableId + " .el-physical','gMenuPhysical'); ");
		script.append("initLinksRaw('#" + tableId + " .el-module','gMenuModule'); ");
		script.append("});");
		b.pushNode("script", script.toString());
		b.addNode("@type","text/javascript");
		b.popNode();
		
		b.pushNode("table");
		b.addNode("@id", tableId);
		b.addNode("@style", "width:100%");
		
		b.pushNode("thead");
		b.pushNode("tr");
		b.addNode("th", "Name");
		b.addNode("th", "Module");
		b.popNode(); //tr
		b.popNode(); //thead
		
		IRepDeployedModules modules = (IRepDeployedModules)aContext.source("active:moduleList", IRepDeployedModules.class);
		
		IHDSNode list = modules.getHierarchy();
		for (IHDSNode module : list.getNodes("/modules/module"))
		{		
			IModuleMeta moduleMeta = (IModuleMeta)modules.metadataForHash((String)module.getFirstValue("hash"));
			for (IHDSNode space : module.getNodes("spaces//space"))
			{
				String spaceHash  = ((String) space.getFirstValue("hash"));
				ISpaceMeta spaceMeta = (ISpaceMeta)modules.metadataForHash(spaceHash);
				ISpaceElements se = spaceMeta.getElements();
				// Neighbouring elements often share a physical endpoint. Comparing by reference
				// skips runs of repeats, but a repeat that is not adjacent is looked up and listed
				// again.
				IEndpoint lastEp = null;
				for (int i=0; i<se.size(); i++)
				{
					IEndpoint ep = se.getPhysicalEndpoint(i);
					if (ep != lastEp)
					{
						lastEp = ep;
						String epHash = modules.hashForComponent(ep);
						IMetaRepresentation epMeta = modules.metadataForHash(epHash);
						Object transportFlag = epMeta.getAdditionalFields().getValue("isTransport");
						// Only Boolean.TRUE counts; a missing flag, or one of any other type, is
						// ignored.
						if (transportFlag != null && transportFlag.equals(Boolean.TRUE))
						{
							b.pushNode("tr");
							
							b.pushNode("td");
							b.addNode("@class", "el el-physical");
							b.addNode("@entity", epHash);
							b.pushNode("span", " ");
							b.addNode("@class", "ui-icon-ae ui-icon-ae-physical");
							b.popNode();
							b.addNode("span", epMeta.getName());
							b.popNode();

							b.pushNode("td");
							b.addNode("@class", "el el-module");
							b.addNode("@entity", module.getFirstValue("hash"));
							b.pushNode("span", " ");
							b.addNode("@class", "ui-icon-ae ui-icon-ae-module");
							b.popNode();
							b.addNode("span", moduleMeta.getName() + " (v" + moduleMeta.getVersion() + ")");
							b.popNode();
							
							b.popNode(); //tr
						}
					}
				}
			}
		}
		
		INKFResponse resp = aContext.createResponseFrom(b.getRoot());
		resp.setHeader("WrappedControlPanel", Boolean.TRUE);
	}
	
	/**
	 * Lists physical endpoints whose metadata holds a non-null problem field, using the same
	 * de-duplication as onAllTransports.
	 */
	public void onAllProblems(INKFRequestContext aContext) throws Exception
	{
		String tableId = "allmod-tab" + Utils.getUniqueId();		
		HDSBuilder b = new HDSBuilder();
		
		b.pushNode("div");
		MenuAccessor.addExplorerTemplate(b, aContext, null, "All Problems");

		StringBuilder script = new StringBuilder();
		script.append("$(document).ready(function(){");
		script.append("initDataTable('" + tableId + "', ");
		script.append("{ \"bAutoWidth\": false, \"aoColumnDefs\": [ { \"sWidth\": \"33%\", \"aTargets\": [ 0,1 ] } ] } ");
		script.append("); ");
		// Uses initLinks with the table as scope, unlike the other tables that use initLinksRaw.
		script.append("initLinks('#" + tableId + "', '#" + tableId + " .el-physical','gMenuPhysical'); ");
		script.append("initLinks('#" + tableId + "', '#" + tableId + " .el-module','gMenuModule'); ");
		script.append("});");
		b.pushNode("script", script.toString());
		b.addNode("@type","text/javascript");
		b.popNode();
		
		b.pushNode("table");
		b.addNode("@id", tableId);
		b.addNode("@style", "width:100%");
		
		b.pushNode("thead");
		b.pushNode("tr");
		b.addNode("th", "Entity");
		b.addNode("th", "Problem");
		b.addNode("th", "Module");
		b.popNode(); //tr
		b.popNode(); //thead
		
		IRepDeployedModules modules = (IRepDeployedModules)aContext.source("active:moduleList", IRepDeployedModules.class);
		
		IHDSNode list = modules.getHierarchy();
		for (IHDSNode module : list.getNodes("/modules/module"))
		{		
			IModuleMeta moduleMeta = (IModuleMeta)modules.metadataForHash((String)module.getFirstValue("hash"));
			for (IHDSNode space : module.getNodes("spaces//space"))
			{
				String spaceHash  = ((String) space.getFirstValue("hash"));
				ISpaceMeta spaceMeta = (ISpaceMeta)modules.metadataForHash(spaceHash);
				ISpaceElements se = spaceMeta.getElements();
				IEndpoint lastEp = null;
				for (int i=0; i<se.size(); i++)
				{
					IEndpoint ep = se.getPhysicalEndpoint(i);
					if (ep != lastEp)
					{
						lastEp = ep;
						String epHash = modules.hashForComponent(ep);
						IMetaRepresentation epMeta = modules.metadataForHash(epHash);
						Object problem = epMeta.getAdditionalFields().getValue("problem");
						if (problem != null)
						{
							b.pushNode("tr");
							b.addNode("@class", "error");
							
							b.pushNode("td");
							b.addNode("@class", "el el-physical");
							b.addNode("@entity", epHash);
							b.pushNode("span", " ");
							b.addNode("@class", "ui-icon-ae ui-icon-ae-physical");
							b.popNode();
							b.addNode("span", epMeta.getName());
							b.popNode();
							
							// The problem value goes straight into the cell, whatever its type.
							b.addNode("td", problem);

							b.pushNode("td");
							b.addNode("@class", "el el-module");
							b.addNode("@entity", module.getFirstValue("hash"));
							b.pushNode("span", " ");
							b.addNode("@class", "ui-icon-ae ui-icon-ae-module");
							b.popNode();
							b.addNode("span", moduleMeta.getName() + " (v" + moduleMeta.getVersion() + ")");
							b.popNode();

							b.popNode(); //tr
						}
					}
				}
			}
		}
		
		INKFResponse resp = aContext.createResponseFrom(b.getRoot());
		resp.setHeader("WrappedControlPanel", Boolean.TRUE);
	}
}
