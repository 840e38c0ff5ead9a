/*
 * Resolves a collection name to a live XML:DB Collection for the active:xmldbCollection requests
 * issued by Utils. It reads the driver class name and the connection prefix from the first element
 * of the config, makes sure a matching Database is registered with DatabaseManager, then joins the
 * prefix and the collection name into a URI and returns the collection uncached.
 */
package org.dorvitor.mod.xmldb;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.util.RequestScopeClassLoader;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;

public class XMLDBConfigAccessor extends StandardAccessorImpl
  {
  public void onSource(INKFRequestContext aRequestContext) throws Exception
    {
    IHDSNode config = aRequestContext.source("arg:config",IHDSNode.class).getFirstNode("*");
    String collection = aRequestContext.getThisRequest().getArgumentValue("collection");

    String driver = config.getFirstValue("xmldbDriver").toString();

    Database database = null;
    // A driver already registered under the same class name is reused, so repeated requests do not
    // register it again.
    for (Database db : DatabaseManager.getDatabases ())
      {
      if (db.getClass().getName().equals(driver))
        {
        database = db;
        break;
        }
      }

    if (database == null)
      {
      // The driver class is loaded through the request scope, so classes visible to the calling
      // module can be found.
      ClassLoader cl = new RequestScopeClassLoader(aRequestContext.getKernelContext().getRequestScope());
      Class driverClass = cl.loadClass(driver);
      database = (Database)driverClass.newInstance();
      DatabaseManager.registerDatabase(database);
      }
    
    StringBuilder sb = new StringBuilder(256);
    sb.append(config.getFirstValue("xmldbConnection").toString());
    // A slash is inserted only if it is missing, so for a prefix P both "db" and "/db" give P/db.
    if (!collection.startsWith("/"))
      {
      sb.append("/");
      }
    sb.append(collection);
    String uri = sb.toString();
  
    Collection result = DatabaseManager.getCollection(uri);
    if (result != null)
      {
      INKFResponse resp = aRequestContext.createResponseFrom(result);    
      resp.setNoCache();
      }  
    }
  }
