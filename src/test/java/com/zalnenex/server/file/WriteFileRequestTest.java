/*
 * Runs WriteFileRequest.process against temporary folders. It covers raw bytes from a
 * WriteFileStream, directory creation, refusal of a null item, and PropertyMap files written with
 * escapes in ISO-8859-1 or in a chosen encoding. Safe writes must leave no .tmp file behind. A
 * safe write of a map equal to the file's properties leaves the file as it is. Log lines printed
 * to System.out are caught in a buffer so tests can check them.
 */
package com.zalnenex.server.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnenex.util.FileException;
import com.zalnenex.util.PropertyMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes as the file service makes them, into folders made for each test.
 */
public class WriteFileRequestTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PrintStream console;
	private ByteArrayOutputStream log = new ByteArrayOutputStream();

	@Before
	public void captureLog() {
		console = System.out;
		System.setOut(new PrintStream(log, true));
	}

	@After
	public void restoreLog() {
		System.setOut(console);
	}

	/**
	 * Builds a stream holding the UTF-8 bytes of text.
	 */
	private static WriteFileStream stream(String text) throws Exception {
		WriteFileStream stream = new WriteFileStream();
		stream.write(text.getBytes("UTF-8"));
		return stream;
	}

	@Test
	public void bytesLandInTheFile() throws Exception {
		File dir = folder.getRoot();
		// The "sub" argument adds no folder: the file lands straight in the folder passed to
		// process.
		new WriteFileRequest("sub", "a.txt", stream("plain")).process(dir);
		assertEquals("plain", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), "UTF-8"));

		WriteFileRequest safe = new WriteFileRequest("sub", "a.txt", stream("safe \u00e9"));
		safe.setSafeWrite(true);
		safe.process(dir);
		// The bytes are compared, so the é must arrive as its two UTF-8 bytes.
		assertArrayEquals("safe \u00e9".getBytes("UTF-8"), Files.readAllBytes(new File(dir, "a.txt").toPath()));
		assertFalse(new File(dir, "a.txt.tmp").exists());
		assertTrue(log.toString(), log.toString().contains("The file a.txt was written."));
	}

	@Test
	public void directoryIsMadeUnlessAFileIsInTheWay() throws Exception {
		File dir = new File(folder.getRoot(), "x/y");
		// The one-argument request creates the folder it is given, along with its missing parents
		// "x".
		new WriteFileRequest("x/y").process(dir);
		assertTrue(dir.isDirectory());
		// Processing again over an existing directory must not throw.
		new WriteFileRequest("x/y").process(dir);

		File file = folder.newFile("taken");
		try {
			// A plain file at the target path raises FileException naming its absolute path.
			new WriteFileRequest("taken").process(file);
			fail();
		} catch (FileException e) {
			assertEquals("A file named " + file.getAbsolutePath() + " is in the way, so the directory cannot be created.",
					e.getMessage());
		}
	}

	@Test
	public void anItemOfNoKnownKindIsRefused() throws Exception {
		try {
			// The cast picks the stream constructor; the message names the item as "null".
			new WriteFileRequest("sub", "a.txt", (WriteFileStream) null).process(folder.getRoot());
			fail();
		} catch (FileException e) {
			assertEquals("null cannot be written to a file.", e.getMessage());
		}
	}

	@Test
	public void propertyMapIsWrittenAndReadsBackEqual() throws Exception {
		PropertyMap map = new PropertyMap();
		map.put("name", "Zo\u00eb = #1: caf\u00e9");
		// Leading spaces in the key and value, a tab and a trailing backslash all need escapes to
		// survive the round trip.
		map.put(" key with spaces", " leading\ttab\\");
		new WriteFileRequest("sub", "map.properties", map).process(folder.getRoot());

		File file = new File(folder.getRoot(), "map.properties");
		PropertyMap read = new PropertyMap();
		FileInputStream in = new FileInputStream(file);
		read.readFromStream(in);
		in.close();
		assertEquals(map, read);
		String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
		assertEquals("\\ key\\ with\\ spaces=\\ leading\\ttab\\\\\nname=Zo\\u00eb \\= \\#1\\: caf\\u00e9\n", text);

		WriteFileRequest utf8 = new WriteFileRequest("sub", "map.properties", map);
		utf8.setPropertyMapEncoding("UTF-8");
		try {
			utf8.process(folder.getRoot());
			read = new PropertyMap();
			in = new FileInputStream(file);
			// The file must be read back with the same encoding it was written in.
			read.readFromStream(in, "UTF-8");
			in.close();
		} finally {
			// The encoding is set back to null even when the write or read fails.
			utf8.setPropertyMapEncoding(null);
		}
		assertEquals(map, read);
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Zo\u00eb"));
	}

	@Test
	public void safeWriteOfAnEqualMapLeavesTheFileAlone() throws Exception {
		File file = new File(folder.getRoot(), "map.properties");
		// The file has a comment, spacing and an order the writer would not produce, but it holds
		// the same two properties.
		Files.write(file.toPath(), "# kept\nb = 2\na=1\n".getBytes("ISO-8859-1"));
		PropertyMap map = new PropertyMap();
		map.put("a", "1");
		map.put("b", "2");
		WriteFileRequest request = new WriteFileRequest("sub", "map.properties", map);
		request.setSafeWrite(true);
		request.process(folder.getRoot());
		// The file is kept byte for byte, comment and all, so equality is judged by properties,
		// not text.
		assertEquals("# kept\nb = 2\na=1\n", new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
		assertTrue(log.toString(), log.toString().contains("holds these properties already"));

		map.put("b", "3");
		// The same request is reused. The map now differs from the file, so the file is rewritten
		// in sorted, escaped form and the comment is lost.
		request.process(folder.getRoot());
		assertEquals("a=1\nb=3\n", new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
		assertFalse(new File(folder.getRoot(), "map.properties.tmp").exists());
	}
}
