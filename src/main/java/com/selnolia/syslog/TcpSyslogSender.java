package com.selnolia.syslog;

import org.graylog2.syslog4j.SyslogMessageProcessorIF;
import org.graylog2.syslog4j.impl.net.tcp.TCPNetSyslog;
import org.graylog2.syslog4j.util.SyslogUtility;

/**
 * <p>{@link SyslogIF SyslogIF} implementation supporting customized TCP syslog event delivery.</p>
 * 
 * <p>Only the priority part (up to "&gt;") of the generated syslog header is sent before the message.</p>
 *
 */
public class TcpSyslogSender extends TCPNetSyslog {

	@Override
	protected void write(SyslogMessageProcessorIF messageProcessor, int level, String message) {
		
		String syslogHeader;
		int index;
		String addedMessagePart;
		byte[] header;
		byte[] messageData;
		
		syslogHeader = messageProcessor.createSyslogHeader(syslogConfig.getFacility(), level, syslogConfig.getLocalName(), syslogConfig.isSendLocalTimestamp(), syslogConfig.isSendLocalName());
		// If the header has no ">", indexOf gives -1, the index becomes 0 and the message is sent
		// with no header at all.
		index = syslogHeader.indexOf(">") + 1;
		// Keeps only the priority part, for example "<14>host app: " becomes "<14>".
		addedMessagePart = syslogHeader.substring(0, index);
		
		
		header = SyslogUtility.getBytes(syslogConfig, addedMessagePart);
		messageData = SyslogUtility.getBytes(syslogConfig, message);
		int length = messageData.length;
		// The whole message is sent in one piece, with no truncation or splitting, unlike the UDP
		// sender.
		byte[] packetData = messageProcessor.createPacketData(header, messageData, 0, length);

		write(level, packetData);
	}
}
