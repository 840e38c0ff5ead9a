// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.xml.xda;

public interface IXDAReadOnly
{
	/** The text of the first node the XPath selects, trimmed if asked. */
	String getText(String aXPath, boolean aTrim) throws XPathLocationException;

	boolean isTrue(String aXPath);

	IXDA getClone();

	org.w3c.dom.Document toDOMQuick();
}
