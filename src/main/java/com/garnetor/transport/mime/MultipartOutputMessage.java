package com.garnetor.transport.mime;

import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.WriteLine;

import java.io.IOException;

import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.OutputMessageWrapper;
import org.garnetor.wasp.types.MessageAttachment;

public class MultipartOutputMessage extends OutputMessageWrapper
{

	private static final String HEADER_CONTENT_ID = "content-id";

	private static final String HEADER_CONTENT_TYPE = "content-type";

	protected byte[] boundary = null;

	protected Headers headers;

	private WriteLine line;

	private boolean dirtyHeaders = false;

	private boolean rootPart = true;

	private String mpType = null;

	private StringBuffer mpBuffer;

	public MultipartOutputMessage(OutputMessage message)
	{
		super(message);
	}

    public void setContentType(String contentType)
    {
		// Until setMultipartType starts a multipart message, headers go straight to the wrapped
		// message.
		if (boundary == null)
		{
			// Default
			super.setContentType(contentType);
		}
		else
		{
			// Multipart
			headers.set(HEADER_CONTENT_TYPE, contentType);

			// Only the root part's content type is sent as the outer header, and only when no
			// multipart type is set; otherwise flushPart builds the outer content type.
			if (rootPart && mpType == null)
			{
				super.setContentType(contentType);
			}
		}
	}

	public void setIntHeader(String headerName, int headerValue)
	{
		if (boundary == null)
		{
			// Default
			super.setIntHeader(headerName, headerValue);
		}
		else
		{
			// Multipart
			headers.set(headerName, String.valueOf(headerValue));

		}
	}

	public void setDateHeader(String headerName, long headerValue)
	{
		if (boundary == null)
		{
			// Default
			super.setDateHeader(headerName, headerValue);
		}
		else
		{
			// Multipart
			headers.setDate(headerName, headerValue);
		}
	}

	public void setStringHeader(String headerName, String headerValue)
	{
		if (boundary == null)
		{
			// Default
			super.setStringHeader(headerName, headerValue);
		}
		else
		{
			// Multipart
			if (HEADER_CONTENT_ID.equalsIgnoreCase(headerName))
			{
				// Content-id is stored wrapped in angle brackets; MultipartInputMessage strips
				// them again when reading.
				headers.set(headerName, new StringBuffer().append("<").append(headerValue).append(">").toString());
			}
			else
			{
				headers.set(headerName, headerValue);
			}
		}
	}

	public void setMultipartType(String multipartType) throws IOException
	{
		if (multipartType == null)
		{
			// Default
			super.setMultipartType(multipartType);
			return;
		}

		String multipartTypeLC = multipartType.toLowerCase();

		if (multipartTypeLC.startsWith("multipart/"))
		{
			String boundaryStr = MimeUtils.generateMultipartBoundary();
			boundary = new byte[boundaryStr.length()];
			// This String.getBytes overload keeps the low byte of each char, which is enough for
			// the ASCII boundary text.
			boundaryStr.getBytes(0, boundaryStr.length(), boundary, 0);

			super.setStringHeader("MIME-version", "1.0");

			if (headers == null)
			{
				headers = new Headers(13);
			}
			else
			{
				headers.clear();
			}
			// The first part's headers are written lazily, on the first write, nextPart or close.
			dirtyHeaders = true;

			mpType = multipartType;
		}
		else
		{
			super.setMultipartType(multipartType);
		}
	}

	public void nextPart() throws IOException
	{
		if (boundary != null)
		{
			// A part that received headers but no body still gets its boundary and headers written
			// here.
			if (dirtyHeaders)
			{
				flushPart();
			}
			dirtyHeaders = true;
			rootPart = false;
		}

		super.nextPart();
	}

	private void flushPart() throws IOException
	{
		if (rootPart)
		{
			// Ensure the root part has a content id
			String ctype;
			String contentId = headers.get(HEADER_CONTENT_ID);
			if (contentId == null)
            {
                contentId = (new MessageAttachment()).getContentId();
				setStringHeader(HEADER_CONTENT_ID, contentId);

				// The value is read back so the start parameter gets the bracketed form.
				contentId = headers.get(HEADER_CONTENT_ID);
			}

			// Resolve content type
			mpBuffer = new StringBuffer(255);
			mpBuffer.append(mpType);
			mpBuffer.append("; boundary=");
			mpBuffer.append(new String(boundary, 0, 0, boundary.length));
			ctype = headers.get(HEADER_CONTENT_TYPE);
			if (ctype != null)
            {
                mpBuffer.append("; type=\"");
				// Only the media type is kept in the type parameter; its own parameters are cut
				// off at the first ';'.
				int index = ctype.indexOf(';');
				if (index != -1)
				{
					ctype = ctype.substring(0, index);
				}
				mpBuffer.append(ctype);
				mpBuffer.append('"');
			}
			mpBuffer.append("; start=\"");
			mpBuffer.append(contentId);
			mpBuffer.append('"');

			// The outer content type must be set before any body bytes are written, which is why
			// this runs at the first flush.
			super.setContentType(mpBuffer.toString());
			mpBuffer = null;
		}

		// Boundary
		super.write(13); // 13 is the ASCII code for CR
		super.write(10); // 10 is the ASCII code for LF
		super.write(45); // 45 is the code for '-' in ASCII
		super.write(45); // 45 is the code for '-' in ASCII

		super.write(boundary);
		super.write(13); // 13 is the ASCII code for CR
		super.write(10); // 10 is the ASCII code for LF

		if (line == null)
		{
			line = new WriteLine(getWrappedMessage());
		}
		// Headers are written to the wrapped message, not through this wrapper, so writing them
		// does not start another flush.
		headers.write(line);

		headers.clear();

		dirtyHeaders = false;
	}

	public void write(byte[] b) throws IOException
	{
		if (dirtyHeaders)
		{
			flushPart();
		}

		super.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if (dirtyHeaders)
		{
			flushPart();
		}

		super.write(b, off, len);
	}

	public void write(int b) throws IOException
	{
		if (dirtyHeaders)
		{
			flushPart();
		}

		super.write(b);
	}

	public void close() throws IOException
    {

        if (dirtyHeaders)
        {
            flushPart();
        }

        if (boundary != null)
        {

            // Final boundary
            getWrappedStream().write(13); // 13 is the ASCII code for CR
            getWrappedStream().write(10); // 10 is the ASCII code for LF
            getWrappedStream().write(45); // 45 is the code for '-' in ASCII
            getWrappedStream().write(45); // 45 is the code for '-' in ASCII

            getWrappedStream().write(boundary);

            getWrappedStream().write(45); // 45 is the code for '-' in ASCII
            getWrappedStream().write(45); // 45 is the code for '-' in ASCII
            getWrappedStream().write(13); // 13 is the ASCII code for CR
            getWrappedStream().write(10); // 10 is the ASCII code for LF

            // Clearing boundary makes a second close write no extra delimiter.
            boundary = null;
			rootPart = false;
		}

		getWrappedStream().close();
	}

}
