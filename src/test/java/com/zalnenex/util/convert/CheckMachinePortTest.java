/*
 * Checks CheckMachinePort. It reads TelnetConsolePort from an instance's Server.properties under a
 * root folder and reports whether anything listens on that port of the given host. With no
 * instance named, it finds the folder that holds Server.properties. A port value that is not a
 * number falls back to server.copy in the same folder.
 */
package com.zalnenex.util.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckMachinePortTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void write(String path, String text) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	@Test
	public void portIsReadAndTheServerFoundListening() throws Exception {
		// Port 0 with a backlog of 1 opens a free loopback port for the check to find.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		write("inst1/Server.properties", "ServerName=a\nTelnetConsolePort=" + port + "\n");
		CheckMachinePort check = new CheckMachinePort("127.0.0.1", folder.getRoot().getPath(), "inst1");
		assertEquals(port, check.getPortNumber());
		// isServerRunning checks the port on each call, so closing the socket turns the answer to
		// false.
		assertTrue(check.isServerRunning());
		socket.close();
		assertFalse(check.isServerRunning());
	}

	@Test
	public void instanceFolderIsFoundByItsServerProperties() throws Exception {
		new File(folder.getRoot(), "empty").mkdirs();
		write("other.txt", "");
		write("inst2/Server.properties", "TelnetConsolePort=4321\n");
		// A trailing separator is accepted; the empty folder and the plain file are passed over.
		assertEquals(4321, new CheckMachinePort("127.0.0.1", folder.getRoot().getPath() + File.separator).getPortNumber());
	}

	@Test
	public void backupCopyIsReadWhenServerPropertiesHasNoPort() throws Exception {
		// "none" is not a number, so the port is taken from server.copy instead.
		write("inst/Server.properties", "TelnetConsolePort=none\n");
		write("inst/server.copy", "TelnetConsolePort=1234\n");
		assertEquals(1234, new CheckMachinePort("127.0.0.1", folder.getRoot().getPath(), "inst").getPortNumber());
	}

	@Test
	public void missingPortOrInstanceFails() throws Exception {
		write("inst/Server.properties", "ServerName=a\n");
		try {
			new CheckMachinePort("127.0.0.1", folder.getRoot().getPath(), "inst");
			fail();
		} catch (Exception e) {
			assertEquals("Could not find TelnetConsolePort number", e.getMessage());
		}
		// With the file gone, no folder holds Server.properties, so the instance search itself
		// fails.
		new File(folder.getRoot(), "inst/Server.properties").delete();
		try {
			new CheckMachinePort("127.0.0.1", folder.getRoot().getPath());
			fail();
		} catch (Exception e) {
			assertEquals("Could not find a directory containing file Server.properties", e.getMessage());
		}
	}
}
