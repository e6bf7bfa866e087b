package com.lantevex.inf.sft;

import com.lantevex.inf.oa.OAException;
import com.lantevex.inf.oa.ServiceEvent;
import com.lantevex.inf.oa.ServiceListener;
import com.lantevex.inf.oa.Session;
import com.lantevex.inf.oa.SessionEvent;
import com.lantevex.inf.oa.SessionListener;
import com.lantevex.inf.oa.SessionMessage;
import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintStream;

/** Encapsulates a single filestream node. Listens for service up/down callbacks
 * (managing the session for the filestream), deletes old files, handles
 * messages received from the server and responds accordingly. Starts
 * FileWriter/FileReader threads as required.
 */
class StreamNode implements ServiceListener, SessionListener
{
	public static final String DIRECTION_FROM_SERVER = "FROM_SERVER";
	public static final String DIRECTION_TO_SERVER = "TO_SERVER";

	public static final int MORE_MESSAGES_TO_FOLLOW = 1;
	public static final int MORE_END_OF_FILE = 2;
	public static final int MORE_END_OF_BATCH = 3;

	public static final String COMPRESSION_TYPE_NONE = "NONE";
	/**
	 * 1024 * 1024 * 16 = 16,777,216 bytes.
	 */
	public static final long OA_MAX_MESSAGE_SIZE = 1024 * 1024 * 16;

	private final ConfigFileReader configFile_;

	private FileWriter fileWriter_ = null;

	private FileReader fileReader_ = null;

	private Session session_ = null;

	private PrintStream transferLogStrm_ = null;

	private boolean loggedonWithMaxCount_ = false;

	private boolean convertToWinLineEndings_ = false;

	// Returns true if this is an old file which should be deleted
	private class OldFileFilter implements FileFilter
	{
		public boolean accept(File file)
		{
			boolean fileIsOld = false;
			if (file.isFile())
			{
				// longValue() makes the product long arithmetic, so large day counts do not
				// overflow int. For example 7 days is 7 * 86,400,000 = 604,800,000 ms. A file
				// exactly that old is kept, because the test is strictly greater.
				fileIsOld = ((System.currentTimeMillis() - (file.lastModified()))
				    > (configFile_.deleteAfterDays().longValue() * 24 * 60 * 60 * 1000));
			}
			return fileIsOld;
		}
	}

	// Returns true if this is a tmp file which should be deleted
	private class TmpFileFilter implements FileFilter
	{
		public boolean accept(File file)
		{
			boolean isTmpFile = false;
			if (file.isFile())
			{
				// Names beginning with '.' are taken to be temporary files. Names from listFiles
				// are never empty, so charAt(0) is always valid.
				isTmpFile = (file.getName().charAt(0) == '.');
			}
			return isTmpFile;
		}
	}

	// Returns true if this file doesn't have a trigger file in the trigger
	// directory
	private class NoTriggerFileFilter implements FileFilter
	{
		public boolean accept(File file)
		{
			boolean noTriggerFile = false;
			if (file.isFile())
			{
				// A destination file counts as complete only if a file of the same name exists in
				// the trigger directory.
				noTriggerFile = !((new File(configFile_.triggerDirectory(),
				    file.getName())).exists());
			}
			return noTriggerFile;
		}
	}

	public void serviceUp(ServiceEvent event)
	{
		if (event.getService().equals(configFile_.fsService()))
		{
			Log.sendTrace("LOG_TRACE_EVENT", getClass().getName(), "serviceUp",
			    configFile_.fsService() + " is UP");

			// Our filestream service is up so send the logon message
			sendLogon();
		}
	}

	public void serviceDown(ServiceEvent event)
	{
		if (event.getService().equals(configFile_.fsService()))
		{
			Log.sendTrace("LOG_TRACE_EVENT", getClass().getName(), "serviceDown",
			    configFile_.fsService() + " is DOWN");

			// session_ is null until the first logon has been attempted.
			if (session_ != null)
			{
				session_.removeSessionListener(this);
				if (!session_.ended())
				{
					// Just to make sure threads are cleaned up properly
					streamClosed();
				}
			}

			// Reset so that the next logon after the service returns offers MAX_COUNT again.
			loggedonWithMaxCount_ = false;
		}
	}

