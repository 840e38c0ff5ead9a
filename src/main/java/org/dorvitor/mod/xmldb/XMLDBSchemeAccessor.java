/*
 * Maps a path argument onto XML:DB collections and resources for source, sink, exists and delete
 * requests. Each method splits the path at its last slash into a collection part and a resource
 * part, and an empty resource part means the request targets the collection itself. Every method
 * reaches collections through Utils, so the current request's config decides which database is
 * used.
 */
package org.dorvitor.mod.xmldb;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.Service;
import org.xmldb.api.modules.XMLResource;

public class XMLDBSchemeAccessor extends StandardAccessorImpl
  {
  public void onSource(INKFRequestContext aRequestContext) throws Exception
    {
    //[TODO] Need to genericize path handling
    String path = aRequestContext.getThisRequest().getArgumentValue("path");
    // For "db/docs/a.xml" i is 7, giving collection "db/docs" and resource "a.xml"; "db/docs/"
    // gives an empty resource part.
    int i = path.lastIndexOf("/");
    String collection = path.substring(0,i);
    String resource = path.substring(i+1);
    
    Collection c = Utils.getCollection(aRequestContext, collection);
    if (c == null)
      {
      throw new Exception("collection not found");
      }
    
    INKFResponse resp;
    // A named resource is returned as its DOM content, and a missing one is an error rather than
    // an empty response.
    if (resource.length() > 0)
      {
      XMLResource r = (XMLResource)c.getResource(resource);
      if (r == null)
        {
        throw new Exception("resource not found");
        }
      resp = aRequestContext.createResponseFrom(r.getContentAsDOM());
      }
    else
      {
      // A collection request returns a description tree holding its name, its parent's name if
      // any, the services it offers with their versions, and the names of its child collections
      // and resources. Each pushNode is matched by a popNode, so the later sections sit as
      // siblings under collection rather than nested inside each other.
      HDSBuilder b = new HDSBuilder();
      b.pushNode("collection");
      b.addNode("name",c.getName());
      Collection pc = c.getParentCollection();
      if (pc != null)
        {
        b.addNode("parentCollection",pc.getName());
        }
      
      b.pushNode("services");
      for (Service service : c.getServices())
        {
        b.pushNode("service");
        b.addNode("name",service.getName());
        b.addNode("version",service.getVersion());
        b.popNode();
        }
      b.popNode();
      
      b.pushNode("childCollections");
      for (String cc : c.listChildCollections())
        {
        b.addNode("collection",cc);        
        }
      b.popNode();
      
      b.pushNode("resources");
      for (String resourceName : c.listResources())
        {
        b.addNode("resource",resourceName);        
        }
      b.popNode();
      resp = aRequestContext.createResponseFrom(b.getRoot());
      }
    
    resp.setNoCache();
    }

  public void onSink(INKFRequestContext aRequestContext) throws Exception
    {
    //[TODO] Need to genericize path handling
    String path = aRequestContext.getThisRequest().getArgumentValue("path");
    int i = path.lastIndexOf("/");
    String collection = path.substring(0,i);
    String resource = path.substring(i+1);
    
    if (resource.length() > 0)
      {
      Collection c = Utils.getCollection(aRequestContext, collection);
      if (c == null)
        {
        // Storing into a collection that does not exist yet creates it first through the root's
        // management service.
        c = Utils.createCollection(aRequestContext, collection);
        }
      // The primary representation is read as a DOM and set as the content of a new resource under
      // the given name; storeResource then writes it into the collection.
      XMLResource r = (XMLResource)c.createResource(resource,"XMLResource");
      Document d = aRequestContext.sourcePrimary(Document.class);
      r.setContentAsDOM(d);
      c.storeResource(r);
      }
    else
      {
      throw new Exception("sink to collection not implemented");
      }
    }

  //[TODO] Separate onGet() and onExists()
  public void onExists(INKFRequestContext aRequestContext) throws Exception
    {
    //[TODO] Need to genericize path handling
    String path = aRequestContext.getThisRequest().getArgumentValue("path");
    int i = path.lastIndexOf("/");
    String collection = path.substring(0,i);
    String resource = path.substring(i+1);
    
    boolean result;
    if (resource.length() > 0)
      {
      Collection c = Utils.getCollection(aRequestContext,collection);
      // A missing collection short-circuits to false before getResource is called on it.
      result = c != null && c.getResource(resource) != null;
      }
    else
      {
      result = Utils.getCollection(aRequestContext,collection) != null;  
      }
    aRequestContext.createResponseFrom(result).setNoCache();
    }

  public void onDelete(INKFRequestContext aRequestContext) throws Exception
    {
    //[TODO] Need to genericize path handling
    String path = aRequestContext.getThisRequest().getArgumentValue("path");
    int i = path.lastIndexOf("/");
    String collection = path.substring(0,i);
    String resource = path.substring(i+1);
    
    if (resource.length() > 0)
      {
      Collection c = Utils.getCollection(aRequestContext, collection);
      // A missing collection or resource leaves nothing to remove.
      Resource r = c != null ? c.getResource(resource) : null;
      if (r != null)
        {
        c.removeResource(r);
        }
      }
    else
      {
      // An empty resource part removes the whole collection through the root's management service.
      Utils.removeCollection(aRequestContext, collection);   
      }
    }
  }
