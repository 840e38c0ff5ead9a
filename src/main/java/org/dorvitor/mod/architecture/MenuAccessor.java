package org.dorvitor.mod.architecture;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

/**
 * The explorer page template: the heading and the context menus that the explorer tables bind.
 */
public class MenuAccessor
{
	/** Menu ids as the tables' scripts bind them, and the entity type whose views each lists. */
	private static final String[][] MENUS = {
		{ "gMenuModule", "module" },
		{ "gMenuSpace", "space" },
		{ "gMenuEp", "ep" },
		{ "gMenuPhysical", "physical" },
		{ "gMenuRep", "rep" },
		{ "gMenuProto", "proto" } };

	/**
	 * Writes the heading (title, subtitle when given, tied to the entity when one is named) and one
	 * hidden context menu per entity type; the builder ends at the depth it started.
	 */
	public static void addExplorerTemplate(HDSBuilder b, INKFRequestContext aContext, String aEntityHash, String aTitle, String aSubtitle) throws Exception
	{
		// The heading div is closed before the menus are written, so the menus are siblings of the
		// heading and not inside it.
		b.pushNode("div");
		b.addNode("@class", "explorer-heading");
		if (aEntityHash != null)
		{
			b.addNode("@entity", aEntityHash);
		}
		b.addNode("h2", aTitle);
		if (aSubtitle != null)
		{
			b.addNode("p", aSubtitle);
		}
		b.popNode();

		// Each menu sources active:seConfig again, so one template sources it once per entry in
		// MENUS.
		for (String[] menu : MENUS)
		{
			Utils.generateContextMenu(b, aContext, menu[0], menu[1]);
		}
	}
}
