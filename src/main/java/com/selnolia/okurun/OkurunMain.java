/*
 * Command-line entry point that forwards lines appended to one file to a syslog server. A single
 * -v or --version argument prints the version; fewer than nine arguments print usage; otherwise
 * nine positional arguments are parsed in order, any invalid value exits with status 1, and an
 * optional -maxbuffer value sets the maximum message length. The header flag picks the syslog4j
 * library config, which sends the header the library builds, or the local TCP/UDP config, whose
 * sender keeps only the priority part. The chosen client is handed to a FileTailer run on a thread
 * pool.
 */
package com.selnolia.okurun;

import com.selnolia.syslog.TcpSyslogConfig;
import com.selnolia.syslog.UdpSyslogConfig;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.graylog2.syslog4j.Syslog;
import org.graylog2.syslog4j.SyslogConfigIF;
import org.graylog2.syslog4j.SyslogIF;
import org.graylog2.syslog4j.impl.net.tcp.TCPNetSyslogConfig;
import org.graylog2.syslog4j.impl.net.udp.UDPNetSyslogConfig;
import org.graylog2.syslog4j.util.SyslogUtility;

public class OkurunMain {
	private static String version = "1.1.0";
	private static String appName = "okurun";
	
	/**
	 * Builds a client whose config names the local sender classes, so each message carries only
	 * the priority part of the header; an exception while building prints a message and returns
	 * null, which makes FileTailer print lines to standard output instead.
	 */
	private static SyslogIF createCustomSyslog(int facility, String targetIp, String protocol, Integer port, Integer maxMessageLength) {
        String instanceName = "lsc-client";
		SyslogIF sif = null;
        try {
        	SyslogConfigIF config = null;
        	if(protocol.equals("tcp")) {
        		config = new TcpSyslogConfig(facility, targetIp, port.intValue());
        	}
        	else {
        		config = new UdpSyslogConfig(facility, targetIp, port.intValue());
        	}
        	
        	
        	// The maxbuffer value is the per-message byte limit the UDP sender uses when
        	// truncating or splitting.
        	config.setMaxMessageLength(maxMessageLength);
        	
			sif = Syslog.createInstance(instanceName, config);
		} catch (Exception e) {
			System.out.println("cannot create syslog client!!! => "+ e.getMessage());
		}
        
        return sif;
	}
	
	/**
	 * Same as createCustomSyslog but with the library's own TCP and UDP configs, which send the
	 * header the library builds.
	 */
	private static SyslogIF createLibrarySyslog(int facility, String targetIp, String protocol, Integer port, Integer maxMessageLength) {
        String instanceName = "lsc-client";
		SyslogIF sif = null;
        try {
        	SyslogConfigIF config = null;
        	if(protocol.equals("tcp")) {
        		config = new TCPNetSyslogConfig(facility, targetIp, port.intValue());
        	}
        	else {
        		config = new UDPNetSyslogConfig(facility, targetIp, port.intValue());
        	}
        	
        	
        	config.setMaxMessageLength(maxMessageLength);
        	
			sif = Syslog.createInstance(instanceName, config);
		} catch (Exception e) {
			System.out.println("cannot create syslog client!!! => "+ e.getMessage());
		}
        
        return sif;
	}
	
	private static void printCopyright() {
		System.out.println("Copyright (C) Example Corp. All Rights Reserved.");
		System.out.println("https://www.vendor.example/");
	}

