/*
 * Serves the explorer's search feature from one accessor, where the "type" argument picks the
 * search page, an index build or a results table. A full-text index of every deployed module,
 * space, physical endpoint and space element is built into a fresh directory under the system temp
 * folder. It is sent to active:textIndexBatch in batches, and its location is kept in mIndexDir.
 * Results query that directory with active:textSearch, reweight scores by entity type, scale them
 * against the best hit and render an HTML table with score bars. Concurrent requests share
 * mIndexDir and mIndexBuilt: a set directory means a build has started, and the set flag means it
 * finished.
 */
package org.dorvitor.mod.architecture.bits;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.layer0.meta.IPrototypeMeta;
import org.dorvitor.layer0.meta.IRepresentationMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.mod.architecture.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;

public class SearchAccessor extends StandardAccessorImpl
{
    /**
     * Location (file URI) of the index. It is non-null from the start of a build until a failed
     * build clears it, and it is volatile so that polling threads see the change.
     */
    private volatile String mIndexDir;
    /**
     * Holds the item nodes of the batch not yet written; resetIndex replaces it after each write.
     */
    private HDSBuilder mIndexSpecificationBuilder;
    /**
     * Number of items in the current batch, counted by indexItem and zeroed by resetIndex.
     */
    private int mIndexCount;
    /**
     * Set only after a whole build, including its last batch write, has succeeded; nothing here
     * clears it again.
     */
    private AtomicBoolean mIndexBuilt = new AtomicBoolean();

    public void onSource(INKFRequestContext context) throws Exception
    {
        // A type value other than the three below sets no response in this method.
        String type = context.getThisRequest().getArgumentValue("type");
        if(type.equals("Page"))
            onSearchPage(context);
        else if(type.equals("Index"))
            onSearchIndex(context);
        else if(type.equals("Results"))
            onSearchResults(context);
    }

    public void onSearchPage(INKFRequestContext context) throws Exception
    {
        // Does not wait, so the page is returned while a first build runs in the background.
        lazyInitialiseIndex(context, false);

        // The page is a static template run through active:xrl2; its response is copied and given
        // the WrappedControlPanel header.
        INKFRequest req = context.createRequest("active:xrl2");
        req.addArgument("template", "res:/org/dorvitor/mod/architecture/bits/searchPage.xml");
        HDSBuilder b = new HDSBuilder();
        INKFResponseReadOnly respIn = context.issueRequestForResponse(req);
        INKFResponse resp = context.createResponseFrom(respIn);
        resp.setHeader("WrappedControlPanel", Boolean.TRUE);
    }

