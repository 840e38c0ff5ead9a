/*
 * Exposes Evernote notes as resources addressed by an id argument, supporting read, existence
 * check, delete, update and create. Each handler gets an ENClientRep from the config argument or
 * the default config resource, calls the note store through getNoteStoreAndLockRep, and pairs that
 * call with releaseLock in a finally block. Create and update first build a Note with
 * prepareNoteUpdate. It accepts either a ready Note or an HDS description, fetches attachments,
 * assembles ENML content and sends that content to the ValidateENML service before any store call.
 */
package org.dorvitor.mod.evernote.endpoint;

import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.mod.evernote.rep.ENClientRep;
import org.dorvitor.mod.hds.IHDSDocument;
import org.dorvitor.mod.hds.IHDSReader;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.xda.DOMXDA;
import org.w3c.dom.Document;

@SuppressWarnings("unchecked")
public class ENNoteAccessor extends StandardAccessorImpl {
    public ENNoteAccessor() {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception {
        ENClientRep clientRep = getClient(aContext);

        try {
            // The four flags ask the store to include the note content plus resource data,
            // recognition and alternate data, so the returned Note is complete.
            Note rep = clientRep.getNoteStoreAndLockRep().getNote(
                    aContext.getThisRequest().getArgumentValue("id"), true,
                    true, true, true);

            aContext.createResponseFrom(rep);
        } finally {
            clientRep.releaseLock();
        }
    }

    public void onExists(INKFRequestContext aContext) throws Exception {
        ENClientRep clientRep = getClient(aContext);

        try {
            String id = aContext.getThisRequest().getArgumentValue("id");

            boolean exists = false;

            // Existence is judged by whether application data can be fetched for the id; any
            // exception, such as one for an unknown guid, is swallowed and reported as false.
            try {
                exists = clientRep.getNoteStoreAndLockRep().getNoteApplicationData(id) != null;
            } catch (Exception e) {
            }

            aContext.createResponseFrom(exists);
        } finally {
            clientRep.releaseLock();
        }
    }

    public void onDelete(INKFRequestContext aContext) throws Exception {
        ENClientRep clientRep = getClient(aContext);

        try {
            String id = aContext.getThisRequest().getArgumentValue("id");
            clientRep.getNoteStoreAndLockRep().deleteNote(id);

            aContext.createResponseFrom(true);
        } finally {
            clientRep.releaseLock();
        }
    }

    public void onSink(INKFRequestContext aContext) throws Exception {
        ENClientRep clientRep = getClient(aContext);
        // Prepared before the lock is taken, so a failure here is not hidden by the release below.
        Note rep = prepareNoteUpdate(aContext);

        try {
            // The guid comes from the id argument and overrides any guid already set on a Note
            // passed in, so the argument always picks which note is updated.
            rep.setGuid(aContext.getThisRequest().getArgumentValue("id"));

            rep = clientRep.getNoteStoreAndLockRep().updateNote(rep);

            aContext.createResponseFrom(rep);
        } finally {
            clientRep.releaseLock();
        }
    }

    public void onNew(INKFRequestContext aContext) throws Exception {
        ENClientRep clientRep = getClient(aContext);
        Note rep = prepareNoteUpdate(aContext);

        try {
            rep = clientRep.getNoteStoreAndLockRep().createNote(rep);

            // Responds with an identifier that addresses the new note through this accessor:
            // active:evernote/Note+id@ followed by the new guid.
            aContext.createResponseFrom("active:evernote/Note+id@" + rep.getGuid());
        } finally {
            clientRep.releaseLock();
        }
    }

    /**
     * Builds the Note for create or update. A Note primary is used unchanged. Otherwise the
     * primary is read as an HDS document rooted at note, whose notebookHash, title, resource,
     * content and tags children fill the Note; this is the same shape ENTemplateAccessor emits.
     */
    private Note prepareNoteUpdate(INKFRequestContext aContext)
            throws Exception {
        Object primary = aContext.sourcePrimary(Object.class);

        Note rep = null;

        if (primary instanceof Note) {
            rep = (Note) primary;
        } else {
            IHDSReader hds = aContext.sourcePrimary(IHDSDocument.class)
                    .getReader();

            Note note = new Note();
            hds = hds.getFirstNode("/note");
            note.setNotebookGuid((String) hds.getFirstValueOrNull("notebookHash"));
            note.setTitle((String) hds.getFirstValue("title"));

            List<IHDSReader> hdsResources = hds.getNodes("resource");

            // Each resource uri is requested as a binary stream and read fully into memory. The
            // MD5 digest of those bytes is stored as the body hash and later written in hex into
            // an en-media element, which ties the content to the attachment.
            for (IHDSReader rhds : hdsResources) {
                String uri = ((String) rhds.getFirstValue("uri"));
                INKFRequest req = aContext.createRequest(uri);
                req.setRepresentationClass(IReadableBinaryStreamRepresentation.class);
                INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);

                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                IReadableBinaryStreamRepresentation rbs = (IReadableBinaryStreamRepresentation) resp.getRepresentation();
                rbs.write(baos);
                byte[] ba = baos.toByteArray();

                Data data = new Data();

                data.setSize(ba.length);
                data.setBodyHash(MessageDigest.getInstance("MD5").digest(ba));
                data.setBody(ba);

                Resource resource = new Resource();
                resource.setData(data);

                if (resp.getMimeType() != null) {
                    resource.setMime(resp.getMimeType());
                }

                ResourceAttributes ra = new ResourceAttributes();
                ra.setAttachment(true);
                // Any failure reading filename, such as a missing node, falls back to a fixed
                // placeholder name instead of aborting the note.
                try {
                    String filename = (String) rhds.getFirstValue("filename");
                    ra.setFileName(filename);
                } catch (Exception e) {
                    ra.setFileName("no-filename-provided");
                }

                resource.setAttributes(ra);
                resource.setActive(true);
                note.addToResources(resource);
            }

            Object c = hds.getFirstValue("content");

            // A string body is wrapped in a CDATA section inside pre and div. Then one en-media
            // element and a line break are added for each resource, in resource order, before
            // en-note is closed.
            if (c instanceof String) {
                String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note><div><pre><![CDATA["
                        + (String) c + "]]></pre></div><br/>";

                if (note.isSetResources()) {
                    for (Resource r : note.getResources()) {
                        content += "<en-media type=\"" + r.getMime()
                                + "\" hash=\""
                                + Utils.toHexString(r.getData().getBodyHash())
                                + "\"/><br/>";
                    }
                }

                content += "</en-note>";
                note.setContent(content);
            }

            // A DOM body is expected to have en-note as its root; each resource is appended under
            // that root as an en-media element followed by br, and the XML declaration and ENML
            // doctype are prefixed to the serialized result.
            if (c instanceof Document) {
                DOMXDA xda = new DOMXDA((Document) c);

                if (note.isSetResources()) {
                    for (Resource r : note.getResources()) {
                        DOMXDA media = new DOMXDA(XMLUtils.newDocument());
                        media.appendPath("/", "en-media", null);
                        media.appendPath("/en-media", "@type", r.getMime());
                        media.appendPath("/en-media", "@hash", Utils.toHexString(r.getData().getBodyHash()));

                        xda.append(media, "/en-media", "/en-note");
                        xda.appendPath("/en-note", "br", null);
                    }
                }

                String content = XMLUtils.toXML(xda.toDOMQuick(), false, true);
                content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">"
                        + content;
                note.setContent(content);
            }

            String tags = (String) hds.getFirstValueOrNull("tags");

            if (tags != null) {
                // Tags are split on single spaces and each part is trimmed, so "work home" yields
                // the tag names work and home.
                String[] sa = tags.split(" ");

                List tagnames = new ArrayList();

                for (int i = 0; i < sa.length; i++) {
                    tagnames.add(sa[i].trim());
                }

                note.setTagNames(tagnames);
            }

            rep = note;
        }

        // Validation runs for both branches, so a Note passed in directly is checked too; a
        // failure here stops this method before any store call is made.
        INKFRequest req = aContext.createRequest("active:evernote/ValidateENML");
        req.addArgumentByValue("operand", rep.getContent());
        aContext.issueRequest(req);

        return rep;
    }

    /**
     * Uses the ENClientRep built from the config argument when one is given, else from
     * res:/etc/EvernoteConfig.xml.
     */
    private ENClientRep getClient(INKFRequestContext aContext) throws NKFException {
        ENClientRep clientRep;

        if (aContext.getThisRequest().argumentExists("config")) {
            clientRep = aContext.source("arg:config", ENClientRep.class);
        } else {
            clientRep = aContext.source("res:/etc/EvernoteConfig.xml", ENClientRep.class);
        }

        return clientRep;
    }
}
