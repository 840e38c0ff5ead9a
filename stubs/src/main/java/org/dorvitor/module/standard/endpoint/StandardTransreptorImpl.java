// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.module.standard.endpoint;

/** An endpoint converting its request's primary representation into the declared class. */
public abstract class StandardTransreptorImpl extends StandardEndpointImpl
{
	private Class mToRepresentation;

	protected void declareToRepresentation(Class aClass)
	{
		mToRepresentation = aClass;
	}

	public Class getToRepresentation()
	{
		return mToRepresentation;
	}
}
