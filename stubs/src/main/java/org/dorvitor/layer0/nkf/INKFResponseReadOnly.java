// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.nkf;

import java.util.Map;

import org.dorvitor.request.IResponseMeta;

public interface INKFResponseReadOnly<T>
{
	T getRepresentation();

	String getMimeType();

	Object getHeader(String aName);

	Map<String, Object> getHeaders();

	boolean isExpired();

	IResponseMeta getMeta();
}
