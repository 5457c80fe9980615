/*
 * Shared helpers, plus checks of the automatic mode and of bad command lines, each running a
 * program's main in a separate JVM. automaticMergeDecidesEachObject sets up one object per branch
 * of mergeAutomatic, then checks which of reset_to_master, custom_new and conflict each lands in.
 * DatabaseJobsTest reuses run, write and read.
 */
package com.selmero.numerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextMergeTest {

	@TempDir
	Path root;

	/** Runs a program's main in its own JVM, as a user would; returns its exit status. */
	static int run(String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
			System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		// inheritIO sends the child's output to the test's console; waitFor blocks and gives the
		// child's exit status.
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		return p.waitFor();
	}

	static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	@Test
	void automaticMergeDecidesEachObject() throws Exception {
		// not customised: the new standard goes to reset_to_master
		write(root.resolve("custom_old/Form_Same.txt"), "a\nb\n");
		write(root.resolve("standard_old/Form_Same.txt"), "a\nb\n");
		write(root.resolve("standard_new/Form_Same.txt"), "a\nb2\n");
		// a new standard object
		write(root.resolve("standard_new/Agent_New.txt"), "n\n");
		// removed by the client
		write(root.resolve("standard_old/Script_Gone.txt"), "r\n");
		// There is no custom_old file while standard_old has one, so mergeAutomatic writes nothing
		// anywhere and logs nothing for it.
		write(root.resolve("standard_new/Script_Gone.txt"), "r2\n");
		// customised, standard unchanged; and a client-only object
		write(root.resolve("standard_old/Table_Keep.txt"), "x\ny\n");
		write(root.resolve("standard_new/Table_Keep.txt"), "x\ny\n");
		write(root.resolve("custom_old/Table_Keep.txt"), "x\nmine\n");
		// This object exists only in custom_old. Both standard files are missing, which
		// FileUtils.contentEquals counts as equal, so it is kept in custom_new.
		write(root.resolve("custom_old/Workflow_Mine.txt"), "c\n");
		// customised and the standard changed elsewhere: merged
		write(root.resolve("standard_old/Form_Merge.txt"), "1\n2\n3\n4\n5\n6\n");
		write(root.resolve("standard_new/Form_Merge.txt"), "0\n1\n2\n3\n4\n5\n6\n");
		// The diff from standard_old to custom_old changes only the last line. That change still
		// applies to standard_new after its added first line.
		write(root.resolve("custom_old/Form_Merge.txt"), "1\n2\n3\n4\n5\nSIX\n");
		// customised and the standard changed the same line, or dropped the object: conflicts
		write(root.resolve("standard_old/Form_Clash.txt"), "1\n2\n3\n");
		write(root.resolve("standard_new/Form_Clash.txt"), "1\nstd\n3\n");
		write(root.resolve("custom_old/Form_Clash.txt"), "1\ncst\n3\n");
		write(root.resolve("standard_old/Menu_Drop.txt"), "d\n");
		write(root.resolve("custom_old/Menu_Drop.txt"), "dc\n");
		// a customised object that the standard added under the same name: conflict
		write(root.resolve("standard_new/Property_Twin.txt"), "s\n");
		write(root.resolve("custom_old/Property_Twin.txt"), "c\n");

		assertEquals(0, run("com.selmero.numerge.TextMerge", "automatic", root + File.separator));

		assertEquals(Arrays.asList("Agent_New.txt", "Form_Same.txt"), list("reset_to_master"));
		assertEquals("a\nb2\n", read(root.resolve("reset_to_master/Form_Same.txt")));
		assertEquals(Arrays.asList("Form_Merge.txt", "Table_Keep.txt", "Workflow_Mine.txt"), list("custom_new"));
		// readLines keeps the empty piece after the last newline, and the lines are joined with
		// newlines again, so the trailing newline survives the merge.
		assertEquals("0\n1\n2\n3\n4\n5\nSIX\n", read(root.resolve("custom_new/Form_Merge.txt")));
		assertEquals("x\nmine\n", read(root.resolve("custom_new/Table_Keep.txt")));
		assertEquals(Arrays.asList("Form_Clash.txt", "Menu_Drop.txt", "Property_Twin.txt"), list("conflict"));
		assertEquals("1\ncst\n3\n", read(root.resolve("conflict/Form_Clash.txt")));
		String log = read(root.resolve("automatic.log"));
		assertTrue(log.contains("Conflict: Form_Clash.txt") && log.contains("Automatic: Ok."), log);
		assertFalse(log.contains("Script_Gone"), log);
	}

	@Test
	void missingArgumentsAndUnknownModeExitWithOne() throws Exception {
		assertEquals(1, run("TextMerge", "automatic"));
		assertEquals(1, run("com.selmero.numerge.TextMerge", "manual", root + File.separator));
		assertEquals(1, run("com.selmero.generator.ReportGenerator"));
	}

	private List<String> list(String dir) {
		String[] names = root.resolve(dir).toFile().list();
		// Sorted so the comparison does not depend on the order the file system lists names in;
		// the folder must exist.
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
