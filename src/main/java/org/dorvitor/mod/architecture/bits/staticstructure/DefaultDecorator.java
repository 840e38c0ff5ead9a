/*
 * Decides which spaces count as library spaces and which edges a static-structure diagram draws,
 * using request parameters and explorer settings; it adds no decoration of its own. initialise
 * must run first: it stores the parameters, modules and graph, and fills the root-module hash set
 * and the library identifier set. Each later query reads "depth", "lib", "module" or "shading"
 * from the stored parameters on every call.
 */
package org.dorvitor.mod.architecture.bits.staticstructure;

import java.util.HashSet;
import java.util.Set;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

public class DefaultDecorator implements IStaticStructureDiagramDecorator
{
	public DefaultDecorator()
	{
		
	}
	
	@Override
	public void initialise(IHDSNode aParams, IRepDeployedModules aModules, SpaceGraph aSpaceGraph, IHDSNode aSettings, INKFRequestContext aContext)  throws Exception
	{
		mParams = aParams;
		mModules = aModules;
		mSpaceGraph = aSpaceGraph;
		// Cleared first so a re-initialised instance keeps no roots from an earlier call.
		mRootModuleHashes.clear();
		for (Object o : mParams.getValues("root"))
		{
			String h = (String) o;
			mRootModuleHashes.add(getModuleHash(h));
		}
		
		mLibraryModules.clear();
		for (IHDSNode node : aSettings.getNodes("/explorer/libraries/library"))
		{
			String library = (String)node.getValue();
			mLibraryModules.add(library);
		}

	}
	
	/**
	 * Keeps the text before the first '/', so "abc/def" gives "abc"; a hash with no slash, or with
	 * a slash at index 0, comes back unchanged.
	 */
	private static String getModuleHash(String aHash)
	{
		int i = aHash.indexOf('/');
		return (i > 0) ? aHash.substring(0, i) : aHash;
	}
	
	/**
	 * Takes the module identifier of the part before the first slash. A listed library module
	 * counts as library unless it is a root module. With depth "module", any space outside the
	 * root modules also counts as library: root "m1" and space "m2/s" in an unlisted module gives
	 * true.
	 */
	@Override
	public boolean isLibrarySpace(String aSpaceHash)
	{
		boolean system = false;
		int i = aSpaceHash.indexOf('/');
		String moduleHash = aSpaceHash.substring(0,i);
		IModuleMeta moduleMeta = (IModuleMeta)mModules.metadataForHash(moduleHash);
		String id = moduleMeta.getIdentifier();
		
		system = mLibraryModules.contains(id);
		
		if(system)
		{
			// Root modules override the library list, so a root library is drawn as an ordinary
			// module.
			if(mRootModuleHashes.contains(getModuleHash(aSpaceHash)))
			{
				system = false;
			}
		}
		else
		{
			//If it's not one of the system one we're only using modules specified at the root
			//when the depth is set to module
			String depth = (String)mParams.getFirstValue("depth");
			// equals is called on the value directly, so a request that reaches this branch must
			// carry a "depth" parameter.
			if (depth.equals("module"))
			{
				if (!mRootModuleHashes.contains(getModuleHash(aSpaceHash)))
				{
					system = true;
				}
			}
		}
		return system;
	}
	
	/**
	 * True only for lib "merge"; a missing lib gives false.
	 */
	@Override
	public boolean mergeLibraries()
	{
		boolean result = false;
		String lib = (String)mParams.getFirstValue("lib");
		if (lib != null && lib.equals("merge"))
		{
			result = true;
		}
		return result;
	}
	
	@Override
	public boolean showRoot(String aSpaceHash)
	{
		return true;
	}
	
	/**
	 * Hides edges from library spaces, and edges to library spaces when libraries are hidden, then
	 * applies the depth rule. With depth "module", an edge into a root module is always drawn,
	 * even after an earlier rejection.
	 */
	@Override
	public boolean showEdge(String aFromSpaceHash, String aToSpaceHash, int aDepth)
	{
		boolean result = true;
		
		//Don't draw edges whose source is a library space
		if (result)
		{
			result = !isLibrarySpace(aFromSpaceHash);
		}
		
		//If we're not displaying libraries, don't draw any external edges to library modules
		if (result && !showLibraries())
		{
			result = !isLibrarySpace(aToSpaceHash);
		}
				
		String depth = (String)mParams.getFirstValue("depth");
		if (depth.equals("module"))
		{
			String toModHash = getModuleHash(aToSpaceHash);
			if (mRootModuleHashes.contains(toModHash))
			{
				result = true;
			}
			else if ( result)
			{
				// With libraries shown, only edges leaving a root module survive; without them,
				// every non-root target is dropped.
				if (showLibraries())
				{
					String fromModHash = getModuleHash(aFromSpaceHash);
					
					//External spaces are not within any module, and are not part of the root module,
					//so we should only draw the edge if they're part of the root module.
					result = mRootModuleHashes.contains(fromModHash);
				}
				else
				{
					result = false;
				}
			}
		}
		else if (!depth.equals("all") && result)
		{
			// A depth such as "2" passes edges at depth 0 and 1 and hides depth 2; any text other
			// than "module", "all" or a number throws NumberFormatException.
			int di = Integer.parseInt(depth);
			result = aDepth < di;
		}
		return result;
	}
	
	@Override
	public boolean showLibraries()
	{
		boolean result = false;
		String lib = (String)mParams.getFirstValue("lib");
		// "merge" implies showing, so mergeLibraries true always means showLibraries true.
		if (lib != null && (lib.equals("show") || lib.equals("merge")))
		{
			result = true;
		}
		return result;
	}
	
	@Override
	public boolean showModules()
	{
		boolean result = false;
		String module = (String)mParams.getFirstValue("module");
		if (module != null && (module.equals("show")))
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * The decoration hooks are empty, so the default diagram gets no extra markup.
	 */
	@Override
	public void decorateEdge(HDSBuilder aBuilder, GraphEdge aEdge, String aId)
	{
		
	}
	
	@Override
	public void decorateSpace(HDSBuilder aBuilder, GraphNode aSpace, String aId)
	{
	
	}
	
	@Override
	public void decorateSVG(HDSBuilder aBuilder, String aId)
	{
	
	}
	
	@Override
	public boolean shade()
	{
		// Shading is on unless the parameter is exactly "off"; an absent value means on.
		String s = (String)mParams.getFirstValue("shading");
		return (s == null || !s.equals("off"));
	}
	
	
	protected IHDSNode mParams;
	
	protected IRepDeployedModules mModules;
	
	protected SpaceGraph mSpaceGraph;
	
	/**
	 * Module hashes taken from each "root" value, compared with the prefix of a space hash.
	 */
	protected Set<String> mRootModuleHashes = new HashSet<String>();
	
	/**
	 * Module identifiers, not hashes, matched against getIdentifier of a space's module.
	 */
	protected Set<String> mLibraryModules = new HashSet<String>();
	

}
