package com.selnolia.syslog;

import org.graylog2.syslog4j.impl.net.udp.UDPNetSyslogConfig;

/**
 * <p>{@link SyslogConfigIF} implementation supporting customized UDP syslog event delivery.</p>
 * 
 */
public final class UdpSyslogConfig extends UDPNetSyslogConfig {
    /**
     * <p>Create an instance of UdpSyslogConfig using the specified facility, host, and port.</p>
     *
     * @param facility Facility of the {@link SyslogIF} instance.
     * @param host Host of the {@link SyslogIF} instance.
     * @param port Port of the {@link SyslogIF} instance.
     */
    public UdpSyslogConfig(int facility, String host, int port) {
        super(facility, host, port);
    }

    /**
     * Get the underlying {@link SyslogIF} class handling the service.
     */
    public final Class getSyslogClass() {
        // Syslog.createInstance builds the sender from this class, so UDP messages go through
        // UdpSyslogSender with the priority-only header.
        return UdpSyslogSender.class;
    }
}
