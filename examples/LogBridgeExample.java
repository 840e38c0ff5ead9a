import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.Session;
import org.dorvitor.mod.cron.transport.LogBridge;

/**
 * Routes a library's commons-logging calls into the kernel log through LogBridge. The kernel log
 * level 2 shows fatal, error, warn and info and hides trace and debug.
 */
public class LogBridgeExample
{
	public static void main(String[] aArgs) throws Exception
	{
		// The level is set before Kernel.boot, so it is in place when the kernel is created.
		System.setProperty("dorvitor.log.level", "2");
		Kernel kernel = Kernel.boot(new File("."));
		// The bridge is initialised with a kernel context before commons-logging is pointed at it,
		// and both happen before LogFactory.getLog creates the logger.
		LogBridge.init(kernel.createRootContext(new Session()));
		System.setProperty("org.apache.commons.logging.Log", LogBridge.class.getName());

		Log log = LogFactory.getLog(LogBridgeExample.class);
		log.fatal("fatal message");
		log.error("error message", new IllegalStateException("cause"));
		log.warn("warn message");
		log.info("info message");
		log.trace("trace message");
		log.debug("debug message");
		System.out.println("debug enabled: " + log.isDebugEnabled() + ", info enabled: " + log.isInfoEnabled());

		System.out.println("kernel log:");
		for (String line : kernel.getLogger().getLines())
		{
			// Only the first line of each entry is printed, which keeps the error entry short. An
			// empty entry would make get throw.
			System.out.println(line.lines().findFirst().get());
		}
		kernel.shutdown();
	}
}
