/*
 * Checks a UDP syslog config against a local datagram socket. With truncation on, a long message
 * is cut to fit; with truncation off and a smaller maximum, the write throws.
 */
package com.selnolia.syslog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.graylog2.syslog4j.Syslog;
import org.graylog2.syslog4j.SyslogConstants;
import org.graylog2.syslog4j.SyslogIF;
import org.graylog2.syslog4j.SyslogRuntimeException;
import org.junit.jupiter.api.Test;

class UdpSyslogSenderTest {

	@Test
	void truncatesToTheBudgetAndRefusesMarkersLongerThanIt() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// A lost datagram fails after five seconds instead of hanging.
			socket.setSoTimeout(5000);
			UdpSyslogConfig config = new UdpSyslogConfig(SyslogConstants.FACILITY_USER, "127.0.0.1", socket.getLocalPort());
			config.setMaxMessageLength(10);
			config.setTruncateMessage(true);
			config.setThrowExceptionOnWrite(true);
			SyslogIF syslog = Syslog.createInstance("udp-sender-test", config);

			// The budget is the maximum less the priority header "<14>" alone.
			syslog.info("abcdefghij");
			DatagramPacket packet = new DatagramPacket(new byte[100], 100);
			socket.receive(packet);
			assertEquals("<14>abcdef", new String(packet.getData(), 0, packet.getLength(), UTF_8));

			// The config changes after createInstance and still applies to the next write.
			config.setTruncateMessage(false);
			config.setMaxMessageLength(6);
			// Six less the four-character header leaves two characters, fewer than the three in
			// abc.
			assertThrows(SyslogRuntimeException.class, () -> syslog.info("abc"));
		}
	}
}
