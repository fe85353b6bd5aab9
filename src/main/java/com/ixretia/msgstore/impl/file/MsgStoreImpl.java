/*
 * Keeps message sequences as folders under one base directory, one per sequence with its name
 * URL-encoded, and resolves that directory once in init. Sequence objects are cached by name.
 * Every file change goes through write: without a transaction apply runs at once, while with a
 * live transaction the change is queued and applied in order on commit, and rollback drops the
 * queue. Files are replaced by writing a temporary file and renaming it. The public operations
 * synchronize on the store, which guards the cache and the set of live transactions.
 */
package com.ixretia.msgstore.impl.file;

import com.garnetor.debug.Category;
import com.ixretia.msgstore.MsgSequence;
import com.ixretia.msgstore.MsgSequenceTx;
import com.ixretia.msgstore.MsgSerializer;
import com.ixretia.msgstore.MsgStoreException;
import com.ixretia.msgstore.MsgStoreTransaction;
import com.ixretia.msgstore.MsgStoreTx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;

/**
 * File-based message store: each sequence is a folder under the configured directory (its name
 * URL-encoded) holding the sequence data and attributes and, per message record, the files
 * &lt;id&gt;.data, &lt;id&gt;.meta and &lt;id&gt;.attrs. Transactional operations are kept in
 * the transaction and written on commit; without a transaction they are written at once.
 */
public class MsgStoreImpl extends MsgStoreTx {
    private static Category log = Category.getCategory("com.ixretia.msgstore.impl.file.MsgStoreImpl");

    private File directory;
    /** Open sequences by name. */
    private Map sequences = new HashMap();
    /**
     * Transactions begun and not yet committed or rolled back; write, commit and rollback refuse
     * any other.
     */
    private Set transactions = new HashSet();

    public MsgStoreImpl() {
    }

    protected void init(Configurable config) throws MsgStoreException {
        String dir = ((FileMsgStoreCfg) config.narrow(FileMsgStoreCfg.class)).getDirectory();
        // With no directory configured the default work/msgstore is used.
        if (dir == null) {
            dir = "work/msgstore";
        }
        directory = new File(dir);
        // A relative directory is resolved against the path of the Wasp location URL, not the
        // working directory.
        if (!directory.isAbsolute()) {
            try {
                String path = new URL(Configurator.getWaspLocation()).getPath();
                // a wasp.location path gives an unescaped URL, the built-in location an escaped one
                if (!new File(path).isDirectory()) {
                    // URLDecoder turns + into a space, so plus signs are first escaped to %2B to
                    // stay literal, e.g. a+b%20c decodes to a+b c.
                    path = URLDecoder.decode(path.replaceAll("\\+", "%2B"), "UTF-8");
                }
                directory = new File(path, dir);
            } catch (IOException e) {
                throw new MsgStoreException("Cannot resolve message store directory " + dir, e);
            }
        }
        // mkdirs returns false when the folder already exists, so success is judged by isDirectory
        // afterwards.
        directory.mkdirs();
        if (!directory.isDirectory()) {
            throw new MsgStoreException("Message store directory " + directory + " cannot be created");
        }
        log.debug("Message store in " + directory);
    }

    public MsgSequence createSequence(String name, MsgSerializer cls) throws MsgStoreException {
        return createSequenceTx(name, cls, null);
    }

    public synchronized MsgSequenceTx createSequenceTx(String name, MsgSerializer cls, MsgStoreTransaction msgTx)
            throws MsgStoreException {
        File folder = getFolder(name);
        // A name is taken when it is cached, including one created in an uncommitted transaction
        // whose folder is not on disk yet, or when its folder exists.
        if (sequences.containsKey(name) || folder.exists()) {
            throw new MsgStoreException("Sequence " + name + " already exists");
        }
        MsgSequenceImpl sequence = new MsgSequenceImpl(this, name, folder, cls);
        try {
            // an empty attribute file makes the folder
            write(new File(folder, MsgSequenceImpl.ATTRIBUTES), toBytes(new HashMap()), msgTx);
        } catch (IOException e) {
            throw new MsgStoreException("Cannot create sequence " + name, e);
        }
        // Recorded so rollback can drop the cache entry of a sequence whose folder write was only
        // queued.
        if (msgTx != null) {
            ((MsgStoreTransactionImpl) msgTx).createdSequences.add(name);
        }
        sequences.put(name, sequence);
        return sequence;
    }

    public MsgSequence getSequence(String name) throws MsgStoreException {
        return getSequence(name, null);
    }

    /**
     * Returns null when no such sequence exists.
     */
    public synchronized MsgSequence getSequence(String name, MsgSerializer cls) throws MsgStoreException {
        // A cached sequence has its serializer replaced only by a non-null one; an uncached name
        // is looked up on disk and cached with the given serializer, which may be null.
        MsgSequenceImpl sequence = (MsgSequenceImpl) sequences.get(name);
        if (sequence == null) {
            File folder = getFolder(name);
            if (!folder.isDirectory()) {
                return null;
            }
            sequence = new MsgSequenceImpl(this, name, folder, cls);
            sequences.put(name, sequence);
        } else if (cls != null) {
            sequence.setSerializer(cls);
        }
        return sequence;
    }

    public MsgSequence[] findSequences(String prefix) throws MsgStoreException {
        return findSequences(prefix, null);
    }

