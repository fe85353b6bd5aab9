package com.garnetor.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
  * An input stream that wraps another stream and can optionally cache its whole content.
  */
public class CachedStream
	extends InputStream
{
	/**
	 * addReference is called once from the constructor and removeReference at most once, from the
	 * first close().
	 */
	public static interface UnderlyingStreamCloser
	{
		public void addReference(InputStream wrappedStream);
		public void removeReference(InputStream wrappedStream) throws IOException;
	}
	
	InputStream wrappedStream;
	UnderlyingStreamCloser closer;

	static final int BUFFER_RESIZE = 2048;
	static final int INITIAL_BUFFER_SIZE = 2048;

	/**
	  * Constructor for a CachedStream instance. The <code>InputStream</code> supplied in <code>wrappedStream</code> will
	  * be the one from which the bytes will be read. To read the whole stream in advance, use the
	  * <code>fillCache</code> method.
	  * @param wrappedStream The <code>InputStream</code> that will be the wrapped stream.
	  * @param closer Object that gets notified when we want to close the stream.
	  * @see #fillCache()
	  */
	public CachedStream(InputStream wrappedStream, UnderlyingStreamCloser closer)
	{
		this.wrappedStream = wrappedStream;
		this.closer = closer;
		// This constructor needs a non-null closer, otherwise it throws NullPointerException.
		closer.addReference(this.wrappedStream);
	}

	/**
	  * Constructor for a CachedStream instance. The <code>InputStream</code> supplied in <code>wrappedStream</code> will
	  * be the one from which the bytes will be read. To read the whole stream in advance, use the
	  * <code>fillCache</code> method.
	  * @param wrappedStream The <code>InputStream</code> that will be the wrapped stream.
	  * @see #fillCache()
	  */
	public CachedStream(InputStream wrappedStream)
	{
		// Without a closer, close() does nothing to the wrapped stream.
		this.wrappedStream = wrappedStream;
	}

	/**
	  * This method gives us an optional precaching capability. We will completely read the stream set in the
	  * constructor method and store it away for usage at a later time. We're creating a 'cached' version
	  * of our intial stream.
	  */
	public void fillCache() throws IOException
	{
		// We need some kind of buffer to read stuff into.

		byte[] buffer = new byte[INITIAL_BUFFER_SIZE];

		int bytesRead = 0;
		int totalBytesRead = 0;

		// We keep reading chunks into our buffer. If it's full,
		// we resize and keep copying.

		while ((bytesRead = wrappedStream.read(buffer, totalBytesRead, buffer.length - totalBytesRead)) >= 0)
		{			
			totalBytesRead += bytesRead;

			// Growing once the buffer is full keeps the requested length above zero; a zero-length
			// read returns 0 and the loop would never end.
			if (totalBytesRead >= buffer.length)
			{
				// Resize and copy.
				
				byte[] newBuffer = new byte[buffer.length + BUFFER_RESIZE];
				System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
				buffer = newBuffer;
			}
		}

		// We have the stream as a byte[] now. Convert it into a new ByteArrayInputStream.
		// The old wrappedStream instance variable should become orphaned.

		close();
		// Only the bytes actually read are exposed, and the new stream supports mark and reset.
		wrappedStream = new ByteArrayInputStream(buffer, 0, totalBytesRead);
	}
	
	public int available() throws IOException
	{
		return wrappedStream.available();
	}

	/**
	 * The wrapped stream is never closed directly; only the closer is told, and only once.
	 */
	public void close() throws IOException
	{
		if (closer != null)
		{
			closer.removeReference(wrappedStream);
			closer = null;
		}
	}

	public void mark(int readlimit)
	{
		wrappedStream.mark(readlimit);
	}

	public boolean markSupported()
	{
		return wrappedStream.markSupported();
	}

	public int read() throws IOException
	{
		return wrappedStream.read();
	}

	public int read(byte[] b) throws IOException
	{
		return wrappedStream.read(b);
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		return wrappedStream.read(b, off, len);
	}

	public void reset() throws IOException
	{
		wrappedStream.reset();
	}

	public long skip(long n) throws IOException
	{
		return wrappedStream.skip(n);
	}
}
