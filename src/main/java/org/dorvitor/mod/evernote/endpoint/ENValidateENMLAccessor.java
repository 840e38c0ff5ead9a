/*
 * Checks an ENML string against its DTD and responds with true when it is valid. A validating DOM
 * parser reads the operand, resolves entities such as the DTD through the request context, and
 * turns every error into an exception. A parse error is rethrown as an NKFException carrying line,
 * column and message.
 */
package org.dorvitor.mod.evernote.endpoint;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.util.NKFEntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ENValidateENMLAccessor extends StandardAccessorImpl {
    public ENValidateENMLAccessor() {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception {
        String rep = aContext.source("arg:operand", String.class);

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setValidating(true);

        DocumentBuilder b = f.newDocumentBuilder();

        b.setEntityResolver(new NKFEntityResolver(aContext));
        b.setErrorHandler(new LocalErrorHandler());

        try {
            b.parse(new InputSource(new StringReader(rep)));
        } catch (SAXParseException e) {
            // The message reads, for example, "line: 1 column: 40" followed by the parser's text;
            // other failures, such as I/O errors, propagate unchanged.
            throw new NKFException("ENML Validation Failure", "line: " + e.getLineNumber() + " column: " + e.getColumnNumber() + "  " + e.getMessage());
        }

        aContext.createResponseFrom(true);
    }

    /**
     * Rethrowing matters because validity errors are non-fatal to the parser and would otherwise
     * let the parse finish; warnings are only printed to standard error.
     */
    class LocalErrorHandler implements ErrorHandler {
        @Override
        public void error(SAXParseException e) throws SAXException {
            throw e;
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }

        @Override
        public void warning(SAXParseException e) throws SAXException {
            System.err.println(e.getMessage());
        }
    }
}
