package com.garnetor.transport.dime;

import com.garnetor.transport.util.Headers;

import java.io.IOException;
import java.util.Set;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;

/**
 * InputMessage wrapper that interprets a DIME encoded message
 * (content type application/dime) and exposes its records as parts
 * of a multipart message.
 */
public class DIMEInputMessage extends InputMessageWrapper {

    private static final int MAX_ID_LENGTH = 2048;
    private static final int MAX_TYPE_LENGTH = 2048;
    
    // is this a DIME message
    private boolean dimeMessage = false;

    /**
     * Fixed part of every record header: flags, type_t, three 16-bit lengths and a 32-bit data
     * length.
     */
    private static final int MIN_HEADER_LENGTH = 12;
    private byte[] header = new byte[MIN_HEADER_LENGTH];

    // data length and padding of the current record
    private int dataLength = 0;
    private int dataPadding = 0;
    
    // state flags
    private boolean moreChunks = false;
    /**
     * Set from the ME flag; once true, any further record header is rejected and end of stream
     * becomes a normal end.
     */
    private boolean messageEnd = false;
    /**
     * True until the first record is read; that record must carry MB and no later one may.
     */
    private boolean messageBeginning = true;

    // headers to be stored for each part separately
    private Headers headers;

    // are we in the main part
    private boolean mainPart = true;
    
    // take multipart type
    private String multipartType;

    public DIMEInputMessage(InputMessage wrapped) {
        super(wrapped);

    }    
    
    public Set getHeaderNames() throws IOException {
        if (dimeMessage && !mainPart) {
            return headers.getNames();
        }
        return super.getHeaderNames();
    }
    
    public String getContentType() throws IOException {
        if (dimeMessage && !mainPart) {
            return headers.get(DIMEDefs.CONTENT_TYPE);
        }        
        return super.getContentType();
    }
    
    public String getStringHeader(String name) throws IOException {
        if (!dimeMessage || mainPart) {
            return super.getStringHeader(name);
        }
        String localHeader = headers.get(name);
        if (localHeader != null) {
            return localHeader;
        }
        return super.getStringHeader(name);
    }
    
    public int getIntHeader(String name) throws IOException {
        if (dimeMessage && !mainPart) {
            return headers.getInt(name);
        }        
        return super.getIntHeader(name);
    }
    
    public long getDateHeader(String name) throws IOException {
        if (dimeMessage && !mainPart) {
            return headers.getDate(name);
        }        
        return super.getDateHeader(name);
    }
    
    /**
     * Detection runs here and is cached, so the DIME branches in the other methods only take
     * effect after this method has been called once.
     */
    public String getMultipartType() throws IOException {
        if (multipartType != null) {
            return multipartType;
        }
        multipartType = super.getMultipartType();
        final String ct = (multipartType != null ? multipartType : super.getContentType());                
        dimeMessage = "application/dime".equalsIgnoreCase(ct);
        if (dimeMessage) {
            // only 3 headers supported in record header
            headers = new Headers(3);
            multipartType = ct;
        }
        return multipartType;
    }
    
    public boolean nextPart() throws IOException {                
        if (!dimeMessage) {
            return super.nextPart();
        }
        // Continuation chunks of the current record are skipped until a header without CF is read;
        // each pass throws away the rest of one chunk.
        do {
            if (!moreChunks) {               
                // Skips what is left of the current record's DATA plus its padding so the stream
                // lines up on the next record header.
                blockingSkip(dataLength + dataPadding);
                headers.clear();
                // After the first record has been moved past, header lookups go to the record
                // headers and not the outer message.
                mainPart = false;                
                return readNextRecordHeader();
            }
            blockingSkip(dataLength + dataPadding);
            headers.clear();            
        } while (readNextRecordHeader());
        return false;
    }
               
    public int read(byte[] b) throws IOException {
        if (!dimeMessage) {
            return super.read(b);
        }
        return read(b, 0, b.length);
    }
    
