// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.xml.xda;

public interface IXDA extends IXDAReadOnly
{
	/** Removes every node the XPath selects. */
	void delete(String aXPath);

	/** Appends an element (or an attribute, for a name starting with "@") with the text under each target. */
	void appendPath(String aTargetXPath, String aName, String aValue) throws XPathLocationException;

	/** Appends a copy of the nodes the source XPath selects in aSource under each target. */
	void append(IXDAReadOnly aSource, String aSourceXPath, String aTargetXPath) throws XPathLocationException;
}
