/*
 * Buffers one MIME part of an incoming message so that it can be read more than once. The input is
 * pulled in 2048-byte chunks into a growing in-memory array. Once memoryLimit chunks are held,
 * they are written to a temporary file and the array is reused from the start. Each
 * CachedInputStream keeps its own byte position and asks readChunk for chunks by index; readChunk
 * reads ahead from the message as needed and serves each chunk from memory or from the file. In
 * XML-only mode the raw message is handed out instead and nothing is cached. Instances are pooled:
 * initInput prepares one, and release clears its state and returns it to the pool.
 */
package com.ixretia.wasp.soap;

import com.garnetor.util.Pool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Set;

import org.garnetor.transport.InputMessage;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.soap.MessagePart;

/**
 * Specific implementation of the {@link MessagePart} interface.
 * The implementation is based on automatic buffering the source
 * {@link InputMessage} during the parsing phase. See {@link MessageSourceImpl}.
 * When this object is released it removes the buffered data.
 */
public class MessagePartImpl implements MessagePart {
    private InputMessage iMessage;
    private MimeHeadersSourceImpl headers = new MimeHeadersSourceImpl();
    /**
     * Chunk size in bytes; a chunk index maps to the byte offset index * 2048, both in the cache
     * and in the file.
     */
    private static int readChunkSize = 2048;
    private static int defaultMemoryLimit = 1024; //chunks to keep in memory before switching to file

    /**
     * Capacity of cache, counted in chunks; it doubles up to memoryLimit and is not reset by
     * release, so a pooled instance keeps its larger array.
     */
    private int currentCacheSize = 10;
    private byte[] cache = new byte[currentCacheSize * readChunkSize];

    /**
     * Number of complete chunks now in cache, counted from inMemoryCacheBegin; a final partial
     * chunk sits at this index without being counted.
     */
    private int inMemoryPointer;
    /**
     * Size of the most recent chunk: -1 before any read, 2048 after a full chunk, and a smaller
     * value (possibly 0) once the message has ended.
     */
    private int lastChunk = -1;
    /**
     * Index of the first chunk held in cache; every earlier chunk lives in the temporary file at
     * index * 2048.
     */
    private int inMemoryCacheBegin;

    private RandomAccessFile file;
    private File fileName;
    private boolean onlyXmlPart;

    private int memoryLimit = defaultMemoryLimit;

    private Pool pool;
    private boolean xmlPart;

    StreamCloseListener closer;
	/**
	 * ContentLocation headers in low case.
	 */
	private static final String CONTENT_LOCATION_HEADER_LC = "Content-Location".toLowerCase();
	private static final String CONTENT_ID_HEADER_LC = "Content-Id".toLowerCase();

    protected MessagePartImpl() {
    }

    /**
    * Temporaly cached data is stored in memory special memory cache that segments the data into memory chunks of 2KB each.
    * By default up to 2MB is kept in memory before further data is dumped into temporary file.
     * When the data is released, the file is removed
    */
    public void initInput(InputMessage mime, StreamCloseListener closer) {
        this.iMessage = mime;
        this.closer = closer;
		headers.clear();
		try {
			// The header parsing mode depends on onlyXmlPart, so setOnlyXmlPart must be called
			// before initInput to take effect; the IOException is wrapped because this method
			// declares none.
			headers.init(mime, !onlyXmlPart);
		} catch (IOException e) {
			throw new RuntimeWrappedException(e);
		}
    }

	public void setCloser(StreamCloseListener closer) {
		this.closer = closer;
	}

    public InputStream getInputStream() throws IOException {
       // In XML-only mode the message stream itself is returned, so it can be consumed only once;
       // otherwise each call gets a new stream that starts at byte 0 over the shared cache.
       if (onlyXmlPart) {
           return iMessage;
       } else {
	       return new CachedInputStream(this, closer, getContentId(), getContentLocation());
       }
    }

	public OutputStream getOutputStream() throws IOException {
		return null;
	}
	/**
	 * Returns the Content-Location for this attachment
	 */
	public String getContentLocation() throws IOException {
	    return headers.getMimeHeader(CONTENT_LOCATION_HEADER_LC);
	}
	/**
	 * Returns the Content-Id for this attachment
	 */
	public String getContentId() throws IOException {
	    return (headers.getMimeHeader(CONTENT_ID_HEADER_LC));
	}

    public String getName() {
	return null;
    }

    /**
     * Deletes all internal data.
     */
    public synchronized void destroy() {
	// A temporary file exists only after data has spilled past memoryLimit; it is closed and
	// deleted here.
	if (file != null) {
	    try{
		file.close();
		file = null;
	    } catch (IOException ioe){}
	    fileName.delete();
	}
    }

