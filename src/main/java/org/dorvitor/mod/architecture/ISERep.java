package org.dorvitor.mod.architecture;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNodeList;

/**
 * The space explorer configuration, as sourced from active:seConfig: the views configured for each
 * entity type, and the generation of one of them for an entity.
 */
public interface ISERep
{
	/**
	 * The view nodes for the entity type, each with name and id, or a separator child; views of
	 * prototypeInstanceState also name their prototype.
	 */
	IHDSNodeList getViewsFor(String aEntityType);

	/**
	 * Issues the request configured for the view id, with the entity hash filled in. An unknown
	 * view id is an error, not an empty response.
	 */
	INKFResponseReadOnly generateView(String aViewId, String aEntityHash, INKFRequestContext aContext) throws Exception;
}
