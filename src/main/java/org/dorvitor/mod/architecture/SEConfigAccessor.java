package org.dorvitor.mod.architecture;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * active:seConfig: the space explorer configuration, read from the views resource
 * res:/org/dorvitor/mod/architecture/seViews.xml. Each entity type lists its views, each a name,
 * an id and the request it issues with {hash} standing for the entity hash, or a separator.
 */
public class SEConfigAccessor extends StandardAccessorImpl
{
	public SEConfigAccessor()
	{
		// The accessor keeps no fields, and each request builds its own SERep, so concurrent
		// requests share no state.
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		IHDSNode views = aContext.source("res:/org/dorvitor/mod/architecture/seViews.xml", IHDSNode.class);
		aContext.createResponseFrom(new SERep(views));
	}

	private static class SERep implements ISERep
	{
		private final IHDSNode mViews;

		SERep(IHDSNode aViews)
		{
			mViews = aViews;
		}

		public IHDSNodeList getViewsFor(String aEntityType)
		{
			// The entity type becomes a path step, so it must match an element name directly under
			// views.
			return mViews.getNodes("/views/" + aEntityType + "/view");
		}

		public INKFResponseReadOnly generateView(String aViewId, String aEntityHash, INKFRequestContext aContext) throws Exception
		{
			// Views of every entity type are searched, and the first id match wins, so view ids
			// need to be distinct across types.
			for (IHDSNode view : mViews.getNodes("/views/*/view"))
			{
				// A null view id throws here.
				if (aViewId.equals(view.getFirstValue("id")))
				{
					String request = (String)view.getFirstValue("request");
					// Every {hash} in the request is replaced. A null entity hash makes
					// String.replace throw.
					return aContext.issueRequestForResponse(aContext.createRequest(request.replace("{hash}", aEntityHash)));
				}
			}
			throw new IllegalArgumentException("No explorer view " + aViewId);
		}
	}
}
