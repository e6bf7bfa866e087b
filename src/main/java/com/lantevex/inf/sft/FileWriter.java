package com.lantevex.inf.sft;

import com.lantevex.inf.cont.Queue;
import com.lantevex.inf.oa.Session;
import com.lantevex.inf.oa.SessionNotActiveException;
import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The <code>FileWriter</code> class implements a thread that receives file
 * data from the StreamNode object and writes files to the destination
 * directory.
 * <p>
 * File data is received in FS_FILE messages that are stored in a queue until
 * the thread for whom they are intended becomes ready.
 * <p>
 * When the thread is running it reads messages from the queue and writes the
 * data in the messages to the named file in the destination directory.
 * <p>
 * If a message contains the end of the file then an FS_FILE_ACK for that file
 * is sent to the server.
 * <p>
 * On graceful shutdown the file writer thread stops polling the queue and stops
 * processing new files.
 * <p>
 * All inter-thread communication occurs through synchronized methods. This ensures
 * that data can be written to shared data items without the risk of multiple threads
 * interfering. Synchronized methods implicitly lock the current object. This lock must
 * be released when waiting for an asynchronous event with the <code>wait</code> method
 * otherwise an application deadlock would occur.
 */
class FileWriter extends Thread
{
    /**
     * One received FS_FILE chunk. more_ == 2 marks the last chunk of a file.
     */
    private class Message
    {
	Message(String fileName, int more, byte[] fileData, int filePosition)
	{
	    fileName_ = fileName;
	    more_ = more;
	    fileData_ = fileData;
	    filePosition_ = filePosition;
	}

	String fileName_;
	int more_;
	byte[] fileData_;
	int filePosition_;
    }

    /** The name of user that connected with the gateway */
    private final String userName_;

    /** The directory to write files to */
    private final File destDir_;

    /** The directory to write the trigger "file" to */
    private final File triggerDir_;

    /** The directory to write temp files to */
    private final File tmpDir_;

    /** The queue of received messages */
    private final Queue messages_ = new Queue();

    /** The connected session */
    private final Session session_;
    
    /** The stream node */
    private final StreamNode streamNode_;

    /** The name of the file to accumulate data to. */
    private final String accumulateTo_;

    /** The name of the file whose data is currently being written */
    private String expectedFileName_ = null;

    /** The start position of the file whose data is currently being written */
    private int expectedFilePosition_ = 0;

    /** True if this thread has been asked to stop */
    private boolean stopped_ = false;

    /** Convert received data stream to Windows end of line characters (carriage return / line feed)? */
    private boolean convertToWinLineEndings_ = false;
    
    /** store the last byte received. Needed when converting line endings */
    private byte lastByte_ = ' '; 
     
    /** The transfer log stream */
    private final PrintStream transferLogStrm_;

    /** Date output format for the transfer log */
    private final SimpleDateFormat dateFormat_ =
	new SimpleDateFormat("yyyyMMdd,HH:mm:ss");

  
    // public methods

