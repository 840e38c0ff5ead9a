package setup;

import org.exist.xmldb.UserManagementService;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;

/**
 * Setup step of the XML:DB part's embedded eXist database, run once per database folder: the
 * program connects as guest, so /db is opened to guest here, as the database's admin.
 * Run with -Dexist.initdb=true and -Dorg.exist.db-connection.files=DIR (see README.md).
 */
public class XmldbSetup
{
	public static void main(String[] aArgs) throws Exception
	{
		open();
		System.exit(0);
	}

	public static void open() throws Exception
	{
		// The eXist driver is loaded by name and registered, so DatabaseManager can resolve
		// xmldb:exist URIs.
		Database db = (Database)Class.forName("org.exist.xmldb.DatabaseImpl").getDeclaredConstructor().newInstance();
		DatabaseManager.registerDatabase(db);
		// Connects to the root collection as admin, because only admin may change its permissions;
		// chmod then opens /db to everyone, guest included.
		Collection root = DatabaseManager.getCollection("xmldb:exist:///db", "admin", "");
		((UserManagementService)root.getService("UserManagementService", "1.0")).chmod("rwxrwxrwx");
	}
}
