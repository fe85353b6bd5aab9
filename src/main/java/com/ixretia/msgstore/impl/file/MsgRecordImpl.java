/*
 * Stores and loads one message record of a file-based sequence as three files in the sequence
 * folder, each named after the record's numeric id: data, metadata and attributes. Every write
 * goes through the store's write, which applies it at once without a transaction or queues it
 * until commit with one. Data uses the sequence's serializer when one is set and Java
 * serialization otherwise; metadata and attributes always use Java serialization.
 */
package com.ixretia.msgstore.impl.file;

import com.ixretia.msgstore.MsgRecordTx;
import com.ixretia.msgstore.MsgSerializer;
import com.ixretia.msgstore.MsgStoreTransaction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * A message record of the file store: the files &lt;id&gt;.data (written by the sequence's
 * serializer, or Java serialization without one), &lt;id&gt;.meta and &lt;id&gt;.attrs in the
 * sequence folder.
 */
class MsgRecordImpl implements MsgRecordTx {
    static final String DATA = ".data";
    static final String METADATA = ".meta";
    static final String ATTRIBUTES = ".attrs";

    private MsgSequenceImpl sequence;
    private long id;
    /**
     * Starts as the id in decimal and may be changed; file names always use id, not dataId.
     */
    private String dataId;

    MsgRecordImpl(MsgSequenceImpl sequence, long id) {
        this.sequence = sequence;
        this.id = id;
        this.dataId = String.valueOf(id);
    }

    private File getFile(String suffix) {
        return new File(sequence.getFolder(), id + suffix);
    }

    public void storeData(Object obj) throws IOException {
        storeDataTx(obj, null);
    }

    public void storeDataTx(Object data, MsgStoreTransaction msgTx) throws IOException {
        MsgSerializer serializer = sequence.getSerializer();
        byte[] bytes;
        if (serializer == null) {
            bytes = MsgStoreImpl.toBytes(data);
        } else {
            // The serializer writes into memory so the whole byte array can be handed to write,
            // which may hold it until commit.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            serializer.store(this, data, out);
            bytes = out.toByteArray();
        }
        sequence.getStore().write(getFile(DATA), bytes, msgTx);
    }

    public Object loadData() throws IOException {
        MsgSerializer serializer = sequence.getSerializer();
        // Without a serializer a missing data file reads as null; with one, opening the missing
        // file throws FileNotFoundException.
        if (serializer == null) {
            return MsgStoreImpl.readObject(getFile(DATA));
        }
        InputStream in = new FileInputStream(getFile(DATA));
        try {
            return serializer.load(this, in);
        } finally {
            in.close();
        }
    }

    public void storeAttributes(Map attrs) throws IOException {
        storeAttributesTx(attrs, null);
    }

    public void storeAttributesTx(Map attr, MsgStoreTransaction msgTx) throws IOException {
        sequence.getStore().write(getFile(ATTRIBUTES), MsgStoreImpl.toBytes(attr), msgTx);
    }

    public Map loadAttributes() throws IOException {
        return (Map) MsgStoreImpl.readObject(getFile(ATTRIBUTES));
    }

    public void storeMetadata(Serializable metadata) throws IOException {
        storeMetadataTx(metadata, null);
    }

    public void storeMetadataTx(Serializable metadata, MsgStoreTransaction msgTx) throws IOException {
        sequence.getStore().write(getFile(METADATA), MsgStoreImpl.toBytes(metadata), msgTx);
    }

    public Object loadMetadata() throws IOException {
        return MsgStoreImpl.readObject(getFile(METADATA));
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void destroy() throws IOException {
        destroyTx(null);
    }

    public void destroyTx(MsgStoreTransaction msgTx) throws IOException {
        MsgStoreImpl store = sequence.getStore();
        // Null data deletes each file; with a transaction the three deletions wait for commit.
        // Once the data file is gone the sequence no longer lists this record.
        store.write(getFile(DATA), null, msgTx);
        store.write(getFile(METADATA), null, msgTx);
        store.write(getFile(ATTRIBUTES), null, msgTx);
    }
}
