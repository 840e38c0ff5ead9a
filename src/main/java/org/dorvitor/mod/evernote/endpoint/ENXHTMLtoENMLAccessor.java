/*
 * Converts an XHTML operand to ENML by handing it to the XSLT service with a stylesheet bundled in
 * this module, and returns that service's response as its own.
 */
package org.dorvitor.mod.evernote.endpoint;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class ENXHTMLtoENMLAccessor extends StandardAccessorImpl {
    public ENXHTMLtoENMLAccessor() {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception {
        INKFRequest req = aContext.createRequest("active:xslt");
        // Passing the reference arg:operand lets the XSLT request source this request's operand
        // itself.
        req.addArgument("operand", "arg:operand");
        req.addArgument("operator", "res:/org/dorvitor/mod/evernote/endpoint/XHTMLtoENML.xsl");

        aContext.createResponseFrom(aContext.issueRequestForResponse(req));
    }
}
