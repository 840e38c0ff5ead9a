// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.nkf;

public interface INKFRequestReadOnly
{
	int VERB_SOURCE = 1;
	int VERB_SINK = 2;
	int VERB_EXISTS = 4;
	int VERB_DELETE = 8;
	int VERB_NEW = 16;
	int VERB_TRANSREPT = 32;

	String getIdentifier();

	int getVerb();

	/** The text of an argument: the identifier it refers to, a grammar capture or the active type. */
	String getArgumentValue(String aName);

	boolean argumentExists(String aName);

	Class getRepresentationClass();
}
