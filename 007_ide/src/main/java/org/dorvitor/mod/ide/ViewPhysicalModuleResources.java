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
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.mod.hds.HDSFactory;
import org.dorvitor.mod.hds.IHDSDocument;
import org.dorvitor.mod.hds.IHDSMutator;
import org.dorvitor.mod.hds.IHDSReader;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ISpaceWithIdentity;

public class ViewPhysicalModuleResources extends StandardAccessorImpl
    {
    public ViewPhysicalModuleResources()
        {
        mExcluded.add("class");
        mExcluded.add("png");
        mExcluded.add("jpg");
        mExcluded.add("gif");
        mExcluded.add("jar");
        }    
    public void onSource(INKFRequestContext aContext) throws Exception
        {
        // A load request wins. Save and listing are only considered when loadResource is absent or
        // empty.
        String loadResource = aContext.source("httpRequest:/param/loadResource",String.class);
        if (loadResource!=null && loadResource.length()>0)
            {
            onLoadResource(loadResource, aContext);
            }
        else
            {
            String saveResource = aContext.source("httpRequest:/param/saveResource",String.class);
            if (saveResource!=null && saveResource.length()>0)
                {
                String fileContents = aContext.source("httpRequest:/param/contents",String.class);
                onSaveResource(saveResource, fileContents, aContext);
                }
            
            // After a save, the listing is still built in the same request.
            try
                {
                onListPage(aContext);
                }
            catch (Exception e)
                {
                // Any failure while listing shows this alert page instead of the tree.
                String msg = "Problem viewing this module - is it an encrypted module?";
                String rep = new StringBuilder()
                .append("<div><div class='alert alert-danger'>")
                .append(msg)
                .append("</div></div>")
                .toString();
                INKFResponse resp = aContext.createResponseFrom(rep);
                resp.setHeader("WrappedControlPanel", "Browse module files");
                resp.setHeader("WrappedControlPanelSubtitle", msg);
                resp.setHeader("WrappedControlPanelIcon", "/org/dorvitor/mod/ide/pub/icon.png");
                }
            }
        }

    public void onSaveResource(String aFile, String aContents, INKFRequestContext aContext) throws Exception
        {
        String hash = aContext.getThisRequest().getArgumentValue("entityId");
        
        IRepDeployedModules modules = (IRepDeployedModules)aContext.source("active:moduleList",IRepDeployedModules.class);
        IModuleMeta meta = (IModuleMeta) modules.metadataForHash(hash);
        
        // The checked relative path is appended to the module's source URI, so writes land inside
        // that module.
        String sourceURI = BootUtils.fixURIString(meta.getSource().toString()) + checkModulePath(aFile);
        aContext.sink(sourceURI, aContents);  
        // A zero expiry keeps the "done" reply from being served from cache.
        aContext.createResponseFrom("done").setExpiry(0);
        }
            

    
    public void onLoadResource(String aBody, INKFRequestContext aContext) throws Exception
        {
        String path = aBody;
        
        String hash = aContext.getThisRequest().getArgumentValue("entityId");
        
        IRepDeployedModules modules = (IRepDeployedModules)aContext.source("active:moduleList",IRepDeployedModules.class);
        IModuleMeta meta = (IModuleMeta) modules.metadataForHash(hash);
        IModule module = (IModule) modules.componentForHash(hash);
        String sourceURI = BootUtils.fixURIString(meta.getSource().toString()) + checkModulePath(path);
        INKFResponseReadOnly respIn =  aContext.sourceForResponse(sourceURI, IBinaryStreamRepresentation.class);
        INKFResponse resp = aContext.createResponseFrom(respIn);
        // Expiry 0 keeps the file content uncached, so a reload after a save shows the new
        // contents.
        resp.setExpiry(0);
        }

    public void onListPage(INKFRequestContext aContext) throws Exception
        {
        String hash = aContext.getThisRequest().getArgumentValue("entityId");
        
        IRepDeployedModules modules = (IRepDeployedModules)aContext.source("active:moduleList",IRepDeployedModules.class);
        
        IModuleMeta meta = (IModuleMeta) modules.metadataForHash(hash);
        IModule module = (IModule) modules.componentForHash(hash);
        
        // Only the first public space is listed. A module with no public space creates no response
        // here.
        ISpaceWithIdentity[] spaces = module.getPublicSpaces();
        if (spaces.length > 0)
            {
            INKFRequest req = aContext.createRequest("active:sls");
            req.addArgumentAsAbsolute("space", spaces[0].getIdentifier().toString());
            req.addArgumentAsAbsolute("version", module.getMeta().getVersion());
            req.setRepresentationClass(IHDSDocument.class);
            
            final IHDSReader r = ((IHDSDocument)aContext.issueRequest(req)).getReader();
     
            IHDSMutator m = HDSFactory.newDocument();
            // several top-level nodes: walk from the root, otherwise from the single /dir
            Double count = (Double)r.getFirstValue("count(/*)");
            if( count > 1)
                {
                recurseDir(r,m, 0);    
                }
            else
                {
                recurseDir(r.getFirstNode("/dir"),m, 0);
                }
            String sourceURI = BootUtils.fixURIString(meta.getSource().toString() + "module.xml");
            boolean writable = false;
            // Only file: sources are checked. Any other scheme is reported as not writable.
            if (sourceURI.startsWith("file:"))
                {
                File f = new File(URI.create(sourceURI));
                writable = f.canWrite();
                }
            // The writable flag goes on the root dir element that the stylesheet receives.
            m.setCursor("/dir").addNode("@writable", Boolean.toString(writable));
            
            req = aContext.createRequest("active:xslt");
            req.addArgument("operator", "res:/org/dorvitor/mod/ide/styleResourceTree.xsl");
            req.addArgumentByValue("operand", m.toDocument(false));
            req.addArgumentByValue("hash", hash);
            INKFResponseReadOnly respIn = aContext.issueRequestForResponse(req);
            INKFResponse resp = aContext.createResponseFrom(respIn);
            resp.setHeader("WrappedControlPanel", "Browse module files");
            resp.setHeader("WrappedControlPanelSubtitle", "for "+meta.getName());
            resp.setHeader("WrappedControlPanelIcon", "/org/dorvitor/mod/ide/pub/icon.png");
            }
        }
    
    private int recurseDir(IHDSReader aR, IHDSMutator aM, int aOrder)
        {
        String name = (String)aR.getFirstValueOrNull("@name");
        if (name==null)
            {
            name = "";
            }
        int order = aOrder;
            aM.pushNode("dir");
            // One counter numbers dirs and resources in a single pre-order walk. A root with one
            // subdir holding one file, plus one file of its own, gives root 0, subdir 1, its file
            // 2, root file 3.
            aM.addNode("@order", Integer.toString(order++));
            aM.addNode("@name", name);
            
            for (IHDSReader dir : aR.getNodes("dir"))
                {
                order = recurseDir(dir, aM,order);
                }
            for (IHDSReader res : aR.getNodes("res"))
                {
                aM.pushNode("res");
                name = (String)res.getFirstValueOrNull("@name");
                aM.addNode("@name", name);
                aM.addNode("@id", res.getFirstValue("@id"));
                aM.addNode("@order", Integer.toString(order++));
                
                // The suffix is what follows the last dot, so "a.tar.gz" gives "gz". A name with
                // no dot gives "", which is never excluded.
                String suffix;
                int i = name.lastIndexOf('.');
                if (i>=0)
                    {
                    suffix = name.substring(i+1);
                    }
                else
                    {
                    suffix = "";
                    }
                // The lookup is case-sensitive, so "PNG" does not match "png".
                boolean excluded = mExcluded.contains(suffix);
                aM.addNode("excluded", Boolean.toString(excluded));
                aM.popNode();
                }
            aM.popNode();
            // Returns the next unused number, so the caller's later siblings carry on the
            // sequence.
            return order;
        } 
    
    private static String checkModulePath(String aPath)
        {
        String decoded = aPath;
        try
            {
            decoded = URLDecoder.decode(aPath, "UTF-8");
            }
        catch (Exception e)
            {
            // not percent-encoded, check the raw path only
            }
        // Both the raw and the percent-decoded forms are checked, so an encoded "%2e%2e" is
        // refused as well as a literal "..". Both slash kinds count as separators.
        for (String candidate : new String[] { aPath, decoded })
            {
            for (String segment : candidate.split("[/\\\\]"))
                {
                if (segment.trim().equals(".."))
                    {
                    throw new IllegalArgumentException("Resource path must stay inside the module: " + aPath);
                    }
                }
            }
        // The raw path is returned, not the decoded one, so callers append exactly what was
        // checked.
        return aPath;
        }
    
    private final Set<String> mExcluded = new HashSet<String>();
    
    }
