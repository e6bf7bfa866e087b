package com.lantevex.inf.sft;

import com.lantevex.inf.oa.Session;
import com.lantevex.inf.oa.SessionNotActiveException;
import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * A thread that periodically scans a directory for new files and transfers new
 * files to the server as they become available.
 * <p>
 * The <code>run</code> method scans the source directory at the poll period
 * specified by the user. For each new file that it finds it sends the file to the
 * server. A file is sent as one or more FID_MTs between which the MORE field
 * specifies where the file ends or continues.
 * <p>
 * Each FID_MT contains up to <code>maxMessageSize</code> bytes of data. If a file
 * is larger than the maxMessageSize then the file is transferred using several
 * FID_MTs.
 * <p>
 * Files are sent in the order that they are found in the
 * source directory. When a file has been fully transmitted the file reader looks
 * for the next file. If no new files are found then the thread suspends until the
 * next poll period.
 * <p>
 * Files are not transmitted if the number of bytes of sent files that have not
 * been acknowledged by the server is 4MB or more. In such cases the file reader
 * suspends until the application receives enough acknowledgements.
 * <p>
 * On graceful shutdown the file reader thread stops polling the source directory
 * and stops processing new files.
 * <p>
 * All inter-thread communication occurs through synchronized methods. This ensures
 * that data can be written to shared data items without the risk of multiple threads
 * interfering. Synchronized methods implicitly lock the current object. This lock must
 * be released when waiting for an asynchronous event with the <code>wait</code> method
 * otherwise an application deadlock would occur.
 */
class FileReader extends Thread
{
    // Filter accepts files in the source directory that are real files, match the filename
    // pattern, are not unacknowledged files and if sendAfterSeconds has been set
    // are files that are more than <code>sendAfterSeconds<code> seconds old.
    private class MatchingFiles implements FileFilter
    {
	/**
	 * Accepts only regular files whose whole name matches the pattern and which are not already
	 * sent and waiting for acknowledgement. A sent file stays in the source directory until it is
	 * acknowledged, so without the set check every scan would send it again.
	 */
	public boolean accept(File file)
        {
	    boolean accept = false;
	    if (file.isFile() &&
		!unacknowledgedFiles_.contains(file.getName()))

	    {
                accept = filenamePattern_.matcher(file.getName()).matches();
		    
		// The age test is strict. With sendAfterSeconds_ = 30 a file must be last modified more
		// than 30000 ms ago, so a file exactly 30000 ms old waits for the next scan.
		if (accept && sendAfterSeconds_ != null)
		{
		    // send the file only if it's more than <code>sendAfterSeconds_</code> seconds old
		    accept = System.currentTimeMillis() - file.lastModified() > sendAfterSeconds_.longValue() * 1000;
		}
	    }
            return(accept);
        }
    }

    /** The name of user that connected with the gateway */
    private final String userName_;

    /** Only files whose names match the pattern will be sent */
    private final Pattern filenamePattern_;

    /** The directory to read files from */
    private final File sourceDir_;

    /** The directory to move successfully transfered files to */
    private final File archiveDir_;

    /** The maximum number of bytes in an FS_FILE message */
    private final int maxMessageSize_;

    /** The filter to select files from the source directory that match the above regex pattern */
    private final MatchingFiles matchingFiles_ = new MatchingFiles();

    /** The time in seconds between each directory scan */
    private final int pollPeriod_;
    
    /** Length of time to wait before sending file. null if not set, so file is sent asap */
    private final Integer sendAfterSeconds_;

    /** The transfer log stream */
    private final PrintStream transferLogStrm_;

    /** The connected session */
    private final Session session_;
    
    /** The stream node to tell when this thread exits */
    private final StreamNode streamNode_;

    /** Date output format for the transfer log */
    private final SimpleDateFormat dateFormat_ =
	new SimpleDateFormat("yyyyMMdd,HH:mm:ss");

    // The list of sent files that have not been acknowledged by the server
    private HashSet unacknowledgedFiles_ = new HashSet();

    // The current number of bytes in all sent files that have not been acknowledged by the server
    private long unacknowledgedBytes_ = 0;