	public static void main(String[] args) {
		if(args.length == 1) {
			String option = args[0];
			if(option.equalsIgnoreCase("-v") || option. equalsIgnoreCase("--version")) {
				printCopyright();
		    	System.out.println();
				System.out.println("version " + version);
				System.exit(0);
			}
		}

		// Fewer than nine arguments only prints usage and exits with status 0, so every positional
		// argument is required.
		if(args.length < 9) {
			// Under java -jar the class path is just the jar, so its file name fills the usage
			// line.
			File jarFile = new File(System.getProperty("java.class.path"));
			String jarName = jarFile.getAbsoluteFile().getName();

	    	System.out.println("Free Syslog Forwarding Tool \"okurun.jar\" by Example Corp.");
			System.out.println("");
	    	System.out.println("!!! WARNING !!!");
	    	System.out.println("Please note that we cannot answer any questions concerning use of this tool.");
	    	System.out.println("Unauthorized reproduction prohibited.");
	    	System.out.println("Please use it at your own risk.");
			System.out.println("");
	    	System.out.println("Usage: java -jar " + jarName + " <target_file> <encoding> <protocol:(tcp|udp)> <targetIp> <port> <level> <facility> <header:(Y:N)> <ignoreEmpty:(Y:N)");
	    	System.out.println("  - target_file => monitoring target file path");
	    	System.out.println("  - encoding => UTF-8: file encoding");
	    	System.out.println("  - level => DEBUG|INFO|NOTICE|WARN|ERROR|CRITICAL|ALERT|EMERGENCY");
	    	System.out.println("  - facility => KERN|USER|MAIL|DAEMON|AUTH|SYSLOG|LPR|NEWS|UUCP|CRON|AUTHPRIV|FTP|LOCAL0~LOCAL7");
	    	System.out.println("  - header => Y: Generate the header part contains a timestamp and an indication of the hostname or IP address of the device");
	    	System.out.println("  - ignoreEmpty => Y: Ignore empty line or spaces only");
	    	System.out.println();
			printCopyright();
			System.exit(0);
		}
		else {
			// use for thread pooling
	        ExecutorService es = Executors.newFixedThreadPool(4);
			
	        String targetPath = args[0];
	        File targetFile = new File(targetPath);
	        if( !targetFile.exists() ) {
	        	// The file must exist at start; a later rotation is handled by FileTailer.
	        	System.out.println(appName + " : [" + targetPath + "] is not exist.");
	        	System.exit(1);
	        }

	        String encoding = "UTF-8";
	        if(args.length >= 2) {
		        encoding = args[1];
	        }
	        
	        int level = SyslogIF.LEVEL_INFO;
	        int facility = SyslogIF.FACILITY_USER;
	        String targetIp = "";
	        String protocol = "udp";
	        Integer port = SyslogIF.SYSLOG_PORT_DEFAULT;
	        boolean ignoreEmpty = true;
	        
	        if(args.length >= 3) {
		        protocol = args[2];
	        }
	        // Lowercased so values like TCP or Udp are accepted; anything other than tcp and udp
	        // exits.
	        protocol = protocol.toLowerCase();
	        if(!protocol.equals("tcp") && !protocol.equals("udp")) {
	        	System.out.println(appName + " : Protocol parameter("+ protocol +") is not valid.");
	        	System.exit(1);
	        }
	        
	        if(args.length >= 4) {
		        targetIp = args[3];
		        if(targetIp == null || targetIp.isEmpty()) {
		        	System.out.println(appName + " : TargetIp parameter("+ targetIp +") is not valid.");
		        	System.exit(1);
        		}
	        }
	        
	        if(args.length >= 5) {
	        	String portStr = args[4];
	        	try {
	        		port = Integer.valueOf(portStr);
	        	}
	        	catch(Exception e) {
		        	System.out.println(appName + " : Port parameter("+ portStr +") is not valid.");
		        	System.exit(1);
	        	}
	        }

	        if(args.length >= 6) {
		        String levelStr = args[5];
		        // Level and facility names are resolved by syslog4j's SyslogUtility; the -1
		        // checked below marks an unknown name.
		        level = SyslogUtility.getLevel(levelStr);
		        if(level == -1) {
		        	System.out.println(appName + " : Level parameter("+ levelStr +") is not valid.");
		        	System.exit(1);
		        }
	        }
	        
	        if(args.length >= 7) {
		        String facilityStr = args[6];
		        facility = SyslogUtility.getFacility(facilityStr);
		        if(facility == -1) {
		        	System.out.println(appName + " : Facility parameter("+ facilityStr +") is not valid");
		        	System.exit(1);
		        }
	        }

	        // header control
	        boolean header = false;
	        if(args.length >= 8) {
		        String headerStr = args[7];
		        // Only Y, in either case, enables the header; any other value disables it.
		        if(headerStr.equalsIgnoreCase("Y")) {
		        	header = true;
		        }
		        else {
		        	header = false;
		        }
	        }
	        
	        if(args.length >= 9) {
		        String ignoreStr = args[8];
		        if(ignoreStr.equalsIgnoreCase("Y")) {
		        	ignoreEmpty = true;
		        }
		        else {
		        	ignoreEmpty = false;
		        }
	        }
	        
	        int defaultMaxBuffer = 1024;
	        // Scans all arguments, so -maxbuffer 2048 may follow the nine positionals; without it
	        // messages are limited to 1024 bytes.
	        Integer maxBuffer = CommandLineOptions.getIntOption(args, "-maxbuffer", defaultMaxBuffer);
	        
	        SyslogIF sif = null;
	        if(header) {
		        sif = createLibrarySyslog(facility, targetIp, protocol, port, maxBuffer);
	        }
	        else {
		        sif = createCustomSyslog(facility, targetIp, protocol, port, maxBuffer);
	        }
	        // The tailer opens the path again itself, and level decides which syslog method each
	        // line goes through.
	        FileTailer fileTailer = new FileTailer(level, sif, ignoreEmpty, targetPath, encoding, 1000);
	        es.execute(fileTailer);
	        // shutdown only stops new tasks, so the tailer keeps running on its non-daemon pool
	        // thread and keeps the JVM alive after main returns.
	        es.shutdown();
	    }
	}
}
