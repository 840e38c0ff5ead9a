/*
 * Returns only the ENML content string of the note named by the id argument. The full note is
 * fetched through the configured client, and the store lock is released in a finally block even
 * when the fetch fails.
 */
package org.dorvitor.mod.evernote.endpoint;

import com.evernote.edam.type.Note;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.mod.evernote.rep.ENClientRep;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

@SuppressWarnings("unchecked")
public class ENNoteENMLAccessor extends StandardAccessorImpl {
    public ENNoteENMLAccessor() {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception {
        ENClientRep clientRep = getClient(aContext);

        try {
            Note rep = clientRep.getNoteStoreAndLockRep().getNote(
                    aContext.getThisRequest().getArgumentValue("id"), true,
                    true, true, true);

            aContext.createResponseFrom(rep.getContent());
        } finally {
            clientRep.releaseLock();
        }
    }

    /**
     * Picks the client from the config argument when present, otherwise from the default
     * res:/etc/EvernoteConfig.xml resource.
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
