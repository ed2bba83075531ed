package com.selnolia.syslog;

import org.graylog2.syslog4j.impl.net.tcp.TCPNetSyslogConfig;

/**
 * <p>{@link SyslogConfigIF} implementation supporting customized TCP syslog event delivery.</p>
 * 
 */
public final class TcpSyslogConfig extends TCPNetSyslogConfig {

    /**
     * <p>Create an instance of TcpSyslogConfig using the specified facility, host, and port.</p>
     *
     * @param facility Facility of the {@link SyslogIF} instance.
     * @param host Host of the {@link SyslogIF} instance.
     * @param port Port of the {@link SyslogIF} instance.
     */
    public TcpSyslogConfig(int facility, String host, int port) {
        super(facility, host, port);

        this.initialize();
    }

    /**
     * Get the underlying {@link SyslogIF} class handling the service.
     */
    public final Class getSyslogClass() {
        // Syslog.createInstance builds the sender from this class, so TCP messages go through
        // TcpSyslogSender and carry only the priority header.
        return TcpSyslogSender.class;
    }
}