    public void setOnlyXmlPart(boolean value) {
        this.onlyXmlPart = value;
    }

    public void setNoFillCache() {
        // Removes the spill limit, so every chunk stays in memory and no temporary file is
        // created; release restores the default.
        memoryLimit = Integer.MAX_VALUE;
    }

	public void release() {
		destroy();
        iMessage = null;
        inMemoryCacheBegin = 0;
        headers.clear();
        inMemoryPointer = 0;
        lastChunk = -1;
        onlyXmlPart = false;
        memoryLimit = defaultMemoryLimit;
		xmlPart = false;
        // The instance goes back to the pool only after its state has been reset; the cache array
        // and closer are kept.
        if (pool != null) pool.release(this);
	}

    public void setPool(Pool pool) {
        this.pool = pool;
    }

    /**
     * Reads the whole input into the cache and returns its byte length. Example: 3 full chunks
     * plus 100 bytes gives (0 + 3) * 2048 + 100 = 6244.
     */
    public int fillIn() throws IOException {
       // With chunk index Integer.MAX_VALUE, readChunk reads until the message ends and then
       // returns -1 before copying, so the null buffer is never touched. If the message ends
       // exactly on a chunk boundary, lastChunk is 0 and only full chunks are counted.
       readChunk(null, Integer.MAX_VALUE);
       return (inMemoryCacheBegin + inMemoryPointer)*readChunkSize + lastChunk;
    }

    /**
     * Copies chunk number off into b and returns its length, first reading more of the message if
     * that chunk is not cached yet; it returns -1 when off lies past the end. Chunks below
     * inMemoryCacheBegin come from the file and are reported as full.
     */
    synchronized int readChunk(byte[] b, int off) throws IOException {
       while(off >= inMemoryCacheBegin + inMemoryPointer) { //not filled yet
          int readed = readNextChunk();
          if (readed == -1) return -1;
          // The message ended before chunk off was completed, so off is either the partial last
          // chunk or lies beyond it.
          if (off >= inMemoryCacheBegin + inMemoryPointer && readed < readChunkSize)  {
             break;
          }
       }

       if (off >= inMemoryCacheBegin) { //in memory?
           if (off > inMemoryCacheBegin + inMemoryPointer) return -1; //out of cache..
           // Example: with 3 full chunks in memory and 100 trailing bytes, off 3 yields 100 bytes,
           // and off 0 to 2 yield 2048 each.
           int len = off == inMemoryCacheBegin + inMemoryPointer ? lastChunk : readChunkSize;
           System.arraycopy(cache, (off - inMemoryCacheBegin) * readChunkSize, b,0, len);
           return len;
       } else {
           file.seek(off*readChunkSize);
           file.read(b);
           return readChunkSize;
       }
    }

    int readNextChunk() throws IOException {
       // Once a short chunk has been seen, the message is exhausted, so further calls return that
       // size without reading again.
       if (lastChunk != -1 && lastChunk < readChunkSize) return lastChunk; //already at end of stream
       int readed = 0;
       // All in-memory chunks are appended to the file after those already there, and the cache is
       // then refilled from index 0; under the default limit this happens every 1024 chunks, that
       // is every 2 MB.
       if (inMemoryPointer == memoryLimit) { //dump cached chunks to file
          if (file == null) {
             file = newFile();
          }
          file.seek(inMemoryCacheBegin * readChunkSize);
          file.write(cache, 0, inMemoryPointer * readChunkSize);
          inMemoryCacheBegin += inMemoryPointer;
          inMemoryPointer = 0;
       }
       int bytesRead;
       while(readed < readChunkSize) {
          ensureCahceSize(inMemoryPointer + 1);
          // A single read may return fewer bytes than requested, so the loop continues until the
          // chunk is full or the message ends.
          bytesRead = iMessage.read(cache, inMemoryPointer * readChunkSize + readed, readChunkSize - readed);
		  if (bytesRead == -1) {
		  	 // The partial chunk stays in cache at inMemoryPointer, which is not advanced.
		  	 lastChunk = readed;
             return readed;
		  }
          readed += bytesRead;
       }
       inMemoryPointer++;
       return lastChunk = readChunkSize;
    }

	public boolean isXmlPart() {
		return xmlPart;
	}

	public void setXmlPart(boolean xmlPart) {
		this.xmlPart = xmlPart;
	}

