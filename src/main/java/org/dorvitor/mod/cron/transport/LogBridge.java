/*
 * Adapts the commons-logging Log interface onto an INKFLocale: each logging call becomes a logRaw
 * call with a numeric level, and each isXEnabled call asks shouldLog about the same number. The
 * locale is static and shared by every instance, so init must run before any logging call.
 */
package org.dorvitor.mod.cron.transport;

import org.apache.commons.logging.Log;
import org.dorvitor.layer0.nkf.INKFLocale;
import org.dorvitor.util.Utils;

public class LogBridge implements Log
	{
	/**
	 * Stays null until init is called, and every logging method then throws NullPointerException.
	 */
	private static INKFLocale sLocale;
	
	
	/**
	 * The name is not stored, so all instances behave alike.
	 */
	public LogBridge(String aName)
		{
		}
	
	public static void init(INKFLocale aLocale)
		{
		sLocale = aLocale;
		}
	
	public INKFLocale getLocale()
		{
		return sLocale;
		}
	
	public void debug(Object message)
		{
		// A null message throws here because toString is called on it directly.
		getLocale().logRaw(5,message.toString());
		}

	public void debug(Object message, Throwable t)
		{
		// One space separates the message from the text Utils.throwableToString gives for the
		// throwable.
		getLocale().logRaw(5,message.toString()+" "+Utils.throwableToString(t));
		}

	public void error(Object message)
		{
		getLocale().logRaw(1,message.toString());
		}

	public void error(Object message, Throwable t)
		{
		getLocale().logRaw(1,message.toString()+" "+Utils.throwableToString(t));
		}

	public void fatal(Object message)
		{
		getLocale().logRaw(0,message.toString());
		}

	public void fatal(Object message, Throwable t)
		{
		getLocale().logRaw(0,message.toString()+" "+Utils.throwableToString(t));
		}
	public void info(Object message)
		{
		getLocale().logRaw(2,message.toString());
		}
	public void info(Object message, Throwable t)
		{
		getLocale().logRaw(2,message.toString()+" "+Utils.throwableToString(t));
		}
	/**
	 * The levels are fatal 0, error 1, info 2, trace 3 and debug 5, and warn also uses 1.
	 */
	public boolean isDebugEnabled()
		{
		return getLocale().shouldLog(5);
		}
	public boolean isErrorEnabled()
		{
		return getLocale().shouldLog(1);
		}
	public boolean isFatalEnabled()
		{
		return getLocale().shouldLog(0);
		}
	public boolean isInfoEnabled()
		{
		return getLocale().shouldLog(2);
		}
	public boolean isTraceEnabled()
		{
		return getLocale().shouldLog(3);
		}
	public boolean isWarnEnabled()
		{
		return getLocale().shouldLog(1);
		}
	public void trace(Object message)
		{
		getLocale().logRaw(3,message.toString());
		}
	public void trace(Object message, Throwable t)
		{
		getLocale().logRaw(3,message.toString()+" "+Utils.throwableToString(t));	
		}
	public void warn(Object message)
		{
		getLocale().logRaw(1,message.toString());	
		}
	public void warn(Object message, Throwable t)
		{
		getLocale().logRaw(1,message.toString()+" "+Utils.throwableToString(t));	
		}
	}
