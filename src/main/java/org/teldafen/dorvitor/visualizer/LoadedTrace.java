/*
 * Copies an uploaded trace archive into a temporary zip file, reads its trace.xml summary for
 * duration, timestamp, hash and root request, and then serves named entries from the open archive.
 * Every lookup goes through getEntry, which wraps an entry in a ZipFileEntryRepresentation backed
 * by the one shared ZipFile, so the archive has to stay open while those representations are read.
 */
package org.teldafen.dorvitor.visualizer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.xml.xda.IXDAReadOnly;

public class LoadedTrace
{
	/**
	 * The open archive that backs every representation handed out by getEntry.
	 */
	private final ZipFile mZip;
	private final long mDuration;
	/**
	 * Zero when the summary has no parsable raw timestamp.
	 */
	private long mTimestamp;
	private String mHash;
	private final String mRootRequest;

	public LoadedTrace(IBinaryStreamRepresentation aData, INKFRequestContext aHelper) throws Exception
	{
		// The stream is written to disk because ZipFile reads from a file rather than a stream.
		File tmp = File.createTempFile("visualizer",".zip");
		
		FileOutputStream os = new FileOutputStream(tmp);
		aData.write(os);
		os.close();
		
		// Marked for deletion: the file goes once the archive is closed, or at once where the
		// system allows it while open.
		mZip = new ZipFile(tmp, ZipFile.OPEN_READ | ZipFile.OPEN_DELETE);
		
		try
		{
			IXDAReadOnly traceDoc =  aHelper.transrept(getEntry("trace.xml"),IXDAReadOnly.class);
			// A missing or non-numeric duration throws here, and the catch below then closes the
			// archive.
			mDuration = Long.parseLong(traceDoc.getText("duration", true));
			try
			{
				mTimestamp = Long.parseLong(traceDoc.getText("timestamp_raw", true));   
			}
			catch(Exception e)
			{
				// missing or malformed timestamp
				mTimestamp = 0;
			}
			mHash = traceDoc.getText("hash", true);    
			mRootRequest = traceDoc.getText("request", true);
		}
		catch(Exception e)
		{
			// An archive that is not a trace is closed again.
			mZip.close();
			throw e;
		}
	}
	
	/**
	 * Reads the hash as hexadecimal, adds one and stores it back as lowercase hex, e.g. "1f"
	 * becomes "20"; a hash that isn't hex makes parseInt throw.
	 */
	public void newHash()
	{
		int hash = Integer.parseInt(mHash, 16);
		hash++;
		mHash = Integer.toHexString(hash);     
	}
	/**
	 * Returns null when the archive has no entry of that name, so a missing file gives callers
	 * null rather than an exception.
	 */
	private IBinaryStreamRepresentation getEntry(String aName)
	{
		ZipFileEntryRepresentation representation = null;
		ZipEntry entry = mZip.getEntry(aName);
		if (entry != null)
		{
			representation = new ZipFileEntryRepresentation(mZip, entry);
		}	
		return (IBinaryStreamRepresentation)representation;
	}
	
	public long getDuration()
	{
		return mDuration;
	}
	
	public long getTimestamp()
	{
		return mTimestamp;
	}
	
	public String getHash()
	{
		return mHash;
	}
	
	public String getRootRequest()
	{
		return mRootRequest;
	}
   
	public IBinaryStreamRepresentation getTraceView(INKFRequestContext aHelper) throws NKFException
	{
		return getEntry("index.xml");
	}
	
	public IBinaryStreamRepresentation getTraceDetail(INKFRequestContext aHelper, String aRequestId) throws NKFException
	{
		// For example, request id 42 reads detail/42.xml.
		String resource = "detail/"+aRequestId+".xml";
		return getEntry(resource);
	}

	public INKFResponse getResponse(INKFRequestContext aHelper, String aRequestId, boolean aPrimary) throws Exception
	{
		// Body and mime type sit side by side: for id 7 in primary mode, primary/7 holds the bytes
		// and primary/7.mime the type text.
		String dir = aPrimary ? "primary/" : "response/";
		String resource = dir + aRequestId;
		IBinaryStreamRepresentation rep = getEntry(resource);
		INKFResponse response = aHelper.createResponseFrom(rep);
		resource = dir + aRequestId + ".mime";
		String mime = aHelper.transrept(getEntry(resource), String.class);
		response.setMimeType(mime);
		return response;
	}
}