    public void onSearchResults(INKFRequestContext context) throws Exception
    {
        // Blocks until the index is complete, because the search below reads the index directory.
        lazyInitialiseIndex(context, true);

        String entityId = context.getThisRequest().getArgumentValue("entityId");

        IRepDeployedModules modules = context.source("active:moduleList", IRepDeployedModules.class);

        INKFRequest req = context.createRequest("active:textSearch");
        req.addArgument("directory", mIndexDir);
        req.addArgument("limit", "50");
        // Matches the term against the d1 content, the d2 split words, and d1 as a prefix; for
        // entityId foo the operand is d1:(foo) d2:(foo) d1:(foo*).
        req.addArgumentByValue("operand","d1:(" + entityId +") d2:(" + entityId + ") d1:(" + entityId + "*)");
        IHDSNode rs = (IHDSNode) context.issueRequest(req);

        IHDSNodeList hits = rs.getNodes("/hits/hit");

        Map<String,Float> scores = new HashMap<String, Float>();
        float maxScore = 0;
        for(IHDSNode hit : hits)
        {
            float score = Float.parseFloat((String)hit.getFirstValue("score"));
            // Reads the hash from the first field and the type code from the second, the order in
            // which indexItem adds its two stored fields.
            String hash = (String)hit.getFirstValue("field[1]/value");
            String type = (String)hit.getFirstValue("field[2]/value");
            // Modules, representations and prototypes are boosted fourfold, spaces by 1.5 and
            // physical endpoints halved; any other code, including L for endpoints, keeps weight
            // 1.
            float weight = 1f;
            if(type.equals("M"))
                weight = 4f;
            if(type.equals("R"))
                weight = 4f;
            if(type.equals("P"))
                weight = 4f;
            if(type.equals("S"))
                weight = 1.5f;
            if(type.equals("E"))
                weight = .5f;
            score *= weight;
            // The highest weighted score is kept for scaling, and each score is keyed by hash for
            // the row loop below.
            if(score > maxScore)
                maxScore = score;
            scores.put(hash, score);
        }

        HDSBuilder b = new HDSBuilder();
        // The unique id scopes the script selectors and the table id to this result set, so the
        // selectors match only this table.
        String pageId = "sr" + Utils.getUniqueId();
        {
            b.pushNode("div");
            b.addNode("@id", "explorersearchresults");

            StringBuilder script = new StringBuilder();

            // Each call binds one entity CSS class inside this table to its menu; the classes are
            // the entityClass values set on each row.
            script.append("initLinks('#" + pageId + "', '#" + pageId + " .el-physical','gMenuPhysical'); ");
            script.append("initLinks('#" + pageId + "', '#" + pageId + " .el-module','gMenuModule'); ");
            script.append("initLinks('#" + pageId + "', '#" + pageId + " .el-ep','gMenuEp'); ");
            script.append("initLinks('#" + pageId + "', '#" + pageId + " .el-space','gMenuSpace'); ");
            script.append("initLinks('#" + pageId + "', '#" + pageId + " .el-rep','gMenuRep'); ");
            script.append("initLinks('#" + pageId + "', '#" + pageId + " .el-proto','gMenuProto'); ");
            // Sorts on column index 2, the Score column, descending, showing 25 rows per page.
            script.append("initDataTable('" + pageId + "', { 'bSort': true, 'aaSorting': [[2,'desc']], 'iDisplayLength': 25 }); ");

            b.pushNode("script", script.toString());
            b.addNode("@type","text/javascript");
            b.popNode();
        }

        b.pushNode("table");
        b.addNode("@style","width: 100%;");
        b.addNode("@id", pageId);
        {
            b.pushNode("thead");

            b.pushNode("tr");
            b.addNode("th", "Item");
            b.addNode("th", "Module");
            b.addNode("th", "Score");
            b.popNode();

            b.popNode();
        }
        for(IHDSNode hit : hits)
        {
            b.pushNode("tr");

            String hash = (String)hit.getFirstValue("field/value");
            // The metadata kind chooses the row's icon and CSS class; a kind that matches no check
            // keeps both as empty strings.
            IMetaRepresentation meta = modules.metadataForHash(hash);

            String icon = "";
            String entityClass = "";
            // Checks run in order and the first match wins, so a meta implementing several of
            // these interfaces gets the earlier one's look.
            if (meta instanceof IRepresentationMeta)
            {
                icon="ui-icon-ae ui-icon-ae-rep";
                entityClass = "el-rep";
            }
            else if (meta instanceof IPrototypeMeta)
            {
                icon="ui-icon-ae ui-icon-ae-proto";
                entityClass = "el-proto";
            }
            else if (meta instanceof IEndpointMeta)
            {
                icon="ui-icon-ae ui-icon-ae-ep";
                entityClass = "el-ep";
            }
            else if (meta instanceof ISpaceMeta)
            {
                icon="ui-icon-ae ui-icon-ae-space";
                entityClass = "el-space";
            }
            else if (meta instanceof IModuleMeta)
            {
                icon="ui-icon-ae ui-icon-ae-module";
                entityClass = "el-module";
            }
            else if (meta instanceof IPhysicalEndpointMeta)
            {
                icon="ui-icon-ae ui-icon-ae-physical";
                entityClass = "el-physical";
            }

            b.pushNode("td");
            b.addNode("@entity", hash);
            b.addNode("@title",meta.getDescription());
            b.addNode("@class","el " + entityClass);
            b.pushNode("span");
            b.addNode("@class", icon);
            b.popNode();
            b.addNode("span", meta.getName());
            b.popNode();

            // The owning module hash is the text before the first slash; for example, abc/res:/x
            // gives abc, and a hash with no slash, or one that starts with a slash, is used whole.
            int modIndex = hash.indexOf('/');
            String modHash;
            if(modIndex > 0)
                modHash = hash.substring(0, modIndex);
            else
                modHash = hash;
            IMetaRepresentation modMeta = modules.metadataForHash(modHash);
            b.pushNode("td");
            b.addNode("@entity", modHash);
            b.addNode("@class", "el el-module");
            b.pushNode("span");
            b.addNode("@class", "ui-icon-ae ui-icon-ae-module");
            b.popNode();
            b.addNode("span", modMeta.getName());
            b.popNode();

            float score = scores.get(hash);
            // Scales against the best hit, so the top row gets 1; a weighted 1.2 against a best of
            // 2.4 gives 0.5.
            score/=maxScore;

            b.pushNode("td");
            {
                b.pushNode("div");
                {
                    // A hidden span puts the scaled score as text at the front of the cell, ahead
                    // of the visible bar.
                    b.pushNode("span", score);
                    b.addNode("@style", "display: none;");
                    b.popNode();
                    b.addNode("@style", "margin-top: 5px; margin-right: 5px; float: right;");
                    b.pushNode("span");
                    b.addNode("@style", "background: #219b3f;");
                    b.pushNode("img");
                    b.addNode("@src", "/nkse/style/img/blank.png");
                    // The bar is 50 pixels wide in all: green for the score share and white for
                    // the rest, so 0.5 gives 25 and 25.
                    b.addNode("@width", 50 * score);
                    b.addNode("@height", "16");
                    b.popNode();
                    b.popNode();
                    b.pushNode("span");
                    b.addNode("@style", "background: white;");
                    b.pushNode("img");
                    b.addNode("@src", "/nkse/style/img/blank.png");
                    b.addNode("@width", 50 * (1f-score));
                    b.addNode("@height", "16");
                    b.popNode();
                    b.popNode();
                }
                b.popNode();
            }
            b.popNode();

            b.popNode();
        }
        context.createResponseFrom(b.getRoot());
    }

