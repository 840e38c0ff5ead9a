/*
 * Checks the explorer's HTML views on the live test deployment by issuing request identifiers
 * through Host and matching substrings of the returned text. Entity ids are a module hash from
 * Host.moduleHash plus suffixes such as /s0 (a space), /s0/e0 or /s0/r0 (entries in it) and
 * /s1/p0, so the assertions depend on the order in which those modules declare their parts. The
 * settings test changes the stored explorer settings and ends with a delete that resets them.
 */
package org.dorvitor.mod.architecture.bits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dorvitor.container.impl.Converter;
import org.dorvitor.container.impl.ResponseImpl;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.test.Host;
import org.junit.jupiter.api.Test;

/** The explorer on the program's own deployment (the MQTT transport finds no broker on 1883 here). */
public class ExplorerTest
{
	/**
	 * Turns the response representation into a String with Converter.string; a failed request
	 * throws and fails the test.
	 */
	private static String page(String aLine) throws Exception
	{
		return Converter.string(Host.issue(aLine).getRepresentation());
	}

	@Test
	public void tablesListTheRealDeployment() throws Exception
	{
		String modules = page("res:/tools/ae/view/all/allModules");
		// The name and URN must sit in adjacent cells of one row; passing the page as the message
		// prints it when the check fails.
		assertTrue(modules.contains("<span>Barcode</span></td><td>urn:org:dorvitor:mod:barcode</td>") && modules.contains("id=\"gMenuModule\""), modules);
		String mqtt = Host.moduleHash("org/dorvitor/mod/mqtt");
		assertTrue(page("res:/tools/ae/view/all/allRepresentations").contains("<td>org.dorvitor.mod.mqtt.ClientConnection</td>"));
		String transports = page("res:/tools/ae/view/all/allTransports");
		// The transport row is the physical endpoint p0 in the MQTT module's second space, s1,
		// with its entity id on the cell.
		assertTrue(transports.contains("entity=\"" + mqtt + "/s1/p0\"><span class=\"fnk fnk-component\"> </span><span>mqtt:transport</span>"), transports);
		assertFalse(transports.contains("barcode"));
		assertTrue(page("res:/tools/ae/view/all/allProblems").contains("<span>mqtt:transport</span></td><td>Unable to connect to server"));
		String unsafe = page("res:/tools/ae/view/all/allNonThreadSafe");
		assertTrue(unsafe.contains("<span>ae:settings</span>") && !unsafe.contains("<span>ae:seConfig</span>"), unsafe);
	}

	@Test
	public void entityDetailsForEachKindWithAndWithoutReferences() throws Exception
	{
		String mqtt = Host.moduleHash("org/dorvitor/mod/mqtt");
		ResponseImpl r = Host.issue("active:ae/entityDetails+entityId@" + mqtt);
		assertEquals("MQTT", r.getHeaders().get("WrappedControlPanel"));
		assertTrue(Converter.string(r.getRepresentation()).contains("<td>urn:org:dorvitor:mod:mqtt</td>"));
		assertTrue(page("active:ae/entityDetails+entityId@" + mqtt + "+ref@true").contains("<h3>References</h3>"));
		// A space page links back to its module through the Parent cell's entity attribute.
		assertTrue(page("active:ae/entityDetails+entityId@" + mqtt + "/s0").contains("<th>Parent</th><td class=\"el\" entity=\"" + mqtt + "\">"));
		assertTrue(page("active:ae/entityDetails+entityId@" + mqtt + "/s0/e0").contains("<th>grammar</th><td>active:mqttPublish</td>"));
		assertTrue(page("res:/tools/ae/view/physicalDetails/" + mqtt + "/s1/p0").contains("<th>isTransport</th><td>true</td>"));
		String rep = page("active:ae/entityDetails+entityId@" + mqtt + "/s0/r0+ref@true");
		// With ref@true the representation r0 lists the endpoint e1 that refers to it.
		assertTrue(rep.contains("<td entity=\"" + mqtt + "/s0/e1\">ClientConfigTransreptor</td>"), rep);
		assertEquals("Explorer entity not found", assertThrows(NKFException.class, () -> Host.issue("active:ae/entityDetails+entityId@m99")).getDeepestId());
	}

	@Test
	public void findDeclarationRedirectsToThePhysicalEndpoint() throws Exception
	{
		String barcode = Host.moduleHash("org/dorvitor/mod/barcode");
		// The declaration of logical endpoint s0/e1 is answered by a redirect header pointing at
		// the physical endpoint s0/p1, not by a page.
		assertEquals("/tools/ae/view/physicalDetails/" + barcode + "/s0/p1", Host.issue("res:/tools/ae/view/findDeclaration/" + barcode + "/s0/e1").getHeaders().get("httpResponse:/redirect"));
	}

	@Test
	public void settingsToggleLibrariesAndReset() throws Exception
	{
		String mqtt = Host.moduleHash("org/dorvitor/mod/mqtt"), barcode = Host.moduleHash("org/dorvitor/mod/barcode");
		// The attribute tail just before a module's library flag; appending true or false tests
		// that module's state.
		String flag = "entity=" + mqtt + "\">";
		assertTrue(page("res:/tools/ae/view/settings").contains(flag + "false"));
		Host.issue("res:/tools/ae/view/settings?library=true&entity=" + mqtt);
		Host.issue("res:/tools/ae/view/settings?library=true&entity=" + barcode);
		assertTrue(page("res:/tools/ae/view/settings").contains(flag + "true"));
		// The choice is persisted in the settings file by module URN, not by hash.
		assertTrue(page("fpds:/etc/system/explorerSettings.xml").contains("<library>urn:org:dorvitor:mod:mqtt</library>"));
		Host.issue("res:/tools/ae/view/settings?library=false&entity=" + mqtt);
		String page = page("res:/tools/ae/view/settings");
		// Clearing MQTT leaves Barcode's flag set, so each entity is toggled on its own.
		assertTrue(page.contains(flag + "false") && page.contains("entity=" + barcode + "\">true"), page);
		// delete=true clears the stored choices, so Barcode's flag is false again.
		assertTrue(page("res:/tools/ae/view/settings?delete=true").contains("entity=" + barcode + "\">false"));
	}
}