    // True if this thread has been asked to stop
    private boolean stopped_ = false;
    
    // The time in milliseconds that the fileReader last checked for new files
    private long lastScanMillis_ = 0;


    /**
     * The thread's processing method. The thread scans the source directory at
     * the poll period and sends any new files to the server. After each scan
     * the thread waits until the poll period expires or until it is signaled.
     */
    public void run()
    {
	try
	{
	    // Run until told to exit
	    while (!stopped())
	    {
		File[] files = null;
		
		if (Log.traceEnabled("LOG_TRACE_L2"))
		{
		    Log.sendTrace("LOG_TRACE_L2", 
			          getClass().getName(),
				  "run", 
				  "Scanning source directory \"" +
				  sourceDir_.getPath() +
				  "\" for new files");  
		}
	      
		// The scan reads unacknowledgedFiles_ through the filter. That set is changed by
		// fileAcknowledged on another thread, so the listing runs under the same lock.
		synchronized (this)
		{
		    // Find all of the new files in the source directory
		    files = sourceDir_.listFiles(matchingFiles_);

		    // Remember when we last scanned the directory
		    lastScanMillis_ = System.currentTimeMillis();
		}

		// listFiles returns null if the directory is missing or unreadable. The loop then just
		// waits for the next poll period.
		if (files != null)
		{
		    boolean blocked = false;

		    // For each new file in the source directory
		    for (int i = 0; !blocked && i < files.length; i++)
		    {
			synchronized (this)
			{
			    // Only send the file to the server if
			    // the number of bytes in unacknowledged
			    // files is less than 4MB
			    blocked = blocked();

			    // A pause is logged only when earlier files in this scan were sent. A scan that is
			    // blocked from the start logs nothing, so a long stall does not log once per poll
			    // period.
			    if (blocked && i > 0)
			    {
				Log.sendTrace("LOG_TRACE_EVENT", 
				      getClass().getName(),
				      "run", 
				      "Paused stream - more than 4194304 (" +
				      unacknowledgedBytes_ +
				      ") bytes unacknowledged by the server");
			    }
			}

			if (!blocked)
			{
			    sendFile(files[i]);
			}
		    }
		}
		
		synchronized (this)
		{
		    try
		    {
			// Wait for the rest of the poll period
			
			long remainingTime;			
			
			// Time spent sending counts against the poll period. With pollPeriod_ = 10 and 4 s
			// spent sending, the wait is about 6000 ms. If sending took longer than the period,
			// the next scan starts at once.
			remainingTime = lastScanMillis_ + pollPeriod_ * 1000 - System.currentTimeMillis();

			if (remainingTime > 0)
			{
			    // wait releases the lock so fileAcknowledged and stopThread can run. Their notify
			    // ends the wait early. An early or spurious wake only causes an extra scan.
			    wait((int)(remainingTime));
			}			
		    }
		    catch (InterruptedException e)
		    {
		    }
		}
	    }
	    
	    // Tell the StreamNode that we're finished
	    streamNode_.fileReaderExited(this);
	}
	catch (SessionNotActiveException e)
	{
	    // The session is no longer active, so exit gracefully
	    streamNode_.fileReaderExited(this);
	}
	catch (Exception e)
	{
	    // Any failure other than a lost session aborts the session and ends the whole process with
	    // status 1.
	    Log.sendTrace("LOG_WARNING",
	                  getClass().getName(),
			  "run",
			  e.getMessage());
	    session_.abort(e.getMessage());
	    Log.sendTrace("LOG_WARNING",
	                  getClass().getName(),
			  "run",
			  "Secure File Transfer Client has failed");
	    System.exit(1);
	}
    }