    /**
     * The first caller starts the build, synchronously when wait is true. Later callers find the
     * directory already set and, if wait is true, poll until the build flag is set or a failed
     * build clears the directory.
     */
    private void lazyInitialiseIndex(INKFRequestContext context, boolean wait) throws Exception
    {
        if(mIndexDir == null)
        {
            // Requesting the index resource is what starts the build; its result is not used here.
            INKFRequest req = context.createRequest("res:/aebits/view/searchIndex");
            //Now block and wait for the result.
            if(wait)
                context.issueRequest(req);
            else
                context.issueAsyncRequest(req);
        }
        else if(!mIndexBuilt.get() && wait)
        {
            // Polls every 50 ms until the build flag is set or the build has failed.
            while(!mIndexBuilt.get() && mIndexDir != null)
            {
                Thread.sleep(50);
            }
            // Reached when the loop stopped because a failed build cleared the directory without
            // setting the flag.
            if(!mIndexBuilt.get())
                throw new Exception("The search index could not be built");
        }
    }

    /**
     * One build at a time; a build requested while another ran finds the index built and returns.
     */
    public synchronized void onSearchIndex(INKFRequestContext context) throws Exception
    {
        // Once any build has succeeded, later requests return without rebuilding.
        if(mIndexBuilt.get())
            return;
        try
        {
            index(context);
        }
        catch(Exception e)
        {
            // A failed build clears the directory, so waiting callers stop and the next request
            // starts a new build.
            mIndexDir = null;
            throw e;
        }
    }

