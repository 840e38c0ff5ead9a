/*
 * Applies an XUpdate script, read from the operator argument, to the collection named by the
 * operand and returns the count reported by the service. The collection comes through Utils, so it
 * follows the current config, and its XUpdateQueryService performs the change.
 */
package org.dorvitor.mod.xmldb;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.xmldb.api.base.Collection;
import org.xmldb.api.modules.XUpdateQueryService;

public class XMLDBUpdateAccessor extends StandardAccessorImpl
  {
  public void onSource(INKFRequestContext aRequestContext) throws Exception
    {
    String collectionName = aRequestContext.source("arg:operand",String.class);
    Collection c = Utils.getCollection(aRequestContext, collectionName);
    if (c == null)
      {
      throw new Exception("collection not found");
      }

    XUpdateQueryService queryService = (XUpdateQueryService)c.getService("XUpdateQueryService", "1.0");
    if (queryService == null)
      {
      throw new Exception("XUpdateQueryService not found");
      }

    String xupdate = aRequestContext.source("arg:operator",String.class);
    // The returned number is whatever count the service reports for this update.
    long effectedRows = queryService.update(xupdate);

    INKFResponse resp = aRequestContext.createResponseFrom(effectedRows);
    // Expiry 0 makes the response expire at once, so a repeated request is not answered with this
    // earlier count.
    resp.setExpiry(0);
    }
  }
