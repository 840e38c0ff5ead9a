/*
 * Produces a blank note description in the HDS shape that ENNoteAccessor reads when creating a
 * note, with notebookHash already filled in. The notebook is the one whose name equals the
 * notebook argument, or the account's default notebook when that argument is absent. The store
 * lock is held only while the notebook is looked up.
 */
package org.dorvitor.mod.evernote.endpoint;

import com.evernote.clients.NoteStoreClient;
import com.evernote.edam.type.Notebook;

import java.util.Iterator;
import java.util.List;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.mod.evernote.rep.ENClientRep;
import org.dorvitor.mod.hds.impl.HDSMutatorImpl;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

@SuppressWarnings("unchecked")
public class ENTemplateAccessor extends StandardAccessorImpl {
    public void onSource(INKFRequestContext aContext) throws Exception {
        ENClientRep clientRep;

        if (aContext.getThisRequest().argumentExists("config")) {
            clientRep = aContext.source("arg:config",
                    ENClientRep.class);
        } else {
            clientRep = aContext.source(
                    "res:/etc/EvernoteConfig.xml",
                    ENClientRep.class);
        }

        NoteStoreClient noteStore = clientRep.getNoteStoreAndLockRep();
        Notebook notebook = null;

        try {
            List nbs = noteStore.listNotebooks();

            String notebookName = aContext.getThisRequest().getArgumentValue(
                    "notebook");

            // Names are compared exactly and case-sensitively, and the first match in list order
            // wins; if nothing matches, an error naming the notebook is raised.
            if (notebookName != null) {
                Iterator it = nbs.iterator();

                while (it.hasNext()) {
                    Notebook n = (Notebook) it.next();
                    if (notebookName.equals(n.getName())) {
                        notebook = n;
                        break;
                    }
                }

                if (notebook == null) {
                    throw new Exception("Notebook '" + notebookName
                            + "' could not be found");
                }
            } else {
                notebook = noteStore.getDefaultNotebook();
            }
        } finally {
            // Released in finally so a missing notebook or a failing store call does not leave
            // the client locked.
            clientRep.releaseLock();
        }

        HDSMutatorImpl m = new HDSMutatorImpl();

        // Title and content are left empty for the caller to fill. notebookHash carries the
        // notebook guid, which ENNoteAccessor copies into the new note's notebook guid.
        m.pushNode("note");
        m.addNode("title", null);
        m.addNode("notebookHash", notebook.getGuid());
        m.addNode("content", null);

        aContext.createResponseFrom(m.toDocument(false));
    }
}