	public void sessionData(SessionEvent event)
	{
		SessionMessage sessionMessage = event.getSessionMessage();

		StructuredSet structuredSet = sessionMessage.getStructuredSet();

		if (sessionMessage.isAbort() || sessionMessage.isEnd())
		{
			// End or abort of OA session/filestream
			String endAbortText = null;
			boolean endStream = true;

			if (structuredSet != null)
			{
				Object value = structuredSet.get("MESSAGE_TYPE");
				// An FS_NACK that arrives while the last logon carried MAX_COUNT is not fatal.
				// sendLogon sees the flag set, so it logs on again without MAX_COUNT and clears
				// the flag. A second FS_NACK therefore ends the stream.
				if (value instanceof String && value.equals("FS_NACK")
				    && loggedonWithMaxCount_)
				{
					// Ending because of FS_NACK after logging on with
					// MAX_COUNT - try logging on again with no MAX_COUNT
					sendLogon();
					endStream = false;
				}
				else
				{
					value = structuredSet.get((sessionMessage.isAbort()
					    ? "ABORT_TEXT" : "ERROR_TEXT"));
					if (value instanceof String)
					{
						endAbortText = (String) value;
					}
				}
			}
			if (endStream)
			{
				Log.sendTrace("LOG_WARNING", getClass().getName(), "sessionData",
				    "Filestream session has ended - " + endAbortText);
				streamClosed();
				// Any end or abort other than the FS_NACK retry terminates the process.
				System.exit(1);
			}
		}
		else
		{
			String messageType = "";
			try
			{
				Object value = null;
				if (structuredSet != null)
				{
					value = structuredSet.get("MESSAGE_TYPE");
					if (value instanceof String)
					{
						messageType = (String) value;
					}
				}

				// A missing or non-String MESSAGE_TYPE leaves this empty, so it falls through to
				// the invalid MESSAGE_TYPE error. structuredSet is therefore non-null in every
				// branch below.
				if (messageType.equals("FS_ACK"))
				{
					int maxMessageSize = 0;
					String compressionType = null;
					value = structuredSet.get("MAX_MESSAGE_SIZE");
					if (value instanceof Integer)
					{
						maxMessageSize = ((Integer) value).intValue();
					}
					else
					{
						throw new SftException("Missing mandatory field MAX_MESSAGE_SIZE");
					}
					value = structuredSet.get("COMPRESSION_TYPE");
					if (value instanceof String)
					{
						compressionType = (String) value;
					}
					else
					{
						throw new SftException("Missing mandatory field COMPRESSION_TYPE");
					}
					// We only support one compression type
					if (!compressionType.equals(COMPRESSION_TYPE_NONE))
					{
						throw new SftException("Unsupported compression type - " +
						    compressionType);
					}

					Log.sendTrace("LOG_TRACE_EVENT", getClass().getName(),
					    "sessionData", "Connected to filestream \"" +
					        configFile_.fsName() + "\"");

					// The reader is given the server's MAX_MESSAGE_SIZE; compression is always
					// NONE at this point.
					streamOpened(maxMessageSize, compressionType);
				}
				else if (messageType.equals("FS_FILE"))
				{
					// Message for this filestream

					String filename = null;
					byte[] fileData = null;
					int filePosition = 0;

					// Examine the MORE field
					int more = 0;
					value = structuredSet.get("MORE");
					if (value instanceof Integer)
					{
						more = ((Integer) value).intValue();
						// Only the three MORE_* values are accepted; anything else aborts the
						// session.
						switch (more)
						{
							case MORE_MESSAGES_TO_FOLLOW:
							case MORE_END_OF_FILE:
							case MORE_END_OF_BATCH:
								break;
							default:
								throw new SftException("Invalid MORE value - " + more);
						}
					}
					else
					{
						throw new SftException("Missing mandatory field MORE");
					}

					// Examine the FILENAME field. It may only be missing at
					// the end of a batch.
					value = structuredSet.get("FILENAME");
					if (value instanceof String)
					{
						filename = (String) value;
					}
					else if (more != MORE_END_OF_BATCH || value != null)
					{
						throw new SftException("Missing mandatory field FILENAME");
					}

					if (filename != null)
					{
						// This message carries file data - process it

						// Examine the FILE_DATA field
						value = structuredSet.get("FILE_DATA");
						if (value instanceof byte[])
						{
							fileData = (byte[]) value;
						}

						// Examine the FILE_POSITION field - not a problem if
						// missing
						value = structuredSet.get("FILE_POSITION");
						if (value instanceof Integer)
						{
							filePosition = ((Integer) value).intValue();
						}

						fileReceived(filename, more, fileData, filePosition);
					}

					// At the end of the batch ask for more
					if (more == MORE_END_OF_BATCH)
					{
						StructuredSet structSet = new StructuredSet();
						structSet.add("MESSAGE_TYPE", "FS_MORE");
						structSet.add("USER_NAME", configFile_.userName());
						session_.write(structSet);
					}
				}
				else if (messageType.equals("FS_FILE_ACK"))
				{
					// Examine the FILENAME field
					String filename = null;
					value = structuredSet.get("FILENAME");
					if (value instanceof String)
					{
						filename = (String) value;
					}
					else
					{
						throw new SftException("Missing mandatory field FILENAME");
					}

					fileAcknowledged(filename);
				}
				else if (messageType.equals("FS_LOGOFF_REQUEST"))
				{
					// Server has requested a logoff of the filestream - send a
					// logoff and exit.

					Log.sendTrace("LOG_TRACE_EVENT", getClass().getName(),
					    "sessionData", "Received a request to logoff filestream " +
					        configFile_.fsName() + " - closing stream");

					StructuredSet structSet = new StructuredSet();
					structSet.add("MESSAGE_TYPE", "FS_LOGOFF");
					structSet.add("USER_NAME", configFile_.userName());
					// The logoff is written before the threads are stopped and the process exits.
					session_.write(structSet, true);

					// Streams must be forcibly closed at this point

					streamClosed();

					Log.sendTrace("LOG_TRACE", getClass().getName(), "sessionData",
					    "Secure File Transfer Client has finished");
					System.exit(0);
				}
				else
				{
					throw new SftException(
					    "Received session data on a filestream with an " +
					        "invalid MESSAGE_TYPE - " + messageType);
				}
			}
			catch (SftException e)
			{
				Log.sendTrace("LOG_WARNING", getClass().getName(), "sessionData",
				    e.getMessage());
				// The session is aborted with the same text before the threads are stopped and the
				// process exits with status 1.
				session_.abort(e.getMessage());
				Log.sendTrace("LOG_WARNING", getClass().getName(), "sessionData",
				    "Secure File Transfer Client has failed");
				streamClosed();
				System.exit(1);
			}
		}
	}