    private void index(INKFRequestContext context) throws Exception
    {
        // The timestamp gives each build its own directory name.
        String indexDirName = "ExplorerSearchIndex" + System.currentTimeMillis();
        // The temp file only serves to locate the system temp directory and is deleted straight
        // away.
        File temp = File.createTempFile(indexDirName, null);
        File tempDir = temp.getParentFile();
        temp.delete();
        File searchDirFile = new File(tempDir,  indexDirName + File.separator);
        searchDirFile.mkdir();
        // This file URI of the new directory is what both textIndexBatch and textSearch receive.
        String searchDir = searchDirFile.toURI().toString();
        // Set before indexing starts, so concurrent callers see a build under way and wait.
        mIndexDir = searchDir;
        // Starts the first empty batch before any item is added.
        resetIndex();

        IRepDeployedModules modules = context.source("active:moduleList", IRepDeployedModules.class);
        IHDSNode list = modules.getHierarchy();
        // Walks each module, then every space at any depth under its spaces node, then each
        // element of that space.
        for(IHDSNode module : list.getNodes("/modules/module"))
        {
            String mHash = (String)module.getFirstValue("hash");
            IModuleMeta moduleMeta = (IModuleMeta) modules.metadataForHash(mHash);
            indexItem(moduleMeta, mHash, context);
            for(IHDSNode space : module.getNodes("spaces//space"))
            {
                String spaceHash = (String)space.getFirstValue("hash");
                ISpaceMeta spaceMeta = (ISpaceMeta) modules.metadataForHash(spaceHash);
                indexItem(spaceMeta, spaceHash, context);
                ISpaceElements se = spaceMeta.getElements();
                IEndpoint lastEp = null;
                for(int i = 0; i < se.size(); i++)
                {
                    IEndpoint ep = se.getPhysicalEndpoint(i);
                    // Consecutive elements served by the same endpoint instance index it once; the
                    // same endpoint appearing again after a different one is indexed again.
                    if(ep != lastEp)
                    {
                        lastEp = ep;
                        String epHash = modules.hashForComponent(ep);
                        IMetaRepresentation epMeta = modules.metadataForHash(epHash);
                        indexItem(epMeta, epHash, context);
                    }
                    // Only elements with no delegated space are indexed, keyed by the space hash,
                    // a slash and the identifier; space hash H with identifier X gives H/X.
                    if(se.getDelegatedSpace(i) == null)
                    {
                        IIdentifier eid = se.getIdentifier(i);
                        if(eid != null)
                        {
                            String eHash = spaceHash + "/"+eid.toString();
                            IMetaRepresentation eMeta = modules.metadataForHash(eHash);
                            indexItem(eMeta, eHash, context);
                        }
                    }
                }
            }
        }

        // Writes the last, partial batch; the build is flagged as done only after that write
        // succeeds.
        writeIndex(context);
        mIndexBuilt.set(true);
    }

    private void resetIndex()
    {
        mIndexCount = 0;
        mIndexSpecificationBuilder = new HDSBuilder();
        mIndexSpecificationBuilder.pushNode("batch");
    }

