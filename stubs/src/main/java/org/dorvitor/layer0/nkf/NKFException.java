// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.nkf;

/** A kernel or endpoint failure: an id naming the kind of failure and a message. */
public class NKFException extends Exception
{
	private final String mId;
	private final String mDetail;

	public NKFException(String aId)
	{
		this(aId, null, null);
	}

	public NKFException(String aId, String aMessage)
	{
		this(aId, aMessage, null);
	}

	public NKFException(String aId, String aMessage, Throwable aCause)
	{
		super(aMessage == null ? aId : aId + ": " + aMessage, aCause);
		mId = aId;
		mDetail = aMessage;
	}

	/** The id of the innermost NKFException in the cause chain, or the innermost cause's class. */
	public String getDeepestId()
	{
		Throwable t = deepest();
		return t instanceof NKFException ? ((NKFException)t).mId : t.getClass().getName();
	}

	public String getDeepestMessage()
	{
		Throwable t = deepest();
		return t instanceof NKFException ? ((NKFException)t).mDetail : t.getMessage();
	}

	private Throwable deepest()
	{
		Throwable t = this;
		while (t.getCause() != null && t.getCause() != t)
		{
			t = t.getCause();
		}
		return t;
	}
}
