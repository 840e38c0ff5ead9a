// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.module.standard.endpoint;

/** Marker of endpoints that host a space of their own and delegate requests into it. */
public interface IStandardOverlay
{
}