    public int read(byte[] b, int off, int len) throws IOException {
        if (!dimeMessage) {
            return super.read(b, off, len);
        }
        int total = 0;            
        while (len > 0) {
            // Current chunk used up: a following chunk is read when CF was set, otherwise the
            // record ends here; -1 is returned only when nothing was copied in this call.
            if (dataLength == 0) {
                if (moreChunks) {
                    readNextChunk();
                } else if (total == 0) {
                    return -1;
                }                                                     
                if (dataLength == 0) {
                    return total;
                }
            }            
            int toRead = (len < dataLength ? len : dataLength);
            int read = super.read(b, off, toRead);             
            dataLength -= read;
            total += read;
            // A short read from the wrapped stream stops the loop so no extra blocking read is
            // made.
            if (read < toRead) {
                return total;
            } 
            len -= read;
            off += read;
        } 
        return total;
    }
    
    public int read() throws IOException {
        if (!dimeMessage) {
            return super.read();
        }
        if (dataLength == 0) {
            if (moreChunks) {                    
                readNextChunk();
            }
            if (dataLength == 0) {                    
                return -1;
            }
        }
        // Decremented before the read; an end of stream here is treated as an error and never
        // returned as -1.
        dataLength--;
        int data = super.read();            
        if (data < 0) {
            throw new IOException("Premature message end (reading DATA)");
        }
        return data;        
    }    
    
    public long skip(long n) throws IOException {
        if (!dimeMessage) {
            return super.skip(n);
        }
        // Skipping is limited to the current chunk and never reaches the padding or the next
        // header.
        if (n > dataLength) {
            n = dataLength;
        }
        final long skipped = blockingSkip(n);            
        dataLength -= skipped;
        return skipped;
    }    
    
    private int blockingRead(byte[] b, int off, int len) throws IOException 
    {
       int toRead = len;
       while (toRead > 0) {
          int l = super.read(b, off, toRead);
          // Returns the negative value at end of stream, even when some bytes were already read.
          if (l < 0) return l;
          toRead -= l;
          off += l;
       }
       return len;
    }

    private long blockingSkip(long len) throws IOException {
       long toSkip = len;
       while (toSkip > 0) {
          // A skip of 0 falls back to a single read, so end of stream is detected here.
          long l = super.skip(toSkip);
          if (l < 0) return l;
          if (l == 0) {
             if (super.read() < 0) {
                throw new IOException("Premature message end (skipping)");
             }
             l = 1;
          }
          toSkip -= l;
       }
       return len;
    }    
        
    /**
     * Read 4 bytes in big endian order as integer value. 
     */
    private int read32(byte[] src, int offset) {
        // Example: bytes 00 00 01 02 give 258.
        int i = (( src[offset++] & 0xff) << 8 | src[offset++] & 0xff) << 8 | src[offset++] & 0xff;
        return ((i << 8) | src[offset] & 0xff);        
    }
    
    /**
     * Read 2 bytes in big endian order as integer value. 
     */
    private int read16(byte[] src, int offset) {
        return ((src[offset++] & 0xff) << 8) | src[offset] & 0xff;
    }
    
    /**
     * Skip padding after specified length according to multiplication of 4 bytes rule
     * and requirements by DIME specification 1.0.
     */
    private void skipPadding(long len) throws IOException {
        // Rounds up to a multiple of 4, e.g. 5 gives 8 and 8 stays 8; a length of 0 gives 0.
        final long len32 = ((len - 1l) | 3l) + 1l;
        if ((len32 > len) && (blockingSkip(len32 - len) < 0l)) {
            throw new IOException("Incomplete DIME record (skipping padding bytes)");
        }
    }
    
    /**
     * Read the next chunk header. Skip the remaining data and padding of the
     * current chunk first.
     */
    private boolean readNextChunk() throws IOException {        
        blockingSkip(dataLength + dataPadding);
        return readNextRecordHeader();
    }                          
    