    void ensureCahceSize(int size) {
       if (size <= currentCacheSize) return;
       // Under the default limit the capacity goes 10, 20, 40 and so on up to 640, then is capped
       // at 1024.
       currentCacheSize = currentCacheSize * 2 > memoryLimit ? memoryLimit : currentCacheSize * 2;
       byte[] newCache = new byte[currentCacheSize * readChunkSize];
       // When called from readNextChunk, this point is reached only with inMemoryPointer equal to
       // the old capacity and lastChunk at 2048, so exactly the complete chunks are copied.
       System.arraycopy(cache, 0, newCache, 0, (inMemoryPointer - 1)*readChunkSize + lastChunk);
       cache = newCache;
    }

    RandomAccessFile newFile() {
       try {
          fileName = File.createTempFile("saaj", null);
          // The file is removed at JVM exit if destroy is never called.
          fileName.deleteOnExit();
       } catch (IOException ioe) {throw new RuntimeWrappedException(ioe);}
       try {
          return new RandomAccessFile(fileName, "rw");
       } catch (FileNotFoundException ex) {
           throw new RuntimeWrappedException(ex);
       }
    }

	/**
	 * True when the part is read straight from the message without caching, so its stream must
	 * stay in one thread.
	 */
	public boolean enableExclusiveRead() {
		return onlyXmlPart;
	}

	public String getMimeHeader(String name) throws IOException {
		return headers.getMimeHeader(name);
	}

	public Set getHeaderNames() throws IOException {
		return headers.getHeaderNames();
	}

	public String getContentType() {
		return headers.getContentType();
	}

	/**
	 * Stream over the part's cached bytes with its own position, so several streams can read the
	 * same part independently; pointer is the byte position, lastChunk the index of the chunk in
	 * buffer (-1 for none), and lastChunkSize its valid length.
	 */
	private static class CachedInputStream extends InputStream {
       private byte[] buffer;
       private int pointer;
       private int lastChunk;
       private boolean onEnd;
       private int lastChunkSize;
       private StreamCloseListener closer;
       private String contentId;
       private String contentLocation;
       private boolean closed;

       private final MessagePartImpl messagePart;

       public CachedInputStream  (MessagePartImpl messagePart, StreamCloseListener closer, String contentId, String contentLocation) {
          this.messagePart = messagePart;
          buffer = new byte[readChunkSize];
          this.closer = closer;
          this.contentId = contentId;
          this.contentLocation = contentLocation;
          // The closer is told about each new stream and, in close, about its end, keyed by the
          // part's Content-Id and Content-Location.
          if (this.closer != null) this.closer.newStream(contentId, contentLocation);
          lastChunk = -1;
       }

       public int read() throws IOException {
		   if (closed) return -1;
          int neededChunk = pointer / readChunkSize;
          if (onEnd) return -1;
          // Chunks load only going forward; since pointer never decreases, the buffered chunk is
          // reused until the position crosses into the next one.
          if (lastChunk < neededChunk) {
             lastChunkSize = messagePart.readChunk(buffer, neededChunk);
             if (lastChunkSize == -1) {
                onEnd = true;
                return -1;
             }
             lastChunk = neededChunk;
          }
          // Example: pointer 4100 lies in chunk 2 at offset 4; if that chunk holds only 4 bytes,
          // the position is past the end and -1 is returned.
          int p = pointer++ % readChunkSize;
          if (p < lastChunkSize) return buffer[p] & 0xff;
          onEnd = true;
          return -1;
       }

       public int read(byte[] b, int off, int len) throws IOException {
		   if (closed) return -1;
          int readed = 0;
          if (onEnd) return -1;
          // Copies chunk by chunk; bytes already copied are returned before the end is reported,
          // and the next call then returns -1 through onEnd.
          while(len > 0 && !onEnd) {
             int neededChunk = pointer / readChunkSize;
             if (lastChunk < neededChunk) {
                lastChunkSize = messagePart.readChunk(buffer, neededChunk);
                if (lastChunkSize == -1) {
                    onEnd = true;
                    return readed > 0 ? readed : -1;
                }
                lastChunk = neededChunk;
             }
             // Bytes left in the buffered chunk; 0 means the position sits at the end of a short
             // last chunk.
             int canCopy = lastChunkSize - pointer % readChunkSize;
             if (canCopy == 0) {
                onEnd = true;
                return readed > 0 ? readed : -1; //EOF reached
             }
             if (canCopy > len) canCopy = len;
             System.arraycopy(buffer, pointer % readChunkSize, b, off + readed, canCopy);
             readed+=canCopy;
             len-=canCopy;
             pointer+=canCopy;
          }
          return readed;
       }

       public void close() throws IOException {
          // When a closer is present, it is notified once, and reads return -1 afterwards.
          if (!closed && closer != null) {
             closer.streamClosed(contentId, contentLocation);
			 closed = true;
          }
       }
    }
}
