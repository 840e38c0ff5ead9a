/*
 * Runs an XPath query, taken from the operator argument, against the collection named by the
 * operand and returns the hits as one XML document. The collection is fetched through Utils, so it
 * follows the current config, and its XPathQueryService executes the query. A single hit is
 * returned as its own document; any other count is wrapped in a resultset element with one child
 * per hit.
 */
package org.dorvitor.mod.xmldb;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XPathQueryService;

public class XMLDBQueryAccessor extends StandardAccessorImpl
  {
  public void onSource(INKFRequestContext aRequestContext) throws Exception
    {
    String collectionName = aRequestContext.source("arg:operand",String.class);
    Collection c = Utils.getCollection(aRequestContext, collectionName);
    if (c == null)
      {
      throw new Exception("collection not found");
      }

    XPathQueryService queryService = (XPathQueryService)c.getService("XPathQueryService", "1.0");
    if (queryService == null)
      {
      throw new Exception("XPathQueryService not found");
      }

    // Namespace mappings on the service are cleared first so none left from earlier use affect
    // this query.
    queryService.clearNamespaces();
    String xpath = aRequestContext.source("arg:operator",String.class);
    ResourceSet rs = queryService.query(xpath);

    long size = rs.getSize();
    Document dom; 
    // Exactly one hit skips the wrapper, so the response root is the hit's own root element rather
    // than resultset.
    if (size == 1)
      {
      XMLResource res = (XMLResource)rs.getResource(0L);
      // The hit's text is parsed again: the driver's DOM nodes are not Documents and do not import.
      dom = aRequestContext.transrept(res.getContent(), Document.class);
      }
    else
      {
      // Zero hits give an empty resultset element; three hits give resultset with three children
      // in iterator order.
      dom = XMLUtils.newDocument();
      Node docElement = dom.createElement("resultset");
      dom.appendChild(docElement);
      ResourceIterator i = rs.getIterator();
      while (i.hasMoreResources())
        {
        XMLResource res = (XMLResource)i.nextResource();
        Node n = aRequestContext.transrept(res.getContent(), Document.class).getDocumentElement();
        // Each parsed hit belongs to a different Document, so it is deep-imported before it can be
        // appended.
        docElement.appendChild(dom.importNode(n, true));
        }
      }
    INKFResponse resp = aRequestContext.createResponseFrom(dom);
    resp.setMimeType("text/xml");
    resp.setNoCache();
    }
  }