    /**
     * sendAfterSeconds may be null, meaning no age check. transferLogStrm may be null, meaning no
     * transfer log. messageSize caps the data bytes in each FS_FILE message.
     */
    FileReader(String userName,
               Pattern filenamePattern,
               File sourceDir,
	       File archiveDir,
	       int pollPeriod,
	       Integer sendAfterSeconds,
	       PrintStream transferLogStrm,
	       Session session,
	       int messageSize,
	       StreamNode streamNode)
    {
	super("Secure File Transfer Client - file reader thread");
	// As a daemon this thread does not keep the JVM alive on its own.
	setDaemon(true);
	
	userName_ = userName;
	filenamePattern_ = filenamePattern;
	sourceDir_ = sourceDir;
	archiveDir_ = archiveDir;
	pollPeriod_ = pollPeriod;
	sendAfterSeconds_ = sendAfterSeconds;
	transferLogStrm_ = transferLogStrm;
	session_ = session;
	maxMessageSize_ = messageSize;
	streamNode_ = streamNode;
    }


    /**
     * This method is called by the StreamNode when it receives an
     * acknowledgement for the named file from the server.
     * <p>
     * If the file is in the unacknowledged list then the acknowledged file is
     * moved from the source to the archive directory and the FileReader
     * thread is notified in case it has been blocked by the fact there are 4MB 
     * of unacknowledged files.
     */
    synchronized void fileAcknowledged(String fileName)
        throws SftException
    {
	// Was this file in the unacknowledged list?
	if (unacknowledgedFiles_.remove(fileName))
	{
	    File srcFile = new File(sourceDir_, fileName);
	    File destFile = new File(archiveDir_, fileName);

	    // renameTo reports failure only by returning false. The name has already been removed from
	    // unacknowledgedFiles_, so on failure the file is left in the source directory and is
	    // picked up again by a later scan.
	    if (srcFile.renameTo(destFile))
	    {
		if (Log.traceEnabled("LOG_TRACE_L2"))
		{
		    Log.sendTrace("LOG_TRACE_L2", 
			          getClass().getName(),
				  "fileAcknowledged", 
				  "Archived file \"" +
				  srcFile.getPath() +
				  "\"");
		}

		// Add a line to the transfer log
		if (transferLogStrm_ != null)
		{
		    Date date = new Date();
		    // The size is read from destFile because the file has just been moved there.
		    transferLogStrm_.println(dateFormat_.format(date) 
		                             + ",to," + fileName + "," 
					     + destFile.length());
		    transferLogStrm_.flush();
		}

		// Was the current number of bytes in unacknowledged files
		// greater than recommended?
		boolean blocked = blocked();
		
		// Subtract the number of bytes in this file from the total
		// number of bytes
		unacknowledgedBytes_ -= destFile.length();

		// Now is the number of bytes in unacknowledged files below
		// the recommended maximum?
		if (blocked && !blocked())
		{
		    // Notify the file reader that data can be sent again
		    notify();

		    // notify is issued only when this acknowledgement brings the total below the limit.
		    // Otherwise the reader just waits out its poll period.
		    Log.sendTrace("LOG_TRACE_EVENT", 
			  getClass().getName(),
			  "fileAcknowledged", 
			  "Resuming stream - less than 4194304 (" +
			  unacknowledgedBytes_ +
			  ") bytes unacknowledged by the server");
		}
	    }
	    else
	    {
		// Thrown before unacknowledgedBytes_ is reduced, so this file's bytes stay counted.
		throw new SftException("Failed to archive file \"" +
				       fileName + "\"");
	    }
	}
	else
	{
	    // A duplicate acknowledgement, or one for a name never sent, is an error.
	    throw new SftException("Received an acknowledgement for file \"" +
				   fileName + "\" - file is not an " +
				   "unacknowledged file");
	}
    }


    /**
     * This method is called by the StreamNode object to tell the file reader thread
     * to stop.
     */
    synchronized void stopThread()
    {
	// The flag is read only at the top of the run loop. Any files already chosen in the current
	// scan are still sent first.
	stopped_ = true;
	
	// Notify the thread in case it is currently waiting
	notify();
    }


    /**
     * Tests whether the file reader thread has been asked to stop.
     */
    private synchronized boolean stopped()
    {
	return(stopped_);
    }