	StreamNode(ConfigFileReader configFile, PrintStream transferLogStream)
	{
		configFile_ = configFile;
		transferLogStrm_ = transferLogStream;
		// Conversion happens only when the config asks for it and the platform line separator is
		// CRLF.
		if (configFile_.convertToWinLineEndings() && System.getProperty("line.separator").equals("\r\n"))
		{
			convertToWinLineEndings_ = true;
		}
	}

	synchronized void deleteFiles()
	{
		if (configFile_.fromServerStream())
		{
			if (configFile_.triggerDirectory() != null)
			{
				// Trigger file required

				if (configFile_.deleteAfterDays() != null)
				{
					// Delete old files from the trigger directory
					deleteFiles(configFile_.triggerDirectory(), new OldFileFilter());
				}

				// Files in the destination directory without a trigger file
				// have not been completed - delete them.
				deleteFiles(configFile_.destinationDirectory(), new NoTriggerFileFilter());
			}
			else
			{
				// No trigger directory specified

				// All files in the tmp directory shouldn't exist
				deleteFiles(configFile_.tmpDirectory(), new TmpFileFilter());

				if (configFile_.deleteAfterDays() != null)
				{
					// Delete old files from the destination directory
					deleteFiles(configFile_.destinationDirectory(), new OldFileFilter());
				}
			}
		}
		else
		{
			// To server filestream
			if (configFile_.deleteAfterDays() != null)
			{
				// Delete old files
				deleteFiles(configFile_.archiveDirectory(), new OldFileFilter());
			}
		}
	}

	// Called by FileWriter thread as it exits
	synchronized void fileWriterExited(FileWriter fileWriter)
	{
		// Identity check so that an older writer exiting late cannot clear, or wake a wait for,
		// the writer now running.
		if (fileWriter_ == fileWriter)
		{
			// Wake streamClosed if it is waiting for this thread
			fileWriter_ = null;
			notify();
		}
	}

	// Called by FileReader thread as it exits
	synchronized void fileReaderExited(FileReader fileReader)
	{
		// Identity check so that an older reader exiting late cannot clear, or wake a wait for,
		// the reader now running.
		if (fileReader_ == fileReader)
		{
			// Wake streamClosed if it is waiting for this thread
			fileReader_ = null;
			notify();
		}
	}

	private synchronized void deleteFiles(File deleteDirectory, FileFilter filter)
	{
		if (Log.traceEnabled("LOG_TRACE_L1"))
		{
			Log.sendTrace("LOG_TRACE_L1", getClass().getName(), "deleteFiles",
			    "Deleting files from directory \"" + deleteDirectory.getPath() + "\"");
		}

		// Get the List of files to delete

		File[] filesList = deleteDirectory.listFiles(filter);
		// listFiles returns null when the path is not a directory or cannot be read, in which case
		// nothing is deleted.
		if (filesList != null)
		{
			for (int i = 0; i < filesList.length; i++)
			{
				// Delete file

				boolean success = filesList[i].delete();
				if (success)
				{
					if (Log.traceEnabled("LOG_TRACE_L2"))
					{
						Log.sendTrace("LOG_TRACE_L2",
						    com.lantevex.inf.sft.FileWriter.class.getName(), "deleteFiles",
						    "Deleted file \"" + filesList[i].getPath() + "\"");
					}
				}
				else
				{
					Log.sendTrace("LOG_WARNING",
					    com.lantevex.inf.sft.FileWriter.class.getName(), "deleteFiles",
					    "Failed to delete file \"" + filesList[i].getPath() + "\"");
				}
			}
		}
	}

