/*
 * Wraps a Reader, passing every call through while copying each character read into a buffer, and
 * logs the whole buffer when a read reports end of stream. The buffer is never cleared, so each
 * read returning -1 logs everything read so far again. Skipped text is not recorded, text read
 * again after reset is recorded twice, and close logs nothing.
 */
package com.ellefen.xquery.spy.ddxq3;

import java.io.IOException;
import java.io.Reader;

public class SpyReader extends Reader {
	private Reader reader;
	private Logger logger;
	private StringBuffer buffer;

	public SpyReader(Logger logger, Reader reader) {
		this.logger = logger;
		this.reader = reader;   
		buffer = new StringBuffer();
	}

	public void close() throws IOException {
		reader.close();
	}

	public void mark(int readAheadLimit) throws IOException {
		reader.mark(readAheadLimit);
	}

	public boolean markSupported() {
		return reader.markSupported();
	}

	public int read() throws IOException {
		int c = reader.read();
		
		if (c != -1) {
            // Any result other than -1 is one character; -1 marks the end and triggers the log.
            String value = new String(String.valueOf((char) c));
			buffer.append(value);
		} else {
			log();
		}

		return c;
	}

	public int read(char[] cbuf) throws IOException {
		int length = reader.read(cbuf);
		
		if(length != -1) {
			String value = new String(cbuf, 0, length);
		        buffer.append(value);
		}
		else {
			log();
		}
		
		return length;
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		int length = reader.read(cbuf, off, len);
		
		if(length != -1) {
			// Copies from off, not 0, because the wrapped reader filled cbuf starting there.
			String value = new String(cbuf, off, length);
		        buffer.append(value);
		}
		else {
			log();
		}
		
		return length;
	}

	public boolean ready() throws IOException {
		return reader.ready();
	}

	public void reset() throws IOException {
		reader.reset();
	}

	public long skip(long n) throws IOException {
		return reader.skip(n);
	}
  
	private void log() {
		logger.logLn(buffer.toString());
	}
}
