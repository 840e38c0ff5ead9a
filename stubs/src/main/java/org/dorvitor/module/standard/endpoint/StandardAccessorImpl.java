// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.module.standard.endpoint;

/** An endpoint serving resources by identifier. */
public abstract class StandardAccessorImpl extends StandardEndpointImpl
{
}
