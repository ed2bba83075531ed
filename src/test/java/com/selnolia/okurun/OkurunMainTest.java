/*
 * Launches okurun in a child JVM and checks what it prints or forwards. Argument tests read the
 * child's whole merged output and exit code through run. Forwarding tests start okurun on a file
 * in the temporary folder, aimed at a local UDP or TCP listener. They wait until a marker line has
 * come through, then append lines and read messages one at a time, skipping late markers. Expected
 * priorities follow syslog's facility times eight plus level; for example, USER 1 and INFO 6 give
 * 14.
 */
package com.selnolia.okurun;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs okurun as its users do, in a child JVM, against a listener on 127.0.0.1.
 */
class OkurunMainTest {
	private static final String LOCALHOST = "127.0.0.1";
	/**
	 * next() drops any message ending with this, so test lines must not end with it.
	 */
	private static final String MARKER = "sync";

	/**
	 * A fresh folder per test, so the watched file never carries content from another test.
	 */
	@TempDir
	Path dir;

	private static Process start(String... args) throws IOException {
		// Uses this JVM's java binary and class path so the child finds OkurunMain and its
		// libraries.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), OkurunMain.class.getName()));
		command.addAll(List.of(args));
		// Standard error is merged in, so usage and error texts land in the one stream run reads.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	private static String run(int expectedExit, String... args) throws Exception {
		Process process = start(args);
		// readAllBytes returns only once the child closes its output, so run suits invocations
		// that end by themselves.
		String output = new String(process.getInputStream().readAllBytes(), UTF_8);
		assertEquals(expectedExit, process.waitFor(), output);
		return output;
	}

	@Test
	void versionOptionPrintsCopyrightAndVersion() throws Exception {
		for (String option : new String[] {"-v", "--version"}) {
			String output = run(0, option);
			assertTrue(output.contains("Copyright") && output.contains("version 1.1.0"), output);
		}
	}

	@Test
	void fewerThanNineArgumentsPrintUsage() throws Exception {
		// Two arguments are fewer than the nine okurun needs, yet it exits with 0.
		assertTrue(run(0, "a.log", "UTF-8").contains("Usage: java -jar"));
	}

	@Test
	void invalidArgumentsAreNamedAndExitWithOne() throws Exception {
		// The nine arguments are file, encoding, protocol, target IP, port, level, facility,
		// header and ignore-empty flag. Each call below changes one of them and keeps the existing
		// file for the rest, so only that one check fails.
		String file = Files.createFile(dir.resolve("in.log")).toString();
		String missing = dir.resolve("missing.log").toString();
		assertTrue(run(1, missing, "UTF-8", "udp", LOCALHOST, "1", "INFO", "USER", "N", "N").contains("[" + missing + "] is not exist"));
		assertTrue(run(1, file, "UTF-8", "sctp", LOCALHOST, "1", "INFO", "USER", "N", "N").contains("Protocol parameter(sctp)"));
		assertTrue(run(1, file, "UTF-8", "udp", "", "1", "INFO", "USER", "N", "N").contains("TargetIp parameter()"));
		assertTrue(run(1, file, "UTF-8", "udp", LOCALHOST, "x", "INFO", "USER", "N", "N").contains("Port parameter(x)"));
		assertTrue(run(1, file, "UTF-8", "udp", LOCALHOST, "1", "LOUD", "USER", "N", "N").contains("Level parameter(LOUD)"));
		assertTrue(run(1, file, "UTF-8", "udp", LOCALHOST, "1", "INFO", "NOPE", "N", "N").contains("Facility parameter(NOPE)"));
	}

	@Test
	void udpSendsOnlyAppendedLinesWithPriorityAndSkipsBlankOnes() throws Exception {
		// With ignore-empty Y, the empty and all-space lines send nothing. old line is there
		// before the first poll records the end, so it is never sent.
		try (Forwarding forwarding = new Forwarding(new UdpReceiver(), "old line\n", "UTF-8", "WARN", "LOCAL0", "N", "Y")) {
			forwarding.append("one\n\n   \ntwo\n", UTF_8);
			// LOCAL0 is facility 16 and WARN is level 4, so 16 * 8 + 4 = 132.
			assertEquals("<132>one", forwarding.next());
			assertEquals("<132>two", forwarding.next());
		}
	}

	@Test
	void tcpSendsOneMessageALineAndKeepsBlankOnes() throws Exception {
		// With ignore-empty N, the empty line arrives as a bare priority. The receiver splits the
		// stream by line, so each message must end with a line break.
		try (Forwarding forwarding = new Forwarding(new TcpReceiver(), "", "UTF-8", "INFO", "USER", "N", "N")) {
			forwarding.append("one\n\ntwo\n", UTF_8);
			assertEquals("<14>one", forwarding.next());
			assertEquals("<14>", forwarding.next());
			assertEquals("<14>two", forwarding.next());
		}
	}

	@Test
	void headerYSendsTheLibraryHeaderWithTimestampAndHost() throws Exception {
		try (Forwarding forwarding = new Forwarding(new UdpReceiver(), "", "UTF-8", "WARN", "LOCAL0", "Y", "N")) {
			forwarding.append("with header\n", UTF_8);
			String message = forwarding.next();
			// Header Y puts a timestamp such as "Jan  5 09:03:07" and a host name between the
			// priority and the text.
			assertTrue(message.matches("<132>[A-Z][a-z]{2} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d \\S+ with header"), message);
		}
	}

