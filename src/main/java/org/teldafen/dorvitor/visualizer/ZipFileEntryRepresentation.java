/*
 * Exposes one entry of an open ZipFile as a readable binary stream, opening a fresh input stream
 * from the archive on each read. write copies the entry into the caller's stream without closing
 * it, and closes only its own input.
 */
package org.teldafen.dorvitor.visualizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.util.Utils;

public class ZipFileEntryRepresentation implements IReadableBinaryStreamRepresentation
{
	private final ZipFile mFile;
	private final ZipEntry mEntry;

	public ZipFileEntryRepresentation(ZipFile aFile, ZipEntry aEntry)
	{
		mFile = aFile;
		mEntry = aEntry;
	}

	public String getEncoding()
	{
		// No encoding is reported, so entries are handled as raw bytes.
		return null;
	}

	@Override
	public void write(OutputStream aStream) throws IOException
	{
		try (InputStream is = getInputStream())
		{
			Utils.pipeNoClose(is, aStream);
		}
	}

	public int getContentLength()
	{
		// ZipEntry.getSize gives -1 when the archive does not record the size.
		return (int) mEntry.getSize();
	}

	public InputStream getInputStream() throws IOException
	{
		return mFile.getInputStream(mEntry);
	}
	
	

}
