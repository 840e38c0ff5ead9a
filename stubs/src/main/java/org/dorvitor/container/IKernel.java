// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container;

import org.dorvitor.container.impl.RepresentationCache;
import org.dorvitor.layer0.nkf.INKFLocale;
import org.dorvitor.layer0.util.PropertyConfiguration;

public interface IKernel
{
	PropertyConfiguration getConfiguration();

	RepresentationCache getRepresentationCache();

	INKFLocale getLogger();
}
