/*
 * Routes commons-logging through LogBridge into the kernel logger and checks which levels produce
 * lines and under which label.
 */
package org.dorvitor.mod.cron.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.Session;
import org.dorvitor.test.Host;
import org.junit.jupiter.api.Test;

public class LogBridgeTest
{
	@Test
	public void commonsLoggingReachesKernelLogAtMappedLevels() throws Exception
	{
		Kernel kernel = Host.kernel();
		LogBridge.init(kernel.createRootContext(new Session()));
		// The system property picks LogBridge as the Log class; releaseAll drops cached factories
		// so the next getLog honours it.
		System.setProperty("org.apache.commons.logging.Log", LogBridge.class.getName());
		LogFactory.releaseAll();
		Log log = LogFactory.getLog(LogBridgeTest.class);
		assertTrue(log instanceof LogBridge);

		// Only lines logged after this count are compared.
		int before = kernel.getLogger().getLines().size();
		log.fatal("bridge fatal");
		log.error("bridge error");
		log.warn("bridge warn");
		log.info("bridge info");
		log.trace("bridge trace");
		log.debug("bridge debug");
		List<String> lines = kernel.getLogger().getLines();
		// error and warn share the SEVERE label, and trace and debug write nothing, matching the
		// enabled flags checked below.
		assertEquals(List.of("[FATAL] bridge fatal", "[SEVERE] bridge error", "[SEVERE] bridge warn", "[INFO] bridge info"), lines.subList(before, lines.size()));

		assertTrue(log.isFatalEnabled());
		assertTrue(log.isWarnEnabled());
		assertTrue(log.isInfoEnabled());
		assertFalse(log.isTraceEnabled());
		assertFalse(log.isDebugEnabled());
	}
}