    /**
     * The thread's processing method. The thread polls the message queue
     * whenever new messages are added. If a message is present
     * its data is written to the file.
     */
    public void run()
    {
	try
	{
	    // Run the thread until told to stop or an exception is thrown
	    while (!stopped())
	    {
		Message message = null;

		// The queue is shared with fileReceived, which runs on another thread, so it is read under
		// the lock.
		synchronized (this)
		{
		    // See if there is a message in the queue
		    message = (Message)messages_.get();
		}

		if (message != null)
		{
		    // Write the data for this message to the file
		    // this will also send an acknowledgement
		    writeMessage(message);
		}

		// The thread waits only when the queue is empty, so a backlog is drained one message per
		// pass with no pause between.
		synchronized (this)
		{
		    // If the queue is empty then wait until there is more work.
		    // Note that we don't need to loop in case the wait is
		    // interrupted because if that occurs we would next check
		    // for messages and go to sleep again if none were found.
		    if (messages_.count() == 0)
		    {
			try
			{
			    // The wait is capped at 30 s, so the stop flag is rechecked even if no notify
			    // arrives.
			    wait(30000L);
			}
			catch (InterruptedException e)
			{
			}
		    }
		}
	    }

	    // Tell the StreamNode that we're finished
	    streamNode_.fileWriterExited(this);
	}
	catch (SessionNotActiveException e)
	{
	    // The session is no longer active, so exit gracefully
	    streamNode_.fileWriterExited(this);
	}
	catch(Exception e)
	{
            // Any failure, including a sequence or name error, aborts the session and ends the
            // process with status 1.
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
     * Creates a new <code>FileWriter</code> object.
     */
    FileWriter(String userName,
               File destDir,
	       File triggerDir,
	       File tmpDir,
	       String accumulateTo,
	       PrintStream transferLogStrm,
	       boolean convertToWinLineEndings,
	       Session session,
	       StreamNode streamNode)
    {
	super("Secure File Transfer Client - file writer thread");
	// As a daemon this thread does not keep the JVM alive on its own.
	setDaemon(true);

	userName_ = userName;
	destDir_ = destDir;
	triggerDir_ = triggerDir;
	tmpDir_ = tmpDir;
	transferLogStrm_ = transferLogStrm;
	session_ = session;
	streamNode_ = streamNode;
	accumulateTo_ = accumulateTo;
	convertToWinLineEndings_ = convertToWinLineEndings;
    }


    /**
     * Adds a message to the queue for the named file.
     */
    synchronized void fileReceived(String fileName,
                                   int more,
				   byte[] fileData,
				   int filePosition)
    {
	messages_.put(new Message(fileName, more, fileData, filePosition));

	// Notify the thread in case it is currently waiting
	notify();
    }


    /**
     * Tells the thread to stop.
     */
    synchronized void stopThread()
    {
	stopped_ = true;

	// Notify the thread in case it is currently waiting
	notify();
    }


    // private methods

    /**
     * Tests whether the file writer thread has been asked to stop.
     */
    private synchronized boolean stopped()
    {
	return(stopped_);
    }    


    /**
     * Tests whether the name is a single file name without any directory part.
     */
    private static boolean isPlainFileName(String fileName)
    {
	// Rejects null, empty, "." and ".." names, and names containing '/' or the platform separator.
	// '/' is tested separately because on Windows the separator is '\'. The final getName test
	// rejects any name File would reduce to a different last component. Together these keep writes
	// inside the configured directories.
	return(fileName != null &&
	       fileName.length() > 0 &&
	       !fileName.equals(".") &&
	       !fileName.equals("..") &&
	       fileName.indexOf('/') < 0 &&
	       fileName.indexOf(File.separatorChar) < 0 &&
	       new File(fileName).getName().equals(fileName));
    }


    /**
     * Writes the message data to the named file.
     */
    private void writeMessage(Message message)
	throws IOException,
	       SftException
    {
	File destFile = null;       
	File triggerFile = null;        // only used if writing triggerfiles
	File tmpFile = null;            // only used if not writing triggerfiles
	
	// The name is checked before any File is built from it.
	if (!isPlainFileName(message.fileName_))
	{
	    throw new SftException("Received message for file \"" +
				   message.fileName_ + "\" - file name must not" +
				   " contain a directory path");
	}
	
	if (accumulateTo_ == null)
	{
	    // use the received file name
	    destFile = new File(destDir_, message.fileName_);
	}
	else
	{
	    // use the accumulateTo name
	    if (message.fileName_.equals(accumulateTo_))
	    {
		// In accumulate mode a received file may not share the accumulateTo_ name.
		throw new SftException("Received message for file \"" +
				       message.fileName_ + "\" - which has the same name as" +
				       " accumulateTo.");
	    }

	    destFile = new File(destDir_, accumulateTo_);
	}
	
	boolean dirFullOfTriggerFiles = false;
	
	// if writing trigger files
	if (triggerDir_!= null)
	{
	    if (accumulateTo_ == null)
	    {
		
		triggerFile = new File(triggerDir_, message.fileName_);
	    }
	    else
	    {
		triggerFile = new File(triggerDir_, accumulateTo_);
	    }
	    
	    // In trigger mode the trigger file marks a finished file. Otherwise the destination file
	    // itself does.
	    dirFullOfTriggerFiles = triggerFile.exists();
	}
	else
	{
	    tmpFile = new File(tmpDir_, "." + message.fileName_);
	    
	    dirFullOfTriggerFiles = destFile.exists();
	}
	
	// When not accumulating, a file that already exists is not rewritten. Its chunks are dropped
	// without touching the sequence state, but the last chunk is still acknowledged below.
	if ((accumulateTo_ == null) && dirFullOfTriggerFiles)
	{
	    // the file already exists, so its data is not written
	}
	else
	{
	    // check message is the one expected
	    if (message.filePosition_ == 0)
	    {
		// Sequence rules: position 0 starts a file and is allowed only when no file is in
		// progress. Any other position must continue the file in progress at exactly the expected
		// offset. After a 4096-byte first chunk the next must be at 4096.
		if (expectedFilePosition_ != 0)
		{
		    throw new SftException("Received first message for file \"" +
					   message.fileName_ + "\" - expected message for file \"" +
					   expectedFileName_ + "\" starting at position " +
					   expectedFilePosition_);
		}
	    }
	    else if (expectedFilePosition_ == 0)
	    {
		throw new SftException("Received message for file \"" +
				       message.fileName_ + "\" starting at position " +
				       message.filePosition_ + " - expected the start of a new file");
	    }
	    else if (message.filePosition_ != expectedFilePosition_ ||
		     !message.fileName_.equals(expectedFileName_))
	    {
		throw new SftException("Received message for file \"" +
				       message.fileName_ + "\" starting at position " +
				       message.filePosition_ + " - expected message for file \"" +
				       expectedFileName_ + "\" starting at position " +
				       expectedFilePosition_);
	    }
	    
	    writeToFile(destFile, triggerFile, tmpFile, message);
	}
	
	// The acknowledgement is sent for the last chunk even when its data was skipped as already
	// present.
	if (message.more_ == StreamNode.MORE_END_OF_FILE)
	{
	    // Send an acknowledgement to the server
	    StructuredSet message2 = new StructuredSet();
	    message2.add("MESSAGE_TYPE", "FS_FILE_ACK");
	    message2.add("USER_NAME", userName_);
	    message2.add("FILENAME", message.fileName_);

	    // clear the last byte received
	    lastByte_ = ' '; 
	    
	    // Add a line to the transfer log
	    if (transferLogStrm_ != null)
	    {
		// The size is that of the destination file. In accumulate mode it is the whole accumulated
		// file, not this transfer.
		transferLogStrm_.println(dateFormat_.format(new Date()) + 
					 ",from," + destFile.getName() + "," +
					 destFile.length());
		transferLogStrm_.flush();
	    }
	    
	    session_.write(message2);
	}
    }

    
     /**
      * Writes FID_MT data to the file
      */
    private void writeToFile(File destFile, // if triggerFile or accumulate writing to destFile,
                             // else write using tmp file then move when all data received
                             File triggerFile, // null if not writing trigger files
			     File tmpFile,     // only set if not writing trigger files
                             Message message)  // the received FID_MT message
        throws IOException,
               SftException
    {
    	BufferedOutputStream buffStrm = null;
        int convertedIdx = 0;
        byte[] converted = null; 
        
        if (convertToWinLineEndings_)
        {
            if (message.fileData_ != null)
            {
                // The output is at most twice the input, when every byte is a bare '\n'. For
                // example "a\nb\r\n" becomes "a\r\nb\r\n".
                converted = new byte[message.fileData_.length * 2];
                
                int idx = 0;
                while (idx < message.fileData_.length)
                {
                    // lastByte_ carries across chunks. A '\r' ending one chunk and a '\n' starting
                    // the next is therefore not given a second '\r'.
                    if (message.fileData_[idx] == '\n' &&
                        lastByte_ != '\r')
                    {
                        converted[convertedIdx++] = '\r';
                    }
                    
                    lastByte_ = message.fileData_[idx];
                    converted[convertedIdx++] = message.fileData_[idx++];
                }
            }
        }
        
        try
        {
            // the file opened in append mode if we need to accumulate
            // to one or if we are not writing from the start of the file
            boolean appendMode = false;

            // if we are accumulating all received files to one file
            if (accumulateTo_ != null)
            {
                // Accumulating always appends. Otherwise only the first chunk truncates and later
                // chunks append.
                appendMode = true;
            }
            
            // if the write position not at start of file we must be appending
            if (message.filePosition_ > 0)
            {
                appendMode = true;
            }
	    
	    // set the file to write to.
	    // write to the tmp file unless writing trigger files or accumulating
	    File dest = destFile;
	    // Without trigger files or accumulation, data goes to a dot-prefixed file in tmpDir_. It
	    // is renamed into place after the last chunk, so the destination name appears only once
	    // the file is complete.
	    if (triggerFile == null && accumulateTo_ == null)
	    {
		dest = tmpFile;
	    }

            buffStrm =
                    new BufferedOutputStream(new FileOutputStream(dest, appendMode));

            if (converted != null)
            {
                buffStrm.write(converted, 0, convertedIdx);
                if (accumulateTo_ != null)
                {
                    buffStrm.flush();
                }
            }
            else if (message.fileData_ != null)
            {
                buffStrm.write(message.fileData_);
		
                if (accumulateTo_ != null)
                {
                    buffStrm.flush();
                }
            }
        }
        finally
        {
            // close the file (even if an exception is thrown)
            if (buffStrm != null)
            {
                buffStrm.close();
            }
        }

        if (message.more_ == StreamNode.MORE_END_OF_FILE)
        {
            // Position 0 now means no file is in progress.
            expectedFilePosition_ = 0;
            expectedFileName_ = null;

            // end of file has been received
            if (triggerFile != null)
            {
                // create an empty file
                triggerFile.createNewFile();
            }
	    else if (accumulateTo_ == null)
	    {
		// renaming tmp file to permanent file
		if (!tmpFile.renameTo(destFile))
		{
		    // Thrown before writeMessage sends the acknowledgement. The file is therefore never
		    // acknowledged, and the temporary file stays in place.
		    throw new SftException("Failed to rename file \"" +
					   tmpFile.getPath() + "\" to \"" +
					   destFile.getPath() + "\"");
		}
	    }
        }
        else
        {
            // remember the expected file name and position
            // of the file for the next write message
            if (message.filePosition_ == 0)
            {
                if (message.fileData_ != null)
                {
                    // Positions count the sender's bytes, not the converted bytes written. A first
                    // chunk with no data and more_ != 2 leaves the position at 0, so its
                    // continuation is then rejected.
                    expectedFilePosition_ = message.fileData_.length;
                }
                else
                {
                    expectedFilePosition_ = 0;
                }
                expectedFileName_ = message.fileName_;
            }
            else
            {
                if (message.fileData_ != null)
                {
                    expectedFilePosition_ += message.fileData_.length;
                }
                else
                {
                    expectedFilePosition_ += 0;
                }
            }
        }
    }
}