    /**
     * Tests whether the total number of bytes in unacknowledged files has
     * reached the recommended maximum.
     */
    private synchronized boolean blocked()
    {
	// 4194304 is 4 * 1024 * 1024. Reaching it exactly blocks further sends. The check is made
	// before a file is sent, so one large file can push the total well past the limit.
	return(unacknowledgedBytes_ >= 4194304L);
    }


    /**
     * Sends the named file to the server. The file is sent as one or more
     * FS_FILE messages until all of the file's data has been sent.
     */
    private void sendFile(File file)
	throws IOException,
	       SftException
    {
	if (Log.traceEnabled("LOG_TRACE_L2"))
	{
	    Log.sendTrace("LOG_TRACE_L2", 
			  getClass().getName(),
			  "sendFile", 
			  "Sending file \"" + file.getPath() + "\"");
	}

	BufferedInputStream buffStrm = null;
	
	try
	{
	    // Chunks are at most maxMessageSize_ bytes. A 10000-byte file with maxMessageSize_ = 4096
	    // goes as 4096, 4096 and 1808 bytes at positions 0, 4096 and 8192. An empty file gets a
	    // zero-length buffer; reading into it returns 0, so it is sent as one empty message with
	    // MORE 2.
	    buffStrm =
		new BufferedInputStream(new FileInputStream(file));
	    
	    // create the data buffer, either the size of maxMessageSize_ or the file size if that is less
	    byte dataBuffer[] = new byte[file.length() < maxMessageSize_ ?
					 (int)file.length() : maxMessageSize_];
	    
	    int read;
	    int offset = 0;
	    int totalLength = 0;
	    StructuredSet fidMT;
	    
	    // While there's still data in the file
	    while ((read = buffStrm.read(dataBuffer)) > -1)
	    {
		// Create a new FS_FILE message
		fidMT = new StructuredSet();
		fidMT.add("MESSAGE_TYPE", "FS_FILE");
		fidMT.add("USER_NAME", userName_);
		fidMT.add("FILENAME", file.getName());
		fidMT.add("FILE_DATA", dataBuffer);
		// FILE_POSITION is this chunk's byte offset in the file. The receiver uses it to check
		// ordering.
		fidMT.add("FILE_POSITION", new Integer(offset));
		
		offset += read;
		totalLength += read;
		
		// If this message does not contain the end of the file
		if (totalLength < file.length())
		{
		    // Set the MORE field to 1
		    fidMT.add("MORE", new Integer(StreamNode.MORE_MESSAGES_TO_FOLLOW));
		    
		    // Send the message to the server
		    session_.write(fidMT);
		    
		    // Get another buffer of data
		    // (Size of buffer is either the remaining amount of data,
		    // or maxMessageSize_ whichever is smaller)
		    long remainingBytes = file.length() - totalLength;
		    // The next buffer is sized to what is left, so the last message's FILE_DATA is exactly
		    // the file's tail.
		    dataBuffer = new byte[remainingBytes < maxMessageSize_ ? 
					  (int)remainingBytes :
					  maxMessageSize_];
		}
		else
		{
		    // The message contains the end of this file, so set
		    // the MORE field to 2
		    fidMT.add("MORE", new Integer(StreamNode.MORE_END_OF_FILE));
		    
		    // We are going to add this file to the unacknowledged list
		    // - which is used by another thread. So synchronize before
		    // adding it to make sure it is consistant
		    // Note that we have to add the file to the list before
		    // we actually send the message, this will ensure that
		    // if the server acknowledges the file immediately the
		    // file reader will have already added the file to its 
		    // list. This ensures that we won't get a 
		    // "file is not an unacknowledged file" error.
		    synchronized (this)
		    {		    
			// Add the file to the list of unacknowledged files
			unacknowledgedFiles_.add(file.getName());
			// The size is counted when the last chunk is sent. fileAcknowledged subtracts the
			// archived file's length.
			unacknowledgedBytes_ += file.length();
		    }

		    // Send the message to the server
		    session_.write(fidMT);
		    
		    // That's the whole file sent, we can leave the method now
		    return;
		}
	    }
	}
	finally
	{
	    // Always close the file input stream, even if an exception occured
	    if (buffStrm != null)
	    {
		buffStrm.close();
	    }
	}
    }
}
