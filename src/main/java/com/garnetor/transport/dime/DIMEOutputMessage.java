/*
 * Encodes the parts written through an outgoing message as DIME records when the multipart type is
 * application/dime, and passes each call to the wrapped message otherwise. Part headers set by the
 * caller are held as ID and TYPE until the first data byte, a part switch or close, then placed
 * after the 12-byte fixed header of one 4096-byte buffer. Data fills that buffer: a full buffer
 * goes out as a chunk with CF set, nextPart ends a record, and close ends the last one with ME.
 * setMultipartType must come first, since it allocates the buffer the DIME paths use.
 */
package com.garnetor.transport.dime;

import com.garnetor.transport.util.Headers;

import java.io.IOException;

import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.OutputMessageWrapper;

/**
 * OutputMessage wrapper that implements DIME encoding of the parts
 * when a message of type application/dime is being written.
 */
public class DIMEOutputMessage extends OutputMessageWrapper {
    
    /**
     * Set only by setMultipartType and cleared by close; each public method uses it to choose
     * between DIME encoding and plain delegation.
     */
    private boolean dimeMessage = false;
           
    /**
     * Pending TYPE and ID for the next record header; headersToWrite marks that storeHeaders must
     * run before more data is buffered.
     */
    private String type;
    private String id;
    private boolean headersToWrite = false;
    
    /**
     * A record reaching this many bytes, header included, is flushed as a chunk.
     */
    private static final int MAX_REC_LENGTH = 4096;
    private byte[] record;
    /**
     * The difference between recLength and headerLength is the DATA_LENGTH written, since
     * headerLength marks where data begins.
     */
    private int recLength = 0;
    private static final int MIN_HEADER_LENGTH = 12;
    private int headerLength = 0;
    