    public synchronized MsgSequence[] findSequences(String prefix, MsgSerializer cls) throws MsgStoreException {
        // Names come from the folders on disk, so a sequence created in an uncommitted transaction
        // is not found; the prefix is matched against decoded names.
        String[] names = getSequenceNames();
        List found = new ArrayList();
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith(prefix)) {
                found.add(getSequence(names[i], cls));
            }
        }
        return (MsgSequence[]) found.toArray(new MsgSequence[found.size()]);
    }

    public synchronized String[] getSequenceNames() {
        String[] files = directory.list();
        List names = new ArrayList();
        for (int i = 0; files != null && i < files.length; i++) {
            // Any subfolder counts as a sequence; its name is URL-decoded back to the sequence
            // name.
            if (new File(directory, files[i]).isDirectory()) {
                try {
                    names.add(URLDecoder.decode(files[i], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    public void destroySequence(String name) throws MsgStoreException {
        destroySequenceTx(name, null);
    }

    public synchronized void destroySequenceTx(String name, MsgStoreTransaction msgTx) throws MsgStoreException {
        File folder = getFolder(name);
        // The folder is removed recursively by apply, at once or on commit, but the cache entry
        // goes right away either way.
        if (!sequences.containsKey(name) && !folder.exists()) {
            throw new MsgStoreException("Sequence " + name + " does not exist");
        }
        try {
            write(folder, null, msgTx);
        } catch (IOException e) {
            throw new MsgStoreException("Cannot destroy sequence " + name, e);
        }
        sequences.remove(name);
    }

    /**
     * Only forgets cached sequences and live transactions; files on disk stay, and committing a
     * transaction begun earlier then throws Unknown transaction.
     */
    public synchronized void destroyStore() {
        sequences.clear();
        transactions.clear();
    }

    public synchronized MsgStoreTransaction beginTransaction() {
        MsgStoreTransactionImpl tx = new MsgStoreTransactionImpl();
        transactions.add(tx);
        return tx;
    }

    public synchronized void commitTransaction(MsgStoreTransaction msgTx) throws IOException {
        // Removing first means a transaction can be committed or rolled back only once.
        if (!transactions.remove(msgTx)) {
            throw new IOException("Unknown transaction");
        }
        Iterator i = ((MsgStoreTransactionImpl) msgTx).operations.iterator();
        // Operations run in the order they were queued, so a later write or delete of the same
        // file wins.
        while (i.hasNext()) {
            Object[] operation = (Object[]) i.next();
            apply((File) operation[0], (byte[]) operation[1]);
        }
    }

    public synchronized void rollbackTransaction(MsgStoreTransaction msgTx) throws IOException {
        if (!transactions.remove(msgTx)) {
            throw new IOException("Unknown transaction");
        }
        // Queued operations are simply dropped with the transaction; only cache entries of
        // sequences created in it need undoing.
        Iterator i = ((MsgStoreTransactionImpl) msgTx).createdSequences.iterator();
        while (i.hasNext()) {
            sequences.remove(i.next());
        }
    }

    /**
     * Writes the bytes to the file (null removes it), at once or on commit of the transaction.
     */
    synchronized void write(File file, byte[] data, MsgStoreTransaction msgTx) throws IOException {
        // A transaction that is not live, e.g. one already committed, makes the write fail instead
        // of being applied.
        if (msgTx == null) {
            apply(file, data);
        } else if (transactions.contains(msgTx)) {
            ((MsgStoreTransactionImpl) msgTx).operations.add(new Object[] {file, data});
        } else {
            throw new IOException("Unknown transaction");
        }
    }

    private File getFolder(String name) {
        try {
            // URLEncoder leaves * unescaped, so it is escaped by hand; e.g. a*b c becomes a%2Ab+c,
            // which getSequenceNames decodes back to a*b c.
            String encoded = URLEncoder.encode(name, "UTF-8");
            return new File(directory, encoded.replaceAll("\\*", "%2A"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static void apply(File file, byte[] data) throws IOException {
        if (data == null) {
            delete(file);
            return;
        }
        // Creates the sequence folder on the first file written into it.
        file.getParentFile().mkdirs();
        // written aside and renamed, so a reader never sees a half-written file
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // Renaming onto an existing file can fail on some platforms, so the old file is deleted
        // and the rename retried; if that also fails, the temp file is removed and the write
        // fails.
        if (!temp.renameTo(file) && !(file.delete() && temp.renameTo(file))) {
            temp.delete();
            throw new IOException("Cannot write " + file);
        }
    }

    private static void delete(File file) throws IOException {
        // listFiles returns null for a plain or missing file, so recursion stops there; a file
        // already gone is not an error.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot remove " + file);
        }
    }

    /** Java serialization of the object. */
    static byte[] toBytes(Object obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        // Closing flushes the object stream's buffer before the bytes are taken.
        out.close();
        return bytes.toByteArray();
    }

    /** Reads an object written by toBytes; null when the file does not exist. */
    static Object readObject(File file) throws IOException {
        // A missing file reads as null rather than failing; a class that cannot be loaded surfaces
        // as IOException.
        if (!file.exists()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            return new ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Cannot read " + file + ": " + e);
        } finally {
            in.close();
        }
    }
}
