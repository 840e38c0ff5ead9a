// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.nkf;

public interface INKFResponse extends INKFResponseReadOnly
{
	/** 0 expires at once, so the response is never cached; any other value leaves it cachable. */
	void setExpiry(int aMode);

	void setNoCache();

	void setMimeType(String aMimeType);

	void setHeader(String aName, Object aValue);
}
