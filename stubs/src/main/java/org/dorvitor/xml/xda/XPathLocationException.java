// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.xml.xda;

/** An XPath that selects nothing where a node is required. */
public class XPathLocationException extends Exception
{
	public XPathLocationException(String aXPath)
	{
		super("XPath location not found: " + aXPath);
	}
}
