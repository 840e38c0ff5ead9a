/*
 * Turns an XML configuration document into an ENClientRep holding ready Evernote user-store and
 * note-store clients. The access token and the choice of sandbox or production service come from
 * the document. The user store must confirm protocol compatibility before the note store is
 * created, so a client is returned only after that check passes.
 */
package org.dorvitor.mod.evernote.endpoint;

import com.evernote.auth.EvernoteAuth;
import com.evernote.auth.EvernoteService;
import com.evernote.clients.ClientFactory;
import com.evernote.clients.NoteStoreClient;
import com.evernote.clients.UserStoreClient;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.mod.evernote.rep.ENClientRep;
import org.dorvitor.mod.hds.IHDSDocument;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

/**
 * Transrepts source XML document into a functioning EVERNOTE client
 */
public class ENClientTransreptor extends StandardTransreptorImpl {
    public ENClientTransreptor() {
        declareThreadSafe();
        declareToRepresentation(ENClientRep.class);
    }

    @SuppressWarnings("unchecked")
    public void onTransrept(INKFRequestContext context) throws Exception {
        IHDSDocument hds = context.sourcePrimary(IHDSDocument.class);

        String accessToken = (String) hds.getReader().getFirstValue(
                "/config/accessToken");

        // Only the presence of the sandbox attribute matters: sandbox="false" still selects the
        // sandbox service, and only an absent attribute selects production.
        String sandbox = (String) hds.getReader().getFirstValueOrNull(
                "/config/accessToken/@sandbox");

        EvernoteService enService;
        if (sandbox != null) {
            enService = EvernoteService.SANDBOX;
        } else {
            enService = EvernoteService.PRODUCTION;
        }

        EvernoteAuth evernoteAuth = new EvernoteAuth(enService, accessToken);

        ClientFactory factory = new ClientFactory(evernoteAuth);

        //Validate
        UserStoreClient userStore = factory.createUserStoreClient();
        // checkVersion takes the client name plus the protocol major and minor versions, here 1
        // and 25; a false result aborts the transrept and produces no representation.
        boolean versionOk = userStore.checkVersion(
                "Evernote DorviTor Module (Java)",
                (short) 1, (short) 25);
        if (!versionOk) {
            throw new Exception(
                    "Incompatible Evernote client protocol version");
        }

        NoteStoreClient noteStore = factory.createNoteStoreClient();

        ENClientRep rep = new ENClientRep(userStore, noteStore);
        context.createResponseFrom(rep);
    }
}
