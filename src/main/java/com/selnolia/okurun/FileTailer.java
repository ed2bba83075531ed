/*
 * Follows a growing text file by polling its length every pollInterval milliseconds. The first
 * pass only records the current end, so content already there is not sent. Later passes read
 * complete new lines from the saved offset, decode them, optionally drop blank ones, and send each
 * to the syslog client at one fixed level, or to standard output when the client is null. A file
 * shorter than the saved offset counts as rotated and is reread from offset zero.
 */
package com.selnolia.okurun;

import java.io.File;
import java.io.RandomAccessFile;

import org.graylog2.syslog4j.SyslogIF;

public final class FileTailer implements Runnable {
  private boolean closed = false;
  private int pollInterval = 1000;
  private long filePointer = 0; // file pointer
  private boolean running = true;
  private File file = null;
  private String encoding = "UTF-8";
  /**
   * Static and shared by every instance, so only the first tailer's first pass seeks to the end.
   */
  private static int passCount = 0;  // pass count
  private boolean skipBlank = false;
  private SyslogIF syslog = null;
  private int level = SyslogIF.LEVEL_INFO;
  
  /**
   * Create a FileTailer to monitor the specified file and syslog setting
   */
  public FileTailer(final int syslogLevel, final SyslogIF sif, final boolean ignoreEmpty, final String filePath, final String enc, final int pollIntervalMs) {

    syslog = sif;
    skipBlank = ignoreEmpty;
    file = new File(filePath);
    encoding = enc;
    pollInterval = pollIntervalMs;
    level = syslogLevel;

  }

  @SuppressWarnings("deprecation")
  public final void run(){
    while(running){
      try{

        Thread.sleep(pollInterval);

        long pollLen = file.length();

        //first pass, read from last line
        if (passCount == 0) {

        	RandomAccessFile ras = new RandomAccessFile(file, "r");
        	ras.seek(pollLen);

        	filePointer = ras.getFilePointer();
        	ras.close();
        	passCount++;

        	continue;
        }

        //check rotate file
        if(pollLen != filePointer) {

         //file record append
         if (pollLen > filePointer) {
           try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
           raf.seek(filePointer);
           String line = null;
           long lineStart = filePointer;

           while( (line = raf.readLine()) != null ) {
        	   // A line with no line break yet is still being written: it is read whole on a later
        	   // poll.
        	   if(raf.getFilePointer() - lineStart == line.length()) {
        		   raf.seek(lineStart);
        		   break;
        	   }
        	   lineStart = raf.getFilePointer();

        	   // RandomAccessFile.readLine maps each byte to one char, so encoding back with
        	   // ISO-8859-1 restores the raw bytes for decoding with the file's real encoding.
        	   byte[] bytes = line.getBytes("iso-8859-1");
        	   String fileData = new String(bytes, encoding);
        	   if(skipBlank) {
        		   fileData = fileData.trim();
        		   if(fileData == null || fileData.isEmpty()) {
        			   passCount++;
        			   continue;
        		   }
        	   }
        	   if(syslog != null) {
	        	   switch(level) {
		        	   case SyslogIF.LEVEL_EMERGENCY:
		        		   syslog.emergency(fileData); break;
		        	   case SyslogIF.LEVEL_ALERT:
		        		   syslog.alert(fileData); break;
		        	   case SyslogIF.LEVEL_CRITICAL:
		        		   syslog.critical(fileData); break;
		        	   case SyslogIF.LEVEL_ERROR:
		        		   syslog.error(fileData); break;
		        	   case SyslogIF.LEVEL_WARN:
		        		   syslog.warn(fileData); break;
		        	   case SyslogIF.LEVEL_NOTICE:
		        		   syslog.notice(fileData); break;
		        	   case SyslogIF.LEVEL_INFO:
		        		   syslog.info(fileData); break;
		        	   case SyslogIF.LEVEL_DEBUG:
		        		   syslog.debug(fileData); break;
		        	   default:
		        		   break;
		           }
        	   }
        	   else {
        		   System.out.println(fileData);
        	   }

        	   passCount++;
           }

           // After a rewind at a partial line this is the start of that line, so that line is read
           // again on the next poll.
           filePointer = raf.getFilePointer();
           }

         //Log rotation(logrotate)
         } else {

          // The file shrank below the saved offset, so the next poll reads the new file from its
          // start.
          filePointer = 0;
         }
        }
      } catch(Exception e){
        // An exception skips the rest of this poll and the next poll tries again; only an
        // interrupt stops the tailer.
        System.err.println(e.getMessage());
        if(e instanceof InterruptedException) running = false;
      }
    }

  }
}
