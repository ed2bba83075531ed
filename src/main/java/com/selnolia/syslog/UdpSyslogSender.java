/*
 * Replaces the UDP sender's write so each datagram starts with only the priority part of the
 * generated header, for example "<14>" out of a full header, followed by the encoded message. A
 * message that fits in the configured maximum length minus that prefix goes out as one datagram;
 * with truncation on it is cut to fit; otherwise it is sent as several datagrams, each repeating
 * the prefix, with optional begin and end marker texts.
 */
package com.selnolia.syslog;

import org.graylog2.syslog4j.SyslogMessageProcessorIF;
import org.graylog2.syslog4j.SyslogRuntimeException;
import org.graylog2.syslog4j.impl.net.udp.UDPNetSyslog;
import org.graylog2.syslog4j.util.SyslogUtility;

/**
 * <p>{@link SyslogIF SyslogIF} implementation supporting customized UDP syslog event delivery.</p>
 * 
 * <p>Only the priority part (up to "&gt;") of the generated syslog header is sent before the message;
 * messages longer than the maximum message length are truncated or split.</p>
 *
 */
public class UdpSyslogSender extends UDPNetSyslog {

	@Override
	protected void write(SyslogMessageProcessorIF messageProcessor, int level, String message) {
		
		String syslogHeader;
		int index;
		String addedMessagePart;
		byte[] header;
		byte[] messageData;
		syslogHeader = messageProcessor.createSyslogHeader(syslogConfig.getFacility(), level, syslogConfig.getLocalName(), syslogConfig.isSendLocalTimestamp(), syslogConfig.isSendLocalName());
		// With no ">" in the header indexOf gives -1, so index is 0 and the prefix is empty.
		index = syslogHeader.indexOf(">") + 1;
		addedMessagePart = syslogHeader.substring(0, index);
		
		
		header = SyslogUtility.getBytes(syslogConfig, addedMessagePart);
		messageData = SyslogUtility.getBytes(syslogConfig, message);
		int messageLength = messageData.length;

		// Default behavior
		int maxMessageLength = syslogConfig.getMaxMessageLength() - header.length;

		// Example: a limit of 1024 and prefix "<14>" leave 1020 bytes; with truncation on, a
		// 1500-byte message is cut to 1020 and sent once.
		if(syslogConfig.isTruncateMessage() && (maxMessageLength > 0) && (messageLength > maxMessageLength)) {
			messageLength = maxMessageLength;
		}

		if(messageLength <= maxMessageLength) {
			byte[] packetData = messageProcessor.createPacketData(header, messageData, 0, messageLength);

			write(level, packetData);

			return;
		}

		//
		// split messages
		//

		byte[] splitMessageBeginText = syslogConfig.getSplitMessageBeginText();
		byte[] splitMessageEndText = syslogConfig.getSplitMessageEndText();

		int messagePartLength = 0;

		int startingFrom = 0;

		int remainingLength = messageLength;

		// Example with 1020 bytes left after the prefix, 3-byte begin and end texts and a
		// 2500-byte message: parts are 1017 (end only), 1014 (both), then 469 (begin only, as 469
		// is not above 1017), totalling 2500.
		while(remainingLength > 0) {
			boolean boundaryMessagePart = startingFrom == 0;
			boolean splitMessageBeginTextUsed = (splitMessageBeginText != null) && (!boundaryMessagePart);
			boolean splitMessageEndTextUsed = (splitMessageBeginText != null) && ((boundaryMessagePart) || (remainingLength > (maxMessageLength - splitMessageBeginText.length)));
			int maxPayloadLength = maxMessageLength - ((splitMessageBeginText != null && splitMessageBeginTextUsed) ? splitMessageBeginText.length : 0);
			messagePartLength = maxPayloadLength - ((splitMessageEndText != null && splitMessageEndTextUsed) ? splitMessageEndText.length : 0);
			if(messagePartLength > remainingLength) {
				messagePartLength = remainingLength;
			}
			// This happens when the marker texts leave no room for payload.
			if(messagePartLength < 0) {
				throw new SyslogRuntimeException("Message length < 0; recommendation: increase the size of maxMessageLength");
			}
			byte[] packetData = messageProcessor.createPacketData(header, messageData, startingFrom, messagePartLength, (splitMessageBeginTextUsed ? splitMessageBeginText : null), (splitMessageEndTextUsed ? splitMessageEndText : null));

			write(level, packetData);

			startingFrom += messagePartLength;
			remainingLength -= messagePartLength;
		}
	}
}
