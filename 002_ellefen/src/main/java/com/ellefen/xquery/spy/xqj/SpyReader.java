/*
 * Wraps a Reader, copies every character returned by the read methods into a buffer, and when a
 * read reports end of stream with -1 hands the whole buffered text to the logger in one logLn
 * call. Skip, mark and reset only delegate and do not change the buffer.
 */
package com.ellefen.xquery.spy.xqj;

import java.io.IOException;
import java.io.Reader;

public class SpyReader extends Reader {
	private Reader reader;
	private Logger logger;
	/**
	 * Never cleared, so each end-of-stream read logs everything read so far.
	 */
	private StringBuffer buffer;
	
	public SpyReader(Logger logger, Reader reader) {
		this.logger = logger;
		this.reader = reader;
		this.buffer = new StringBuffer();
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
			String str = new String(String.valueOf((char) c));
			buffer.append(str);
		} else {
			log();
		}
		return c;
		
	}

	public int read(char[] charArray) throws IOException {
		int n = reader.read(charArray);
		if (n != -1) {
			String str = new String(charArray, 0, n);
			buffer.append(str);
		} else {
			log();
		}
		return n;
	}

	/**
	 * end is passed on as the count; the n characters read are taken from offset start.
	 */
	public int read(char[] charArray, int start, int end) throws IOException {
		int n = reader.read(charArray, start, end);
		if (n != -1) {
			String str = new String(charArray, start, n);
			buffer.append(str);
		} else {
			log();
		}
		return n;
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
