/*
 * Handles the explorer settings form, driven by HTTP request parameters. A delete parameter
 * removes the stored settings document. A library parameter, together with an entity hash, adds or
 * removes the entity module's identifier under /explorer/libraries in that document. Each request
 * then renders the settings page by running an XSLT stylesheet over the module list document, with
 * the settings passed as a parameter, and wraps the result in control panel headers.
 */
package org.dorvitor.mod.architecture.bits;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.xda.IXDA;

public class Settings extends StandardAccessorImpl
{
    public void onSource(INKFRequestContext context) throws Exception
    {
        String settingsIdentifier = "fpds:/etc/system/explorerSettings.xml";
        IHDSNode params = context.source("httpRequest:/params", IHDSNode.class);
        // Deletion runs before any library change, so a request carrying both parameters edits the
        // settings after they have been deleted.
        if(params.getFirstNode("delete") != null)
        {
            context.delete(settingsIdentifier);
        }
        String library = (String)params.getFirstValue("library");
        if(library != null)
        {
            String entity = (String)params.getFirstValue("entity");
            IRepDeployedModules modules = context.source("active:moduleList", IRepDeployedModules.class);
            String moduleIdentifier = ((IModuleMeta) modules.metadataForHash(entity)).getIdentifier();
            String xpath = "/explorer/libraries/library[text()='"+moduleIdentifier+"']";
            // Edits a clone of the sourced settings, then sinks the clone back to the same
            // identifier.
            IXDA settings = context.source(settingsIdentifier, IXDA.class).getClone();

            // The value false removes the module; any other value adds it.
            if(library.equals("false"))
            {
                settings.delete(xpath);
            }
            else
            {
                // Appends only when no library entry has this identifier, which keeps the list
                // free of duplicates.
                if(!settings.isTrue(xpath))
                {
                    settings.appendPath("/explorer/libraries/", "library", moduleIdentifier);
                }
            }
            context.sink(settingsIdentifier, settings);
            context.createResponseFrom("set");
        }

        INKFRequest req = context.createRequest("active:xslt");
        req.addArgument("operator", "res:/org/dorvitor/mod/architecture/bits/styleSettings.xsl");
        req.addArgument("settings", settingsIdentifier);
        req.addArgument("operand", "active:moduleListDoc");
        INKFResponseReadOnly respIn = context.issueRequestForResponse(req);
        INKFResponse resp = context.createResponseFrom(respIn);
        resp.setHeader("WrappedControlPanel", "Settings");
        resp.setHeader("WrappedControlPanelSubtitle", "Configure space explorer settings");
        resp.setHeader("WrappedControlPanelIcon", "/tools/ae/pub/images/48/Settings48.png");
    }
}
