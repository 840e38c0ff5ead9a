// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.nio.file.Paths;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * active:textIndexBatch adds a batch of items to the Lucene index in the directory (a file: URI):
 * each item's fields have @index ANALYZED or NO, @store YES or NO, a name and a value.
 * active:textSearch runs a query in Lucene's syntax (default field d1) and gives /hits/hit with
 * score and the stored fields, in the order they were stored, as field (name, value).
 */
class TextIndexAccessor extends StandardAccessorImpl
{
	TextIndexAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		String directory = aContext.getThisRequest().getArgumentValue("directory");
		try (Directory d = FSDirectory.open(Paths.get(new java.net.URI(directory))))
		{
			IHDSNode operand;
			if (aContext.getThisRequest().getArgumentValue("activeType").equals("textIndexBatch"))
			{
				operand = aContext.source("arg:operand", IHDSNode.class);
				synchronized (TextIndexAccessor.class)
				{
					try (IndexWriter w = new IndexWriter(d, new IndexWriterConfig(new StandardAnalyzer())))
					{
						for (IHDSNode item : operand.getNodes("/batch/item"))
						{
							Document doc = new Document();
							for (IHDSNode f : item.getNodes("field"))
							{
								String name = (String)f.getFirstValue("name"), value = String.valueOf(f.getFirstValue("value"));
								boolean store = "YES".equals(f.getFirstValue("@store"));
								doc.add("ANALYZED".equals(f.getFirstValue("@index")) ? new TextField(name, value, store ? Field.Store.YES : Field.Store.NO) : new StoredField(name, value));
							}
							w.addDocument(doc);
						}
					}
				}
				aContext.createResponseFrom(Boolean.TRUE).setExpiry(0);
				return;
			}
			String query = aContext.source("arg:operand", String.class);
			int limit = Integer.parseInt(aContext.getThisRequest().getArgumentValue("limit"));
			HDSBuilder b = new HDSBuilder();
			b.pushNode("hits");
			try (DirectoryReader r = DirectoryReader.open(d))
			{
				IndexSearcher s = new IndexSearcher(r);
				for (ScoreDoc hit : s.search(new QueryParser("d1", new StandardAnalyzer()).parse(query), limit).scoreDocs)
				{
					b.pushNode("hit");
					b.addNode("score", Float.toString(hit.score));
					for (IndexableField f : s.storedFields().document(hit.doc).getFields())
					{
						b.pushNode("field");
						b.addNode("name", f.name());
						b.addNode("value", f.stringValue());
						b.popNode();
					}
					b.popNode();
				}
			}
			aContext.createResponseFrom(b.getRoot()).setExpiry(0);
		}
	}
}
