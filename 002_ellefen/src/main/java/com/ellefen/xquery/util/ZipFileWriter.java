package com.ellefen.xquery.util;

import com.ellefen.xquery.XQXMLMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for adding entries to existing Zip files.  New Zip files
 * can also be created.
 *  
 */
public final class ZipFileWriter
	implements ClosableResource	{

	/**
	 * Constructor
	 * @param uri uri of the Zip URI
	 * @exception XQueryException will thrown if opening or 
	 *            reading the URI fails
	 */
	public ZipFileWriter(String uri) throws XQueryException	{
		this(createURI(uri));
	}

	/**
	 * Constructor
	 * @param uri uri of the Zip URI
	 * @param create whether or not to create the file if it does not exist
	 * @exception XQueryException will thrown if opening or 
	 *            reading the URI fails
	 */
	public ZipFileWriter(String uri, boolean create) throws XQueryException	{
		this(createURI(uri), create);
	}

	/**
	 * Constructor
	 * @param uri uri of the Zip URI
	 * @exception XQueryException will thrown if opening or 
	 *            reading the URI fails
	 */
	public ZipFileWriter(final URI uri) throws XQueryException	{
		this(uri, false);
	}

	/**
	 * Constructor
	 * @param uri uri of the Zip file to add entries to
	 * @param create whether or not to create the file if it does not exist
	 * @exception XQueryException will thrown if opening or 
	 *            reading the URI fails
	 */
	public ZipFileWriter(URI uri, boolean create) throws XQueryException	{
		// When create is true and the file is missing, entries go straight into a new file.
		// Otherwise the file must already exist and be writable, and entries go to a temporary
		// file so the original stays intact until close.
		assert (uri != null);
		try
		{
			this.createdTmpFile = false;
			this.autoCreatedFile = false;
			this.addedZipEntries = new HashSet();
			this.file = new File(uri);
			// If the file does not exist
			if (!this.file.exists() && create)
			{
				// attempt to create it
				this.file.createNewFile();
				// Marks the file as made here, so cleanup deletes it if a later step fails.
				this.autoCreatedFile = true;
				// File was successfully created, create the outputstream
				this.zipOut = createZipOutputStream(this.file);
			}
			else
			{
				// This branch also runs when create is true and the file already exists, so an
				// existing archive is updated rather than replaced.
				if (!this.file.exists())
					throw new FileNotFoundException(this.file.getAbsolutePath());
				if (!this.file.canWrite())
					throw new XQueryException("URI0002", XQXMLMessage.Messages, new String[]{ this.file.getAbsolutePath() });
				// New entries are written to a temporary Zip file.  On close,
				// the remaining entries of the original are copied into it,
				// the original is deleted and the temporary file is renamed
				// to the original.
				// The temporary file sits in the original's directory, so the rename in close
				// moves it within that directory.
				this.tmp = File.createTempFile("ellefen-zip", ".zip", this.file.getParentFile());
				this.createdTmpFile = true;
				this.zipOut = createZipOutputStream(this.tmp);
			}
		}
		catch (IOException ex)
		{
			// Closes whatever stream was opened and removes the temporary or newly created file
			// before reporting the error.
			cleanup(true);
			throw new XQueryException(ex);
		}
	}

	/**
	 * Set the compression level between 0 (minimal compression) and
	 * 9 (maximum compression).
	 * @param level default compression level.
	 */
	public void setCompressionLevel(int level)	{
		// Affects data written after this call; Deflater accepts 0 to 9, or -1 for its default
		// level.
		this.zipOut.setLevel(level);
	}

	/**
	 * Add the given <tt>entryName</tt> to the Zip file.  Once this is 
	 * called, the <tt>OutputStream</tt> returned by this method will 
	 * become the current stream to which all writes will be forwarded.
	 * @param entryName name of entry to add to the Zip file
	 * @return <tt>OutputStream</tt> to which to write entry data
	 * @exception XQueryException will be thrown if the entry name 
	 *            cannot be added
	 */
	public OutputStream writeNextEntry(String entryName) throws XQueryException	{
		return writeNextEntry(entryName, false);
	}
	
	/**
	 * Add the given <tt>entryName</tt> to the Zip file.  Once this is 
	 * called, the <tt>OutputStream</tt> returned by this method will 
	 * become the current stream to which all writes will be forwarded.
	 * @param entryName name of entry to add to the Zip file
	 * @param closeZipFile - close zip file when closing an entry
	 * @return <tt>OutputStream</tt> to which to write entry data
	 * @exception XQueryException will be thrown if the entry name 
	 *            cannot be added
	 */	
	public OutputStream writeNextEntry(String entryName, boolean closeZipFile) throws XQueryException	{
		try
		{
			// Entry names must be non-empty. Only one leading '/' is removed, e.g. "/a/b.xml"
			// becomes "a/b.xml".
			assert (entryName != null && entryName.length() > 0);
			// Strip off any preceding '/' character from the entry name
			if (entryName.charAt(0) == '/')
				entryName = entryName.substring(1);
			// Close the currently active entry, if any
			this.zipEntryOut.close();
			// zipEntryOut is one shared stream for all entries. The close above finishes the
			// previous entry, or does nothing if none is open, so putNextEntry starts cleanly.
			assert (this.zipEntryOut.closed);
			// Save the name of the entry we are currently adding, used when
			// copying entries from the original if we generated a temp file
			this.addedZipEntries.add(entryName);
			// Create a new entry for the given entry name (URI)
			ZipEntry entry = new ZipEntry(entryName);
			// Compress the data
			entry.setMethod(ZipOutputStream.DEFLATED);
			// Time entry created
			entry.setTime(System.currentTimeMillis());
			// Add this entry to the zip stream
			this.zipOut.putNextEntry(entry);
			// Return our new ZipEntry OutputStream
			this.zipEntryOut.zipEntry = entry;
			// With closeZipFile set, closing the returned stream also closes the whole writer.
			this.zipEntryOut.closeZipFile = closeZipFile;
			this.zipEntryOut.closed = false;
			return this.zipEntryOut;
		}
		catch (IOException ex)
		{
			cleanup(true);
			throw new XQueryException(ex);
		}		
	}

	/**
	 * Close the Zip file.  If entries were added to an existing Zip
	 * file, the following is done:
	 *		a) every entry of the original Zip file that was not
	 *		   added again is copied to the ZipOutputStream
	 *		   associated with the temporary Zip file
	 *		b) The original Zip file is deleted, and the temporary
	 *		   Zip file is renamed to the preexisting Zip file
	 * @throws XQueryException will be thrown if an error occurs during
	 *         copying or renaming
	 */
	public void close() throws XQueryException	{
		// cleanup always nulls zipOut, so a second close, or a close after a failed write, does
		// nothing.
		if (this.zipOut == null)
			return;
		boolean fail = false;
		try
		{
			if (this.createdTmpFile)
			{
				// Remaining original entries are appended to the same temporary stream, so copying
				// must finish before zipOut is closed.
				ZipFile zipIn = new ZipFile(this.file, ZipFile.OPEN_READ);
				try
				{
					Enumeration entries = zipIn.entries();
					// 0x10000 is a 65536-byte copy buffer.
					byte[] buf = new byte[0x10000];
					while (entries.hasMoreElements())
					{
						// Names in addedZipEntries have their leading '/' removed, so they match the
						// stored entry names.
						ZipEntry entry = (ZipEntry)entries.nextElement();
						// If the entry we are copying from the existing zip file
						// has already been added to the new zip, then skip copying
						if (this.addedZipEntries.contains(entry.getName()))
							continue;
						InputStream inputStream = zipIn.getInputStream(entry);
						try
						{
							// A new entry keeps only name, time and comment. zipOut compresses the data
							// again and fills in the sizes and CRC.
							ZipEntry entryCopy = new ZipEntry(entry.getName());
							entryCopy.setTime(entry.getTime());
							entryCopy.setComment(entry.getComment());
							this.zipOut.putNextEntry(entryCopy);
							for(int len = -1; (len = inputStream.read(buf)) != -1; )
								this.zipOut.write(buf, 0, len);
						}
						finally
						{
							inputStream.close();
						}
						this.zipOut.closeEntry();
					}
				}
				finally
				{
					zipIn.close();
				}
			}
			this.zipOut.close();
			if (this.createdTmpFile)
			{
				// The original is deleted first because renameTo onto an existing file does not
				// succeed on every platform.
				if (!this.file.delete())
					throw new XQueryException("URI0003", XQXMLMessage.Messages, new String[]{ this.file.getAbsolutePath(), this.file.getAbsolutePath() });
				if (!this.tmp.renameTo(this.file))
				{
					// The original is gone, so the temporary file is kept as the only copy.
					this.createdTmpFile = false;
					throw new XQueryException("URI0004", XQXMLMessage.Messages, new String[]{ this.file.getAbsolutePath(), this.tmp.getAbsolutePath(), this.file.getAbsolutePath() });
				}
			}
		}
		catch (SecurityException ex0)
		{
			fail = true;
			throw new XQueryException(ex0);
		}
		catch (IOException ex1)
		{
			fail = true;
			throw new XQueryException(ex1);
		}
		finally
		{
			// Runs on success too. After a successful rename, tmp no longer exists, so its delete
			// has nothing to remove.
			cleanup(fail);
		}
	}

	/**
	 * Gives up the Zip file: the temporary or newly created file is removed and an existing Zip
	 * file is left as it was.
	 */
	public void discard() throws XQueryException	{
		if (this.zipOut != null)
			cleanup(true);
	}

	/**
	 * Always nulls zipOut. With fail set, a close error is dropped so the first exception
	 * propagates. The temporary file is deleted unless close kept it after a failed rename; a
	 * file created by the constructor is deleted only on failure.
	 */
	private void cleanup(boolean fail) throws XQueryException	{
		try
		{
			if (this.zipOut != null)
				this.zipOut.close();
		}
		catch (IOException ex)
		{
			if (!fail)
				throw new XQueryException(ex);
		}
		finally
		{
			this.zipOut = null;
			if (this.createdTmpFile)
				this.tmp.delete();
			// Only if we created a file, and the file close
			// call failed, delete the file we created
			else if (fail && this.autoCreatedFile)
				this.file.delete();
		}
	}
	
	/**
	 * Entries default to DEFLATED at the default level until setCompressionLevel changes it.
	 */
	private ZipOutputStream createZipOutputStream(File uriFile) throws IOException	{
		ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(uriFile));
		zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
		zipOutputStream.setLevel(Deflater.DEFAULT_COMPRESSION);
		return zipOutputStream;
	}

	private static URI createURI(String uri) throws XQueryException	{
		try
		{
			return new URI(uri);
		}
		catch (URISyntaxException ex)
		{
			throw new XQueryException(ex);
		}
	}

	/**
	 * Forwards writes to zipOut for the current entry. closed starts true, so the close in the
	 * first writeNextEntry call does nothing.
	 */
	private class ZipEntryOutputStream extends OutputStream	{
		public void close() throws IOException
		{
			if (this.closed)
				return;
			this.closed = true;
			ZipFileWriter.this.zipOut.closeEntry();
			
			if (this.closeZipFile)
			{
				try
				{
					ZipFileWriter.this.close();
				}
				catch (XQueryException ex)
				{
					// OutputStream.close may only throw IOException, so only the raw message is
					// carried over.
					throw new IOException(ex.getRawMessage());
				}
			}
		}

		public void flush() throws IOException
		{
			ZipFileWriter.this.zipOut.flush();
		}

		public void write(byte[] buf, int offset, int len) throws IOException
		{
			ZipFileWriter.this.zipOut.write(buf, offset, len);
		}
		
		public void write(byte[] buf) throws IOException
		{
			ZipFileWriter.this.zipOut.write(buf);
		}

		public void write(int b) throws IOException
		{
			ZipFileWriter.this.zipOut.write(b);
		}

		ZipEntry zipEntry;
		boolean closed = true;
		boolean closeZipFile = false;
	}

	private File file;
	private File tmp;
	private ZipOutputStream zipOut;
	private boolean createdTmpFile;
	private boolean autoCreatedFile;
	private Set addedZipEntries;
	private ZipEntryOutputStream zipEntryOut = new ZipEntryOutputStream();
}
