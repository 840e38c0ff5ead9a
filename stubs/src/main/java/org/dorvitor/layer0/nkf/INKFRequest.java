// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.nkf;

import org.dorvitor.layer0.urii.ValueSpace;

public interface INKFRequest extends INKFRequestReadOnly
{
	/** The argument refers to a resource by its identifier, sourced when the endpoint asks. */
	void addArgument(String aName, String aIdentifier);

	void addArgumentAsAbsolute(String aName, String aIdentifier);

	void addArgumentByValue(String aName, Object aValue);

	void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse);

	void setRepresentationClass(Class aClass);

	void setHeader(String aName, Object aValue);

	void setVerb(int aVerb);

	void setPrimary(Object aPrimary);

	/** Adds resources that this request and every request issued while serving it can source. */
	void injectDurableRequestScope(ValueSpace aSpace);
}