	@Test
	void maxBufferSplitsLongLinesWithMarkers() throws Exception {
		// Arguments after the nine carry options, here -maxbuffer 20.
		try (Forwarding forwarding = new Forwarding(new UdpReceiver(), "", "UTF-8", "INFO", "USER", "N", "N", "-maxbuffer", "20")) {
			forwarding.append("abcdefghijklmnopqrstuvwxyz0123456789\n", UTF_8);
			// Each datagram is 20 characters with its priority: 4 + 13 + 3, then 4 + 3 + 10 + 3,
			// then 4 + 3 + 13, covering all 36 characters.
			assertEquals("<14>abcdefghijklm...", forwarding.next());
			assertEquals("<14>...nopqrstuvw...", forwarding.next());
			assertEquals("<14>...xyz0123456789", forwarding.next());
		}
	}

	@Test
	void fileIsReadInTheGivenEncoding() throws Exception {
		try (Forwarding forwarding = new Forwarding(new UdpReceiver(), "", "Shift_JIS", "INFO", "USER", "N", "N")) {
			// The bytes are Shift_JIS while the receiver decodes UTF-8, so okurun must decode with
			// the given encoding before sending.
			forwarding.append("日本語のログ\n", Charset.forName("Shift_JIS"));
			assertEquals("<14>日本語のログ", forwarding.next());
		}
	}

	@Test
	void truncatedFileIsReadAgainFromItsStart() throws Exception {
		try (Forwarding forwarding = new Forwarding(new UdpReceiver(), "", "UTF-8", "INFO", "USER", "N", "N")) {
			forwarding.append("before rotation\n", UTF_8);
			assertEquals("<14>before rotation", forwarding.next());
			// The rewrite leaves the file shorter than what was already read, so the next poll
			// starts again from offset zero.
			Files.writeString(forwarding.file, "rotated\n");
			assertEquals("<14>rotated", forwarding.next());
		}
	}

	/** A syslog listener on 127.0.0.1; receive gives null when nothing arrives in time. */
	private interface Receiver extends Closeable {
		String protocol();

		int port();

		String receive(int timeoutMs) throws IOException;
	}

	private static final class UdpReceiver implements Receiver {
		/**
		 * Port 0 lets the system pick a free port, which port() passes into okurun's arguments.
		 */
		private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(LOCALHOST));

		UdpReceiver() throws IOException {
		}

		public String protocol() {
			return "udp";
		}

		public int port() {
			return socket.getLocalPort();
		}

		public String receive(int timeoutMs) throws IOException {
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			socket.setSoTimeout(timeoutMs);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				return null;
			}
			return new String(packet.getData(), 0, packet.getLength(), UTF_8);
		}

		public void close() {
			socket.close();
		}
	}

	private static final class TcpReceiver implements Receiver {
		private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(LOCALHOST));
		private Socket socket;
		private BufferedReader reader;

		TcpReceiver() throws IOException {
		}

		public String protocol() {
			return "tcp";
		}

		public int port() {
			return server.getLocalPort();
		}

		public String receive(int timeoutMs) throws IOException {
			try {
				// The first call accepts the connection within the same timeout. If none comes,
				// socket stays null and the next call tries again.
				if (socket == null) {
					server.setSoTimeout(timeoutMs);
					socket = server.accept();
					reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
				}
				socket.setSoTimeout(timeoutMs);
				return reader.readLine();
			} catch (SocketTimeoutException e) {
				return null;
			}
		}

		public void close() throws IOException {
			if (socket != null) {
				socket.close();
			}
			server.close();
		}
	}

	/** okurun tailing a file in the temporary folder, once its first poll has passed. */
	private final class Forwarding implements AutoCloseable {
		/**
		 * Every Forwarding uses the same path, which works because each test has its own folder.
		 */
		final Path file = dir.resolve("watched.log");
		private final Receiver receiver;
		private final Process process;

		Forwarding(Receiver receiver, String content, String encoding, String... levelFacilityHeaderIgnoreEmpty) throws Exception {
			this.receiver = receiver;
			// Replaces earlier content so the child starts from exactly this text.
			Files.writeString(file, content);
			List<String> args = new ArrayList<>(List.of(file.toString(), encoding, receiver.protocol(), LOCALHOST, String.valueOf(receiver.port())));
			args.addAll(List.of(levelFacilityHeaderIgnoreEmpty));
			process = start(args.toArray(new String[0]));
			// The first poll only records the end of the file; a marker arrives once it has passed.
			for (int tries = 0; tries < 50; tries++) {
				// A fresh marker on each try covers polls that ran before okurun recorded the end.
				// Markers may also arrive late, and next() skips them.
				append(MARKER + "\n", UTF_8);
				// Up to 50 tries of 300 ms give okurun about 15 seconds to start forwarding.
				String message = receiver.receive(300);
				if (message != null) {
					assertTrue(message.endsWith(MARKER), message);
					return;
				}
			}
			throw new AssertionError("okurun sent nothing");
		}

		void append(String text, Charset charset) throws IOException {
			Files.write(file, text.getBytes(charset), StandardOpenOption.APPEND);
		}

		/** The next message that is not a marker. */
		String next() throws IOException {
			String message;
			do {
				message = receiver.receive(10000);
				assertNotNull(message, "nothing arrived");
			} while (message.endsWith(MARKER));
			return message;
		}

		public void close() throws Exception {
			// The child is stopped and awaited before the listener closes.
			process.destroy();
			process.waitFor();
			receiver.close();
		}
	}
}
