/*
 * Tests that drive Updater and UpdateFrame end to end, all inside a fresh JUnit temp folder used
 * as user.home. Each test writes an Instructions.txt script of tab-separated instructions under
 * the root path, runs an Updater thread with a Recorder attached, and then checks the recorded
 * step names, the error text, and the files, registry values or logs that were left behind. setUp
 * must set user.home before it asks Main for the root path, so that the script, the target folder
 * and the logs all land in the temp folder.
 */
package ru.caldelia.client.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTest {
	/**
	 * JUnit gives each test a new empty folder here, so no test sees files left by another.
	 */
	@TempDir
	Path home;
	Path root;
	Path target;
	
	/**
	 * Collects the listener events in order. The fields are read only after join or run returns,
	 * or after waitFor.
	 */
	static class Recorder implements UpdateListener {
		List<String> operations = new ArrayList<String>();
		String error;
		boolean ended;
		
		public void updateOperationChanged(String operationName) {
			operations.add(operationName);
		}
		
		public void updateErrorOccurred(String errorInfo) {
			error = errorInfo;
		}
		
		public void updateEnded() {
			ended = true;
		}
	}
	
	@BeforeEach
	void setUp() throws Exception {
		// Output.get() returns one shared object for all tests, so it is closed before user.home
		// moves to this test's folder.
		Output.get().close();
		System.setProperty("user.home", home.toString());
		// Resolved after user.home is replaced, so the root lies inside this test's temp folder.
		root = Paths.get(Main.getRootPath());
		target = home.resolve("app");
		Files.createDirectories(root.resolve("files"));
		Files.createDirectories(target);
		// The expected English texts in the assertions depend on this locale being loaded.
		Localization.get().load("en");
	}
	
	void script(String... lines) throws Exception {
		Files.write(root.resolve("Instructions.txt"), Arrays.asList(lines), UTF_8);
	}
	
	/**
	 * The listener is added before start so that the first event is not missed. join waits at most
	 * 20 seconds; if the thread is still running after that, the Recorder may be incomplete and
	 * the assertions fail.
	 */
	Recorder run(Updater updater, String... lines) throws Exception {
		script(lines);
		Recorder recorder = new Recorder();
		updater.addUpdateListener(recorder);
		updater.start();
		updater.join(20000);
		return recorder;
	}
	
	Recorder run(String... lines) throws Exception {
		return run(new Updater(), lines);
	}
	
	String targetRoot() {
		return "Option\ttargetRoot\t" + target;
	}
	
	static String str(String id, Object... params) {
		return Localization.get().getStr(id, params);
	}
	
	/**
	 * Polls up to 200 times at 50 ms, about 10 seconds in all, then asserts the condition one last
	 * time.
	 */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}
	
	/**
	 * Searches depth first, so get(0) is the first match found in that order.
	 */
	static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c: container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container)c, type));
		}
		return found;
	}
	
	UpdateFrame startFrame() {
		UpdateFrame frame = new UpdateFrame();
		frame.setVisible(true);
		frame.startUpdate();
		return frame;
	}
	
	@Test
	void windowShowsReadyAfterUpdate() throws Exception {
		script(targetRoot());
		UpdateFrame frame = startFrame();
		JButton exit = find(frame, JButton.class).get(0);
		waitFor(exit::isVisible);
		assertEquals(str("AutoUpdate.State.Ready"), find(frame, JTextArea.class).get(0).getText());
		assertEquals("Exit", exit.getText());
		frame.dispose();
	}
	
	@Test
	void windowShowsErrorAndExit() throws Exception {
		// An unknown instruction fails while the script is being read, so the error names the
		// reading step.
		script("Copy\tx");
		UpdateFrame frame = startFrame();
		JButton exit = find(frame, JButton.class).get(0);
		waitFor(exit::isVisible);
		assertEquals("Update error", frame.getTitle());
		assertEquals(str("AutoUpdate.Error", str("AutoUpdate.State.ReadingInstructions"), "Unknown instruction: Copy\tx"),
				find(frame, JTextArea.class).get(0).getText());
		assertEquals("Exit", exit.getText());
		frame.dispose();
	}
	
	@Test
	void scriptDropsCommentsAndBlankLines() throws Exception {
		// Comment lines, empty lines, lines of spaces and trailing "\t# comment" parts all produce
		// no step; every run starts with reading the instructions and ends with archiving the log.
		Recorder recorder = run("# only a comment", "", "   ", targetRoot() + "\t# comment", "Delete\tgone\t# comment");
		assertTrue(recorder.ended, recorder.error);
		assertEquals(Arrays.asList("Reading the update instructions", "Setting option: targetRoot " + target,
				"Deleting: gone", "Archiving the update log"), recorder.operations);
	}
	
	@Test
	void scriptErrorsStopWithTheirOwnMessage() throws Exception {
		// With no lines, the script file exists but is empty.
		assertTrue(run().error.endsWith("Reason: The update script holds no instructions"));
		// The error is still in English even though the locale option comes first, because the
		// whole script is read before any instruction runs.
		assertTrue(run("Option\tlocale\tru", "Copy\tx").error.endsWith("Reason: Unknown instruction: Copy\tx"));
		assertTrue(run("Option\tlocale").error.endsWith("Reason: The instruction lacks arguments: Option locale"));
		assertTrue(run("WriteRegStr\tHKEY_CURRENT_USER\tSoftware\\Test").error.endsWith(
				"Reason: The instruction has wrong arguments: WriteRegStr HKEY_CURRENT_USER Software\\Test"));
		Files.delete(root.resolve("Instructions.txt"));
		Recorder recorder = new Recorder();
		Updater updater = new Updater();
		updater.addUpdateListener(recorder);
		// Runs on the test thread itself, so no join is needed before the Recorder is read.
		updater.run();
		assertTrue(recorder.error.endsWith("Reason: The file " + root.resolve("Instructions.txt") + " does not exist"));
	}
	
	@Test
	void localeSwitchesLaterStepNames() throws Exception {
		Recorder recorder = run("Option\tlocale\tru", targetRoot());
		assertTrue(recorder.ended, recorder.error);
		// Index 0 is reading the script and 1 is setting the locale, so the first step named in
		// Russian is at index 2.
		assertEquals("Установка параметра: targetRoot " + target, recorder.operations.get(2));
	}
	
	@Test
	void fileStepNeedsTargetRoot() throws Exception {
		Files.write(root.resolve("files/a.txt"), "a".getBytes(UTF_8));
		Recorder recorder = run("File\ta.txt", targetRoot());
		// Options take effect in script order, so the File step runs before targetRoot is set; it
		// fails and copies nothing.
		assertTrue(recorder.error.endsWith("Reason: The target folder is not set (Option targetRoot)"));
		assertFalse(Files.exists(target.resolve("a.txt")));
	}
	
	@Test
	void fileCopiesBytesAndMakesFolders() throws Exception {
		// Zero, 0xff, LF and CR bytes check that the copy is byte for byte, with no line-end
		// conversion.
		byte[] bytes = { 0, 1, (byte)0xff, 10, 13 };
		Files.createDirectories(root.resolve("files/lib/empty"));
		Files.write(root.resolve("files/lib/a.bin"), bytes);
		Files.createDirectories(target.resolve("lib"));
		// A longer old file at the destination checks that the copy replaces it fully and leaves
		// no old tail behind.
		Files.write(target.resolve("lib/a.bin"), "an older and longer file".getBytes(UTF_8));
		// missing.bin comes last, so the earlier File steps have already run when the error stops
		// the update.
		Recorder recorder = run(targetRoot(), "File\tlib/empty", "File\tlib/a.bin", "File\tmissing.bin");
		assertArrayEquals(bytes, Files.readAllBytes(target.resolve("lib/a.bin")));
		assertTrue(Files.isDirectory(target.resolve("lib/empty")));
		assertTrue(recorder.error.endsWith("Reason: The file " + root.resolve("files/missing.bin") + " does not exist"));
	}
	
	@Test
	void deleteRemovesTreeAndIgnoresMissing() throws Exception {
		Files.createDirectories(target.resolve("old/sub"));
		Files.write(target.resolve("old/sub/a.txt"), "a".getBytes(UTF_8));
		Files.write(target.resolve("b.txt"), "b".getBytes(UTF_8));
		// A trailing separator on the target root must still resolve paths correctly, and deleting
		// a missing path is not an error.
		Recorder recorder = run(targetRoot() + File.separator, "Delete\told", "Delete\tb.txt", "Delete\tmissing");
		assertTrue(recorder.ended, recorder.error);
		assertFalse(Files.exists(target.resolve("old")));
		assertFalse(Files.exists(target.resolve("b.txt")));
	}
	
	@Test
	void execRunsInTargetBeforeNextStep() throws Exception {
		// 300000 bytes on each of stdout and stderr check that both streams are read; a child
		// process whose output pipe is never drained can block. The cp step can only succeed if
		// the echo step has finished first.
		Recorder recorder = run(targetRoot(), "Exec\thead -c 300000 /dev/zero; head -c 300000 /dev/zero >&2",
				"Exec\techo made > made.txt", "Exec\tcp made.txt copy.txt");
		assertTrue(recorder.ended, recorder.error);
		assertEquals("made\n", new String(Files.readAllBytes(target.resolve("copy.txt")), UTF_8));
	}
	
	@Test
	void registryValuesAreWrittenReadAndDeleted() throws Exception {
		Recorder recorder = run("WriteRegStr\tHKEY_CURRENT_USER\tSoftware\\Test\tA\tREG_SZ\tvalue a",
				"WriteRegStr\tHKEY_CURRENT_USER\tSoftware\\Test\tB\tREG_SZ\tvalue b",
				"DeleteRegStr\tHKEY_CURRENT_USER\tSoftware\\Test\tA",
				"DeleteRegStr\tHKEY_CURRENT_USER\tSoftware\\Missing");
		assertTrue(recorder.ended, recorder.error);
		RegistryTool.RegistryRootKeys user = RegistryTool.RegistryRootKeys.HKEY_CURRENT_USER;
		assertEquals("value b", RegistryTool.readRegistryParamAsString(user, "Software\\Test", "B"));
		assertThrows(UpdateException.class, () -> RegistryTool.readRegistryParamAsString(user, "Software\\Test", "A"));
		
		// With no value name, the whole key is removed, value B included.
		recorder = run("DeleteRegStr\tHKEY_CURRENT_USER\tSoftware\\Test");
		assertTrue(recorder.ended, recorder.error);
		UpdateException ex = assertThrows(UpdateException.class,
				() -> RegistryTool.readRegistryParamAsString(user, "Software\\Test", "B"));
		assertEquals("Cannot read the registry value B in HKEY_CURRENT_USER\\Software\\Test: "
				+ "Registry key not found: HKEY_CURRENT_USER\\Software\\Test", ex.getInfo());
	}
	
	@Test
	void logAndArchiveHoldTheSteps() throws Exception {
		Recorder recorder = run(targetRoot(), "Delete\tgone");
		assertTrue(recorder.ended, recorder.error);
		List<Path> archives = new ArrayList<Path>();
		// The archive copy is written next to the root folder, not inside it.
		Files.newDirectoryStream(root.getParent(), "spnx-update-output-*.txt").forEach(archives::add);
		assertEquals(1, archives.size());
		for (Path log: Arrays.asList(root.resolve("Output.txt"), archives.get(0)))
			assertTrue(new String(Files.readAllBytes(log), UTF_8).contains("; Deleting: gone\n"), log.toString());
	}
	
	@Test
	void runClientStartsTheClient() throws Exception {
		// A space in the target path checks that the client is started with the path kept as one
		// argument.
		target = Files.createDirectories(home.resolve("my app"));
		Updater updater = new Updater();
		assertTrue(run(updater, targetRoot()).ended);
		// The update has finished, but client.exe does not exist yet, so starting it fails.
		UpdateException ex = assertThrows(UpdateException.class, updater::runClient);
		assertEquals("Cannot start the client", ex.getInfo());
		
		Path client = target.resolve("client.exe");
		// A shell script named client.exe marks its own start by creating "started" next to
		// itself.
		Files.write(client, "#!/bin/sh\ntouch \"$(dirname \"$0\")/started\"\n".getBytes(UTF_8));
		client.toFile().setExecutable(true);
		updater.runClient();
		waitFor(() -> Files.exists(target.resolve("started")));
	}
	
	@Test
	void failedLogWriteIsAddedToTheError() throws Exception {
		Output.get().close();
		Files.delete(root.resolve("Output.txt"));
		// A folder in place of Output.txt makes opening the log fail.
		Files.createDirectory(root.resolve("Output.txt"));
		String logError = "Cannot open the file " + root.resolve("Output.txt");
		String error = run(targetRoot()).error;
		// The log failure is expected as the reason for the first step, and then again on the line
		// after it.
		assertTrue(error.startsWith("Operation: Reading the update instructions\nReason: " + logError + "\n" + logError + "\n"), error);
	}
}
