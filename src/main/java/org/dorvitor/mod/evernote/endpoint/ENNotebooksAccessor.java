/*
 * Responds with the notebook list from the Evernote note store, using the client from the config
 * argument or, without one, from res:/etc/EvernoteConfig.xml.
 */
package org.dorvitor.mod.evernote.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.mod.evernote.rep.ENClientRep;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

@SuppressWarnings("unchecked")
public class ENNotebooksAccessor extends StandardAccessorImpl {
    public ENNotebooksAccessor() {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception {
        ENClientRep clientRep;
        if (aContext.getThisRequest().argumentExists("config")) {
            clientRep = aContext.source("arg:config", ENClientRep.class);
        } else {
            clientRep = aContext.source("res:/etc/EvernoteConfig.xml", ENClientRep.class);
        }

        try {
            // The store's list is handed straight back as the response, and the lock is released
            // whether listNotebooks succeeds or throws.
            aContext.createResponseFrom(clientRep.getNoteStoreAndLockRep().listNotebooks());
        } finally {
            clientRep.releaseLock();
        }
    }
}
