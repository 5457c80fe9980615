/*
 * Runs the download, upload and report programs end to end against databases reached over jTDS.
 * Before any test, one SqlServerStandIn thread is started on a free loopback port. Its H2
 * databases DBclient, DBstdold and DBstdnew are loaded from schema.sql and the example scripts
 * into a folder shared by the whole class, so rows one test writes stay for later tests. Each test
 * gets a fresh root, aims an example properties file at that port and root, runs a program in its
 * own JVM and checks the exit status, the files and the client's Obj rows.
 */
package com.selmero.numerge;

import static com.selmero.numerge.TextMergeTest.read;
import static com.selmero.numerge.TextMergeTest.run;
import static com.selmero.numerge.TextMergeTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sqlserver.SqlServerStandIn;

/** download, upload and the report, through jTDS against the SQL Server stand-in holding the README example. */
class DatabaseJobsTest {

	/**
	 * This value is 6000 characters long. The tests send it through download and upload and expect
	 * it back unchanged, so a long ObjTxt must not be cut anywhere on the way.
	 */
	static final String LONG_TEXT = "0123456789".repeat(600);

	/**
	 * Static, so it is made once for the class and keeps the H2 database files across all tests.
	 */
	@TempDir
	static Path data;

	@TempDir
	Path root;

	static int port;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port; getPort then gives the one actually bound.
		SqlServerStandIn server = new SqlServerStandIn(0, data.toFile());
		port = server.getPort();
		Thread thread = new Thread(server);
		// run only returns when accept fails, so a daemon thread is needed to let the test JVM
		// exit.
		thread.setDaemon(true);
		thread.start();
		for (String db : new String[] {"DBclient", "DBstdold", "DBstdnew"}) {
			// Uses the same file path and mode as the server does for each database name, so the
			// rows loaded here are the ones jTDS later sees.
			String url = "jdbc:h2:" + data.resolve(db) + ";MODE=MSSQLServer";
			RunScript.execute(url, "sa", "", "src/main/resources/schema.sql", StandardCharsets.UTF_8, false);
			RunScript.execute(url, "sa", "", "example/" + db + ".sql", StandardCharsets.UTF_8, false);
		}
	}

	void writeProperties(String name, int toPort) throws Exception {
		// Every 14330 in the example file becomes the given port, and both folder settings point
		// to root, with backslashes turned into slashes. For example, a root of C:\tmp\r1 gives
		// MergeFolderLocation=C:/tmp/r1/ and CsvFileLocation=C:/tmp/r1.
		write(root.resolve(name), read(Paths.get("example", name)).replace("14330", String.valueOf(toPort))
			.replace("MergeFolderLocation=example/", "MergeFolderLocation=" + root.toString().replace('\\', '/') + "/")
			.replace("CsvFileLocation=example", "CsvFileLocation=" + root.toString().replace('\\', '/')));
	}

	static Connection client() throws Exception {
		// The server takes the database name from the login and accepts any user and password.
		return DriverManager.getConnection("jdbc:jtds:sqlserver://localhost:" + port + "/DBclient;TDS=8.0;user=client_sa;password=x");
	}

	@Test
	void downloadFillsTheThreeFolders() throws Exception {
		try (Connection conn = client(); PreparedStatement ps = conn.prepareStatement("INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Long', 'S', ?)")) {
			ps.setString(1, LONG_TEXT);
			ps.executeUpdate();
		}
		writeProperties("connection.properties", port);
		assertEquals(0, run("com.selmero.numerge.TextMerge", "download", root + File.separator));

		assertEquals("script Export", read(root.resolve("custom_old/Script_Export.txt")));
		assertEquals(LONG_TEXT, read(root.resolve("custom_old/Script_Long.txt")));
		assertTrue(Files.exists(root.resolve("custom_old/Menu_mOrderForm.txt")));
		assertEquals("form Order\nfield Number\nfield Date\nfield Total", read(root.resolve("standard_old/Form_Order.txt")));
		assertEquals("script Cleanup", read(root.resolve("standard_old/Script_Cleanup.txt")));
		assertFalse(Files.exists(root.resolve("standard_old/Workflow_Approve.txt")));
		assertEquals("workflow Approve", read(root.resolve("standard_new/Workflow_Approve.txt")));
		assertTrue(read(root.resolve("download.log")).contains("6 objects downloaded into"));
	}

	@Test
	void uploadWritesEachFolderIntoTheClientDatabase() throws Exception {
		write(root.resolve("custom_new/Form_Order.txt"), "form Order merged");
		write(root.resolve("custom_new/Script_New.txt"), LONG_TEXT);
		write(root.resolve("reset_to_master/Agent_Nightly.txt"), "agent Nightly 11");
		write(root.resolve("standard_new/Table_xxOrder_Upd.txt"), "on update Order 11");
		// Only the name is taken from reset_to_master_client. The text uploaded is the
		// standard_new file of that name, so this text must not reach the database.
		write(root.resolve("reset_to_master_client/Table_xxOrder_Upd.txt"), "client's text, not uploaded");
		writeProperties("connection.properties", port);
		assertEquals(0, run("com.selmero.numerge.TextMerge", "upload", root + File.separator));

		Map<String, String> objects = new HashMap<>();
		try (Connection conn = client(); ResultSet rs = conn.createStatement().executeQuery("SELECT ObjTyp, Obj, ObjTxt FROM Obj WHERE ObjEfdDt IS NULL")) {
			while (rs.next()) {
				// put returns null only for a new key such as FOrder (ObjTyp F plus Obj Order), so
				// this fails if an object has two current rows.
				assertEquals(null, objects.put(rs.getString(1) + rs.getString(2), rs.getString(3)));
			}
		}
		assertEquals("form Order merged", objects.get("FOrder"));
		assertEquals(LONG_TEXT, objects.get("SNew"));
		assertEquals("agent Nightly 11", objects.get("ANightly"));
		assertEquals("on update Order 11", objects.get("TxxOrder_Upd"));
		assertTrue(Files.exists(root.resolve("custom_new_copy/Script_New.txt")));
	}

	@Test
	void downloadAndUploadWithNoServerExitWithTwo() throws Exception {
		int closedPort;
		// Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
		// programs' connections fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		writeProperties("connection.properties", closedPort);
		assertEquals(2, run("com.selmero.numerge.TextMerge", "download", root + File.separator));
		write(root.resolve("custom_new/Form_Order.txt"), "form Order merged");
		assertEquals(2, run("com.selmero.numerge.TextMerge", "upload", root + File.separator));
	}

	@Test
	void reportFindsMenuPathsAndLeavesMenusOut() throws Exception {
		write(root.resolve("custom_old/Form_Order.txt"), "form Order mine");
		write(root.resolve("custom_old/Table_xxOrder_Upd.txt"), "on update Order");
		write(root.resolve("custom_old/Agent_Nightly.txt"), "agent Nightly");
		write(root.resolve("standard_old/Agent_Nightly.txt"), "agent Nightly");
		write(root.resolve("custom_old/Menu_mTop.txt"), "menu Top");
		writeProperties("config.properties", port);
		assertEquals(0, run("com.selmero.generator.ReportGenerator", root + File.separator));

		// The part of the name between prefix and suffix is not fixed, so the file is found by its
		// two ends.
		File[] csv = root.toFile().listFiles((dir, name) -> name.startsWith("Example_MergeMatrix_") && name.endsWith(".csv"));
		assertEquals(1, csv.length);
		String report = read(csv[0].toPath());
		assertTrue(report.contains("Form,Order,Custom,,Sales,Sales>>Orders>>Entry>>Order Form"), report);
		assertTrue(report.contains("Table,xxOrder_Upd,Custom,,Sales,Sales>>Orders>>Entry>>Order Form"), report);
		assertTrue(report.contains("Agent,Nightly,RTM,,System,System"), report);
		// Menu objects are expected nowhere in the report, and neither is the path containing Old
		// Order Form.
		assertFalse(report.contains("Menu,"), report);
		assertFalse(report.contains("Old Order Form"), report);
	}
}
