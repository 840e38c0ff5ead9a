/*
 * Produces a static structure diagram rooted at one entity. It looks up the entity's name from the
 * deployed module metadata by hash, then builds defaults naming that entity as the root at full
 * depth. It passes these to active:StaticStructureDiagramView and returns that endpoint's response
 * unchanged.
 */
package org.dorvitor.mod.architecture.bits;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.IMetaRepresentation;

public class SpaceRootedPhysicalStructure extends StandardAccessorImpl
{
    public void onSource(INKFRequestContext context) throws Exception
    {
        String entityHash = context.getThisRequest().getArgumentValue("entityId");
        IRepDeployedModules modules = context.source("active:moduleList", IRepDeployedModules.class);
        IMetaRepresentation meta = modules.metadataForHash(entityHash);

        HDSBuilder b = new HDSBuilder();
        b.addNode("title", meta.getName());
        // The value all asks the diagram to cover every level below the root.
        b.addNode("depth","all");
        b.addNode("root",entityHash);

        INKFRequest req = context.createRequest("active:StaticStructureDiagramView");
        req.addArgumentByValue("defaults", b.getRoot());

        INKFResponseReadOnly respIn = context.issueRequestForResponse(req);
        context.createResponseFrom(respIn);
    }
}