    /**
     * Twelve bytes with only the version bits set and every length field at zero.
     */
    private static final byte[] EMPTY_RECORD_HEADER = 
        { DIMEDefs.FL_VERSION_10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; 
    			
    /**
     * Source of the at most three zero bytes that pad a field or record to a 4-byte boundary.
     */
    private static final byte[] ZERO_PADDING = { 0, 0, 0, 0 };            
            
    
    public DIMEOutputMessage(OutputMessage wrapped) {
        super(wrapped);
    }
    
    public void setContentType(String type) {
        if (dimeMessage) {
            this.type = type;
            headersToWrite = true;
        } else {
            super.setContentType(type);
        }
    }

    public void setIntHeader(String name, int value) {
        if (dimeMessage) {
            setStringHeader(name, String.valueOf(value));
        } else {
            super.setIntHeader(name, value);
        }
    }

    public void setDateHeader(String name, long value) {
        if (dimeMessage) {
            setStringHeader(name, Headers.createDate(value));
        } else {
            super.setDateHeader(name, value);
        }
    }
    
    public void setStringHeader(String name, String value) {
        if (dimeMessage) {
            // By Java precedence the && binds to the Content-Location test only, so Content-ID
            // always replaces the ID while Content-Location sets it only when none is pending.
            if ((DIMEDefs.CONTENT_ID.equalsIgnoreCase(name))
                || (DIMEDefs.CONTENT_LOCATION.equalsIgnoreCase(name)) && (id == null)) {
                // A bare value such as abc becomes cid:abc; a value already holding ':' or '/' is
                // kept as given.
                if ((value.indexOf(':') < 0) && (value.indexOf('/') < 0)) {
                    value = new StringBuffer().append("cid:").append(value).toString();
                }
                id = value;                
                headersToWrite = true;       
            } else if (DIMEDefs.CONTENT_TYPE.equalsIgnoreCase(name)) {
                type = value;                
                headersToWrite = true;
            }                        
        } else {
            super.setStringHeader(name, value);
        }            
    }            
    
    public void setMultipartType(String type) throws IOException {        
        dimeMessage = "application/dime".equals(type);
        if (dimeMessage) {
            // The buffer is allocated once and reused for every record.
            if (record == null) {
                record = new byte[MAX_REC_LENGTH];
                initRecord();
            }
            // main part = set MB bit
            record[DIMEDefs.REC_FLAGS] |= DIMEDefs.FL_MB;
            super.setContentType(type);
        } else {
            super.setMultipartType(type);
        }
    }
    
    public void nextPart() throws IOException {
        if (dimeMessage) {
            // Pending headers are stored first so that a part with no data still carries its ID
            // and TYPE; clearing CF marks this record as the part's last chunk.
            if (headersToWrite) {
                storeHeaders();
            }
            record[DIMEDefs.REC_FLAGS] &= ~DIMEDefs.FL_CF;            
            writeRecord();
        }
        super.nextPart();
    }
    
    public void write(byte[] b) throws IOException {
        if (dimeMessage) {
            write(b, 0, b.length);
        } else {
            super.write(b);
        }
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
        if (dimeMessage) {
            // Headers are stored only when data actually arrives, so an empty write keeps them
            // pending.
            if ((headersToWrite) && (len > 0)) {
                storeHeaders();
            }
            while (len > 0) {                
             // Flushing before the copy means a write that exactly fills the buffer leaves it held
             // until more data, nextPart or close decides its CF flag.
             if (recLength == MAX_REC_LENGTH) {                                 
                   writeChunk();                                            
             }
             int toWrite = len;                                 
             // Example: with recLength 4000 and len 200, 96 bytes are copied, then the next pass
             // flushes a chunk and copies the other 104 after a fresh 12-byte header.
             if (toWrite > MAX_REC_LENGTH - recLength) {
                 toWrite = MAX_REC_LENGTH - recLength;
             }                 
             System.arraycopy(b, off, record, recLength, toWrite);
             len -= toWrite;
             off += toWrite;
             recLength += toWrite;
          }
       } else {
          super.write(b, off, len);
       }
    }
    
    public void write(int b) throws IOException {
        if (dimeMessage) {
            if (headersToWrite) {
                storeHeaders();
            }
            if (recLength == MAX_REC_LENGTH) {                                 
                writeChunk();
            }
            record[recLength++] = (byte) (b & 0xFF);
        } else {
            super.write(b);
        }
    }
    
    public void close() throws IOException {
        if (dimeMessage) {
            if (headersToWrite) {
                storeHeaders();
            }
            // mark the last record with the ME flag
            record[DIMEDefs.REC_FLAGS] |= DIMEDefs.FL_ME;
            record[DIMEDefs.REC_FLAGS] &= ~DIMEDefs.FL_CF;
            writeRecord();
            getWrappedStream().close();
            // Later calls now go straight to the wrapped message.
            dimeMessage = false;
        } else {
            super.close();
        }
    }            
    
    /**
     * Store the ID and TYPE if exist to the chunk. Also encode which TYPE was stored.
     * Data length is set in writeRecord() method.
     */
    private void storeHeaders() {        
        store16(record, DIMEDefs.REC_OPTIONS_LENGTH, 0);
        // ID bytes go right after recLength; the header gets their unpadded length while recLength
        // advances by the padded one, so 9 bytes take 12.
        int length = storeString32(record, recLength, id);
        store16(record, DIMEDefs.REC_ID_LENGTH, length);
        recLength += padding32(length);
        id = null;
        length = 0;
        if ((type == null) || (type.length() == 0)) {
            record[DIMEDefs.REC_TYPE_T] = DIMEDefs.FL_TYPE_T_NONE;
        } else {
            length = storeString32(record, recLength, type);
            recLength += padding32(length);
            // Any ':' gives URI; otherwise exactly one '/' past the first character, as in
            // text/xml, gives media type, while /xml or a/b/c give unknown.
            if (type.indexOf(':') >= 0) {
                record[DIMEDefs.REC_TYPE_T] = DIMEDefs.FL_TYPE_T_URI;
            } else {
                int firstSlash = type.indexOf('/');
                if ((firstSlash <= 0) || (type.lastIndexOf('/') != firstSlash)) {
                    record[DIMEDefs.REC_TYPE_T] = DIMEDefs.FL_TYPE_T_UNKNOWN;                    
                } else {
                    record[DIMEDefs.REC_TYPE_T] = DIMEDefs.FL_TYPE_T_MEDIA_TYPE;
                }
            }
        }
        store16(record, DIMEDefs.REC_TYPE_LENGTH, length);
        type = null;
        // Everything before this offset is header, ID and TYPE, so writeRecord counts only later
        // bytes as data.
        headerLength = recLength;
        headersToWrite = false;
    }
    
    /**
     * Write the record as a chunk with the CF bit set and keep the CF bit set
     * in the fresh record for the following chunk.
     */
    private void writeChunk() throws IOException {
        // CF is set for this chunk and again after initRecord resets the flags, so the next record
        // also starts as a continuation until nextPart or close clears it.
        record[DIMEDefs.REC_FLAGS] |= DIMEDefs.FL_CF;        
        writeRecord();
        record[DIMEDefs.REC_FLAGS] |= DIMEDefs.FL_CF;
    }
    
    /**
     * Store the package size, write the package
     * and clean the package for future use.
     */
    private void writeRecord() throws IOException {
        // Example: a 12-byte header plus 5 data bytes gives DATA_LENGTH 5, gets 3 zero bytes of
        // padding and is written as 20 bytes.
        store32(record, DIMEDefs.REC_DATA_LENGTH, recLength - headerLength);                        
        final int recLength32 = padding32(recLength);
        if (recLength32 > recLength) {            
            System.arraycopy(ZERO_PADDING, 0, record, recLength, recLength32 - recLength);
        }         
        super.write(record, 0, recLength32);
        initRecord();
    }

    /**
     * Initialize the empty record with default values.
     */
    private void initRecord() {
        // Offset 12 is where ID, TYPE and data begin.
        recLength = DIMEDefs.REC_DATA_LENGTH + 4;
        headerLength = recLength;
        System.arraycopy(EMPTY_RECORD_HEADER, 0, record, 0, headerLength);
        // Resetting the flags drops MB, ME and CF, so only the record built before the first flush
        // keeps the MB bit from setMultipartType.
        record[DIMEDefs.REC_FLAGS] = DIMEDefs.FL_VERSION_10;
        record[DIMEDefs.REC_TYPE_T] = 0;                        
    }
    
    // storing msg in various format    
    private void store32(byte[] dst, int offset, int data) {
        // Big-endian: the most significant byte comes first.
        dst[offset++] = (byte) (data >>> 24);
        dst[offset++] = (byte) ((data >>> 16) & 0xFF);
        dst[offset++] = (byte) ((data >>> 8) & 0xFF);
        dst[offset++] = (byte) (data & 0xFF);
    }

    private void store16(byte[] dst, int offset, int data) {
        dst[offset++] = (byte) ((data >>> 8) & 0xFF);
        dst[offset++] = (byte) (data & 0xFF);
    }
    
    /**
     * Store string to the package and pad the space up to the divisor of 4.
     */
    private int storeString32(byte[] dst, int offset, String data) {
        int length = 0;
        if ((data != null) && (data.length() > 0)) {
            // getBytes uses the platform default charset, so the stored length counts encoded
            // bytes, not characters.
            byte[] bytes = data.getBytes();
            length = bytes.length;
            System.arraycopy(bytes, 0, dst, offset, length);
            final int length32 = padding32(length);
            if (length32 > length) {
                System.arraycopy(ZERO_PADDING, 0, dst, offset + length, length32 - length);
            }
        }
        return length;
    }
    
    /**
     * Take the actual offset length and return the correct pad up offset to length
     * divisible by 4.
     */
    private static int padding32(int length) {
        // Rounds up to a multiple of 4: 5 gives 8, 8 stays 8, and 0 gives 0 because -1 | 3 is -1.
        return ((length - 1) | 3) + 1;
    }
           
}