    /**
     * content, the d1 field, collects name, description and kind-specific text; words, the d2
     * field, collects the split name and, for endpoints, the split grammar. The method returns the
     * content text.
     */
    private String indexItem(IMetaRepresentation meta, String hash, INKFRequestContext context) throws Exception
    {
        StringBuilder content = new StringBuilder(128);
        StringBuilder words = new StringBuilder(128);
        String rawName = meta.getName();
        content.append(rawName);
        content.append(' ');
        String camelName = unCamelize(rawName);
        words.append(camelName);
        words.append(' ');
        if(meta.getDescription() != null)
        {
            content.append(meta.getDescription());
            content.append(' ');
        }
        String type = "";
        // The type codes M, E, S, R, P and L feed the weights in onSearchResults; a meta of none
        // of these kinds gets an empty code.
        if(meta instanceof IModuleMeta)
        {
            content.append(((IModuleMeta)meta).getSource().toString());
            type = "M";
        }
        else if(meta instanceof IPhysicalEndpointMeta)
        {
            type = "E";
        }
        else if(meta instanceof ISpaceMeta)
        {
            type = "S";
        }
        else if(meta instanceof IRepresentationMeta)
        {
            String className = ((IRepresentationMeta)meta).getImplementation().getName();
            // Dots become spaces so each package and class segment is a separate searchable word;
            // org.x.Foo becomes org x Foo.
            className = className.replaceAll("\\.", " ");
            content.append(className);
            type = "R";
        }
        else if(meta instanceof IPrototypeMeta)
        {
            String className = ((IPrototypeMeta)meta).getImplementation().getName();
            className = className.replaceAll("\\.", " ");
            content.append(className);
            content.append(' ');
            content.append(hash);
            type = "P";
        }
        else if(meta instanceof IEndpointMeta)
        {
            String rawGrammar = ((IEndpointMeta) meta).getIdentifierGrammar().toString();
            content.append(rawGrammar);
            content.append(' ');
            String grammar = unCamelize(rawGrammar);
            words.append(grammar);
            content.append(' ');
            content.append(hash);
            type = "L";
        }

        mIndexSpecificationBuilder.pushNode("item");
        // hash and type are stored but not analysed, so hits return them exactly; d1 and d2 are
        // analysed for searching but not stored.
        addIndexField("hash", hash, "NO", "YES");
        addIndexField("type", type, "NO", "YES");
        addIndexField("d1", content.toString(), "ANALYZED", "NO");
        addIndexField("d2", words.toString(), "ANALYZED", "NO");
        mIndexSpecificationBuilder.popNode();

        mIndexCount++;
        // Writes the batch once it reaches its 400th item and starts a fresh one, so no batch sent
        // from here holds more than 400 items.
        if(mIndexCount > 399)
        {
            writeIndex(context);
            resetIndex();
        }

        return content.toString();
    }

    private void addIndexField(String name, String value, String analyze, String store)
    {
        mIndexSpecificationBuilder.pushNode("field");
        mIndexSpecificationBuilder.addNode("@index", analyze);
        mIndexSpecificationBuilder.addNode("@store", store);
        mIndexSpecificationBuilder.addNode("name", name);
        mIndexSpecificationBuilder.addNode("value", value);
        mIndexSpecificationBuilder.popNode();
    }

    private void writeIndex(INKFRequestContext context) throws Exception
    {
        INKFRequest req = context.createRequest("active:textIndexBatch");
        req.addArgument("directory", mIndexDir);
        // Sends the whole current batch node to the directory in mIndexDir, which index sets
        // before any item is added.
        req.addArgumentByValue("operand", mIndexSpecificationBuilder.getRoot());
        context.issueRequest(req);
    }


    /**
     * Splits a name into words by inserting spaces; for example, XMLParser2 becomes XML Parser 2
     * and getName becomes get Name.
     */
    private static String unCamelize(final String pInput)
    {
        StringBuilder result = new StringBuilder();
        boolean lastUpper = false;
        boolean lastDigit = false;

        for (int i = 0; i < pInput.length(); i++)
        {
            char c = pInput.charAt(i);
            boolean upper = Character.isUpperCase(c);
            boolean digit = Character.isDigit(c);

            if (i > 0)
            {
                // Add space before upper if previous not upper, or where digits start or end
                if (upper && !lastUpper || digit != lastDigit)
                {
                    result.append(" ");
                }
                // Ends an uppercase run before the capital that begins a new word; in XMLParser
                // the space goes before P because a lowercase a follows it.
                if (lastUpper && upper && i < pInput.length() - 1 && Character.isLowerCase(pInput.charAt(i + 1)))
                {
                    result.append(" ");
                }
            }

            result.append(c);

            lastUpper = upper;
            lastDigit = digit;
        }

        return result.toString();
    }
}
