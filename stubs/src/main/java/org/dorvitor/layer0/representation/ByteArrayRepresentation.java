// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.representation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayRepresentation implements IReadableBinaryStreamRepresentation
{
	private final byte[] mBytes;

	public ByteArrayRepresentation(byte[] aBytes)
	{
		mBytes = aBytes;
	}

	public byte[] getBytes()
	{
		return mBytes;
	}

	@Override
	public void write(OutputStream aStream) throws IOException
	{
		aStream.write(mBytes);
	}

	@Override
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(mBytes);
	}

	@Override
	public int getContentLength()
	{
		return mBytes.length;
	}

	@Override
	public String getEncoding()
	{
		return null;
	}
}
