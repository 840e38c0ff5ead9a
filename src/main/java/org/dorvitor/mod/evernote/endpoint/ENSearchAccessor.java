/*
 * Runs a word search against the Evernote note store using the term argument and responds with the
 * resulting NoteList, releasing the store lock afterwards.
 */
package org.dorvitor.mod.evernote.endpoint;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.mod.evernote.rep.ENClientRep;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

@SuppressWarnings("unchecked")
public class ENSearchAccessor extends StandardAccessorImpl {
    public ENSearchAccessor() {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception {
        ENClientRep clientRep = getClient(aContext);

        try {
            NoteFilter f = new NoteFilter();
            // The term is passed unchanged as the filter's search words, and no other filter field
            // is set.
            f.setWords(aContext.source("arg:term", String.class));

            // Offset 0 and a maximum of 20 mean only the first 20 matches come back: a search with
            // 35 hits gives a NoteList holding 20 notes.
            NoteList nl = clientRep.getNoteStoreAndLockRep().findNotes(f, 0, 20);

            aContext.createResponseFrom(nl);
        } finally {
            clientRep.releaseLock();
        }
    }

    private ENClientRep getClient(INKFRequestContext aContext) throws NKFException {
        ENClientRep clientRep;

        if (aContext.getThisRequest().argumentExists("config")) {
            clientRep = aContext.source("arg:config",
                    ENClientRep.class);
        } else {
            clientRep = aContext.source(
                    "res:/etc/EvernoteConfig.xml",
                    ENClientRep.class);
        }

        return clientRep;
    }
}
