/*
 * Static helpers that reach an XML:DB collection by issuing an active:xmldbCollection request, so
 * each lookup goes through the config accessor rather than calling the driver directly. Creating
 * and removing a collection both fetch the root collection "/" first and use its
 * CollectionManagementService. Every request built here carries the config chosen by getConfig.
 */
package org.dorvitor.mod.xmldb;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;

public class Utils
  {
  public static Collection getCollection(INKFRequestContext aRequestContext, String aCollection) throws NKFException
    {
    INKFRequest req = aRequestContext.createRequest("active:xmldbCollection");
    req.setRepresentationClass(Collection.class);
    // The config is forwarded from the current request when it has one, so nested lookups use the
    // caller's database settings.
    req.addArgument("config",getConfig(aRequestContext));
    req.addArgument("collection", aCollection);
    return (Collection)aRequestContext.issueRequest(req);    
    }

  public static Collection createCollection(INKFRequestContext aRequestContext, String aCollection) throws NKFException, XMLDBException
    {
    Collection root = getCollection(aRequestContext, "/");

    CollectionManagementService mgtService = 
      (CollectionManagementService)
        root.getService("CollectionManagementService", "1.0");
    // The management service obtained from the root does the creation, and the collection it
    // returns is passed back unchanged.
    return mgtService.createCollection(aCollection);
    }

  public static void removeCollection(INKFRequestContext aRequestContext, String aCollection) throws NKFException, XMLDBException
    {
    Collection root = getCollection(aRequestContext, "/");

    CollectionManagementService mgtService = 
      (CollectionManagementService)
        root.getService("CollectionManagementService", "1.0");
    mgtService.removeCollection(aCollection);  
    }

  private static String getConfig(INKFRequestContext aRequestContext)
    {
    String config;
    if (aRequestContext.getThisRequest().argumentExists("config"))
      {
      config = aRequestContext.getThisRequest().getArgumentValue("config");
      }
    else
      {
      // Without a config argument on the current request, this fixed system resource is the
      // default.
      config = "res:/etc/system/xmldbConfig.xml";
      }
    return config; 
    }
  }