	private synchronized void streamOpened(int maxMessageSize,
	    String compressionType) throws SftException
	{
		if (configFile_.fromServerStream())
		{
			// Start a FileWriter thread

			fileWriter_ = new FileWriter(configFile_.userName(),
			    configFile_.destinationDirectory(), configFile_.triggerDirectory(),
			    configFile_.tmpDirectory(), configFile_.accumulateTo(),
			    transferLogStrm_, convertToWinLineEndings_, session_, this);
			fileWriter_.start();
		}
		else
		{
			// Start a FileReader thread

			fileReader_ = new FileReader(configFile_.userName(),
			    configFile_.filenamePattern(), configFile_.sourceDirectory(),
			    configFile_.archiveDirectory(), configFile_.pollPeriod(),
			    configFile_.sendAfterSeconds(), transferLogStrm_, session_,
			    maxMessageSize, this);
			fileReader_.start();
		}
	}

	// Stops any running FileWriter/FileReader thread, waiting briefly for
	// each to exit.
	private synchronized void streamClosed()
	{
		// Stop FileWriter/FileReader thread if there is one running

		if (fileWriter_ != null)
		{
			fileWriter_.stopThread();
			try
			{
				// wait releases this monitor so the exiting FileWriter can enter fileWriterExited,
				// clear fileWriter_ and notify. If it has not exited within 5 seconds, or the wait
				// is interrupted, closing carries on and fileWriter_ stays set.
				wait(5 * 1000);
			}
			catch (InterruptedException e)
			{}
		}

		if (fileReader_ != null)
		{
			fileReader_.stopThread();
			try
			{
				// Same bounded wait as above, woken by fileReaderExited.
				wait(5 * 1000);
			}
			catch (InterruptedException e)
			{}
		}

		loggedonWithMaxCount_ = false;
	}

	private synchronized void fileReceived(String filename, int more, byte[] file_data,
	    int file_position) throws SftException
	{
		if (configFile_.fromServerStream())
		{
			// Correct stream direction

			// FileWriter object should be running to receive this file
			if (fileWriter_ != null)
			{
				fileWriter_.fileReceived(filename, more, file_data, file_position);
			}
		}
		else
		{
			throw new SftException("Received an FS_FILE message for file \"" + filename +
			    "\" - transferring files from server to " +
			    "client is not supported by this stream");
		}
	}

	private synchronized void fileAcknowledged(String filename) throws SftException
	{
		if (configFile_.toServerStream())
		{
			// Correct stream direction

			// FileReader object should be running to receive the ack
			if (fileReader_ != null)
			{
				fileReader_.fileAcknowledged(filename);
			}
		}
		else
		{
			throw new SftException("Received an FS_FILE_ACK message for file \"" +
			    filename + "\" - transferring files from client to " +
			    "server is not supported by this stream");
		}
	}

	private void sendLogon()
	{
		try
		{
			StructuredSet structSet = new StructuredSet();
			structSet.add("MESSAGE_TYPE", "FS_LOGON");
			structSet.add("USER_NAME", configFile_.userName());
			structSet.add("FILESTREAM_NAME", configFile_.fsName());
			if (configFile_.fromServerStream())
			{
				structSet.add("FILESTREAM_DIRECTION", DIRECTION_FROM_SERVER);
			}
			else
			{
				structSet.add("FILESTREAM_DIRECTION", DIRECTION_TO_SERVER);
			}
			// MAX_COUNT is offered on every other logon at most. The flag records that it was
			// sent, so the FS_NACK retry goes without it, and serviceDown and streamClosed reset
			// it for a fresh attempt.
			if (configFile_.maxCount() > 0 && !loggedonWithMaxCount_)
			{
				structSet.add("MAX_COUNT", Integer.valueOf(configFile_.maxCount()));
				loggedonWithMaxCount_ = true;
			}
			else
			{
				loggedonWithMaxCount_ = false;
			}
			Log.sendTrace("LOG_TRACE_EVENT", getClass().getName(), "sendLogon",
			    "Connecting to filestream \"" + configFile_.fsName() + "\"");
			// Each logon creates a new Session and replaces session_. The threads started later
			// are given whichever session is current when FS_ACK arrives.
			session_ = new Session(configFile_.fsService(), null, this, null);
			session_.write(structSet);
		}
		catch (OAException e)
		{
			// Without a session there is no stream, so the client fails as it does on other errors.
			Log.sendTrace("LOG_WARNING", getClass().getName(), "sendLogon", e.getMessage());
			Log.sendTrace("LOG_WARNING", getClass().getName(), "sendLogon",
			    "Secure File Transfer Client has failed");
			streamClosed();
			System.exit(1);
		}
	}
}
