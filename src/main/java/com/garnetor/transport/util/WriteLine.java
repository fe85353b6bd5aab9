package com.garnetor.transport.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class provides access to some 'primitive' data writing methods. These methods allow efficient
 * exchange of textual data c.q. the CR (carriage return) / LF (line feed) combinations used in frames and such.
 */
public class WriteLine
{
	/**
	 * The maximum size we allow for a line written with a CR/LF.
	 */
	public static int MAX_LINE_LENGTH = 65536;

	/**
	 * The actual CR character.
	 */
	public static byte CR = (byte)13;

	/**
	 * The actual LF character.
	 */
	public static byte LF = (byte)10;

	/**
	 * A line end combination of CRLF which is used all over the place.
	 */
	public static byte[] CRLF = new byte[]{CR, LF};

	/**
	 * The colon character used to separate header fields and values.
	 */
	public static byte COLON = (byte)':';

	/**
	 * The space (or SP) character.
	 */
	public static byte SP = (byte)' ';

	protected OutputStream output;
	public byte[] buffer;

	/**
	 * Creates a new <code>WriteLine</code> instance using the given <code>OutputStream</code>.
	 * @param anOutputStream The <code>OutputStream</code> this writer will use.
	 */
	public WriteLine(OutputStream anOutputStream)
	{
		output = anOutputStream;
		// The buffer grows on demand up to MAX_LINE_LENGTH - 1 bytes and is never shrunk.
		buffer = new byte[256]; // start withsomething reasonably small. We can resize.
	}

	public void setOutputStream(OutputStream newOutputStream)
	{
		output = newOutputStream;
	}

	public OutputStream getOutputStream()
	{
		return output;
	}

	/**
	 * Writes a <code>String</code>. The parameter <code>aCRLF</code> indicates whether or not a CR/LF should
	 * be appended at the end of the <code>aString</code>. Only the low byte of each character is written.
	 * @param aString The <code>String</code> to write to the stream.
	 * @param aCRLF How to handle the CR/LF.
	 * @exception IOException If the <code>aString</code> is too long.
	 */
	public void write(String aString, boolean aCRLF) throws IOException
	{
		int l = aString.length();
		if (aCRLF)
		{
			l += 2; // CR LF
		}

		// The buffer must hold the characters plus the optional CR/LF before anything is copied
		// into it.
		checkBuffer(l);

		aString.getBytes(0, aString.length(), buffer, 0);

		if (aCRLF)
		{
			buffer[l - 2] = CR;
			buffer[l - 1] = LF;
		}

		// The buffer may be larger than this line, so only the first l bytes are written.
		output.write(buffer, 0, l);
	}

	/**
	 * Writes a byte array. The parameter <code>aCRLF</code> indicates whether or not a CR/LF should
	 * be appended after the bytes. A <code>null</code> array writes nothing but the optional CR/LF.
	 * @param aString The bytes to write to the stream.
	 * @param aCRLF How to handle the CR/LF.
	 * @exception IOException If writing to the stream fails.
	 */
	public void write(byte[] aString, boolean aCRLF) throws IOException
	{
		if (aString!=null)
			output.write(aString);
		if (aCRLF)
			output.write(CRLF);
	}

	/**
	 * Writes an HTTP header line. This means that <code>aVariable</code> is written, followed by a colon and
	 * a space, followed by the <code>aValue</code> and closing with the combination CR/LF. For every CR/LF
	 * in <code>aValue</code> a further header line with the same <code>aVariable</code> is started.
	 * @param aVariable The variable section.
	 * @param aValue The value section.
	 * @exception IOException If the input <code>String</code> is too long.
	 */
	public void writeHeader(String aVariable, String aValue) throws IOException
	{
		// Room for the name followed by ": ".
		checkBuffer(aVariable.length() + 2);
		
		int lastCrLf = 0;
		// Without any CR/LF in the value, the whole value is a single segment.
		int foundCrlf = aValue.indexOf("\r\n", lastCrLf);
		if (foundCrlf == -1)
			foundCrlf = aValue.length();

		
		do
		{
			// Write the variable part.
			
			aVariable.getBytes(0, aVariable.length(), buffer, 0);
			buffer[aVariable.length()] = COLON;
			buffer[aVariable.length() + 1] = SP;
	
			// The value part below reuses the buffer from index 0, so the name is copied in again
			// on every pass.
			output.write(buffer, 0, aVariable.length() + 2);
	
			// Write the value part and the CR/LF.
			
			checkBuffer(foundCrlf - lastCrLf + 2);
			// Copies characters lastCrLf through foundCrlf - 1, leaving out the CR/LF itself.
			aValue.getBytes(lastCrLf, foundCrlf, buffer, 0);
			buffer[foundCrlf-lastCrLf] = CR;
			buffer[foundCrlf-lastCrLf + 1] = LF;
	
			output.write(buffer, 0, foundCrlf-lastCrLf+2);
			
			// Skips the two characters of the CR/LF that ended this segment.
			lastCrLf = foundCrlf + 2;
			foundCrlf = aValue.indexOf("\r\n", lastCrLf);
			if (foundCrlf == -1)
				foundCrlf = aValue.length();
		} while (lastCrLf < aValue.length());
	}

	/**
	 * Resizes the <code>buffer</code> instance variable if necessary. If <code>newSize</code> is not larger than the existing buffer, nothing is
	 * done. An <code>IOException</code> is thrown if the new size is not smaller than the <code>MAX_LINE_LENGTH</code> class variable.
	 * @param newSize The requested size for the buffer.
	 * @exception IOException If <code>newSize</code> is too large.
	 */
	private void checkBuffer(int newSize) throws IOException
	{
		if (buffer.length < newSize)
		{
			// The size limit is exclusive: a 65534-character string plus CR/LF needs 65536 bytes
			// and is rejected.
			if (newSize >= MAX_LINE_LENGTH)
			{
				throw new IOException("Line is too long - maximum size is " + MAX_LINE_LENGTH + " bytes");
			}

			// Old contents are not copied; every caller refills the buffer from index 0 after this
			// check.
			byte[] newBuffer = new byte[newSize];
			buffer = newBuffer;
		}
	}
}