    /**
     * Read the next record header, skip the OPTIONS field if present and store
     * ID and TYPE to the part headers.
     * 
     * return  false if there is no more record after the message end.
     */
    private boolean readNextRecordHeader() throws IOException {                                        
        // read main header data
        if (blockingRead(header, 0, MIN_HEADER_LENGTH) < 0) {
            // premature message end after all
            if (!messageEnd) {
                throw new IOException("Missing or incomplete DIME record header");
            }   
            return false;
        }            
        
        if (messageEnd) {
            throw new IOException("DIME record after message end occured");
        }
        
        // version check
        if ((header[DIMEDefs.REC_FLAGS] & DIMEDefs.FL_VERSION_MASK) != DIMEDefs.FL_VERSION_10) {
            throw new IOException("Incorrect DIME header version, message corrupt");
        }
        
        // reserved flags check
        if ((header[DIMEDefs.REC_TYPE_T] & DIMEDefs.FL_RESERVED_MASK) != 0) {
            throw new IOException("Reserved bits in DIME header not zero, message corrupt");
        }
                
        // read header data length fields
        final int optionsLength = read16(header, DIMEDefs.REC_OPTIONS_LENGTH);
        final int idLength = read16(header, DIMEDefs.REC_ID_LENGTH);
        final int typeLength = read16(header, DIMEDefs.REC_TYPE_LENGTH);                                            
        
        // type_t field shall be set only in first chunk
        if (moreChunks) {
            if ((header[DIMEDefs.REC_TYPE_T] & DIMEDefs.FL_TYPE_T_MASK) == 0) {
                if ((optionsLength > 0) || (idLength > 0) || (typeLength > 0)) {
                    throw new IOException("OPTIONS / ID / TYPE filed found in middle / last chunk, message corrupt");
                }
            }            
        }                
        // check for MB flag consistency and read ME and CF flags
        if ((header[DIMEDefs.REC_FLAGS] & DIMEDefs.FL_MB) != 0) {
            if (!messageBeginning) {
                throw new IOException("Second record with MB flag set occured, message corrupt");
            }
            messageBeginning = false;
        } else if (messageBeginning) {
            throw new IOException("First record has MB flag clear, message corrupt");
        }                
        // Flags are kept for the record just read; moreChunks tells read() and nextPart() whether
        // another chunk follows.
        moreChunks = (header[DIMEDefs.REC_FLAGS] & DIMEDefs.FL_CF) != 0;
        messageEnd = (header[DIMEDefs.REC_FLAGS] & DIMEDefs.FL_ME) != 0;                
                        
        // skip OPTIONS field if present
        if (blockingSkip(optionsLength) < 0) {
            throw new IOException("Incomplete DIME record header (reading OPTIONS)");
        }
        
        // read ID if present and populate headers
        if (idLength > 0) {
            // The 16-bit length field would allow 65535; this limit bounds the buffer allocated
            // from untrusted input.
            if (idLength > MAX_ID_LENGTH) {
                throw new IOException("Maximum ID length (" + MAX_ID_LENGTH + " octets) exceeded - was " 
                    + idLength + " octets");
            }
            byte[] idBytes = new byte[idLength];
            if (blockingRead(idBytes, 0, idLength) < 0) {
                throw new IOException("Incomplete DIME record header (reading ID)");
            }
            // skip padding to 4 bytes according to nearest higher divisor rule
            skipPadding(idLength);                                   
            // Decoded with the platform default charset; the ID serves as both Content-ID and
            // Content-Location.
            final String contentId = new String(idBytes);
            headers.set(DIMEDefs.CONTENT_ID, contentId);
            headers.set(DIMEDefs.CONTENT_LOCATION, contentId);
        }
        // read TYPE length bytes
        if (typeLength > 0) {
            if (typeLength > MAX_TYPE_LENGTH) {
                throw new IOException("Maximum TYPE length (" + MAX_TYPE_LENGTH + " octets) exceeded - was " 
                    + typeLength + " octets");
            }            
            byte[] typeBytes = new byte[typeLength];
            if (blockingRead(typeBytes, 0, typeLength) < 0) {
                throw new IOException("Incomplete DIME record header (reading TYPE)");
            }
            // skip padding to 4 bytes according to nearest higher divisor rule
            skipPadding(typeLength);
            headers.set(DIMEDefs.CONTENT_TYPE, new String(typeBytes));
        }               
                        
        // Read as a signed int, so a length of 2^31 or more comes out negative.
        dataLength = read32(header, DIMEDefs.REC_DATA_LENGTH);
        // Padding to the next multiple of 4, e.g. length 5 gives 3 and 0 gives 0.
        dataPadding = ((dataLength - 1) | 3) + 1 - dataLength;                        
        
        return true;
    }
}
