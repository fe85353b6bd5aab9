/*
 * Copies attachments into an output message as extra MIME parts. Callers add attachments, run the
 * sender, and call waitForFinish, which blocks on this object's monitor until run sets finished
 * and then rethrows any stored IOException.
 */
package com.garnetor.wasp.serialization.attachments;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.garnetor.transport.OutputMessage;
import org.garnetor.wasp.types.MessageAttachment;

/**
 * Writes message attachments as further MIME parts of an output message, on its own thread.
 * The content type, id, location and data of each attachment are taken when it is added.
 */
public class MessageAttachmentSender implements Runnable {
    private OutputMessage outmsg;
    /**
     * Each entry is an Object[] of content type, content id, content location and data stream, in
     * that order.
     */
    private List parts = new ArrayList();
    private IOException exception;
    private boolean finished;

    public MessageAttachmentSender(OutputMessage outmsg) {
        this.outmsg = outmsg;
    }

    public void addAttachment(MessageAttachment att) throws IOException {
        // getData is called here, so the stream is fetched on add and only read in run.
        parts.add(new Object[] {att.getContentType(), att.getContentId(), att.getContentLocation(), att.getData()});
    }

    public void run() {
        try {
            byte[] buf = new byte[4096];
            for (int i = 0; i < parts.size(); i++) {
                Object[] part = (Object[])parts.get(i);
                outmsg.nextPart();
                // A part without a content type is sent as application/octet-stream.
                outmsg.setContentType(part[0] != null ? (String)part[0] : "application/octet-stream");
                if (part[1] != null) {
                    // Content-Id values are wrapped in angle brackets as MIME requires.
                    outmsg.setStringHeader("Content-Id", "<" + part[1] + ">");
                }
                if (part[2] != null) {
                    outmsg.setStringHeader("Content-Location", (String)part[2]);
                }
                InputStream in = (InputStream)part[3];
                if (in != null) {
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        outmsg.write(buf, 0, n);
                    }
                    in.close();
                }
            }
            outmsg.flush();
        } catch (IOException e) {
            exception = e;
            // The first failure skips the remaining parts and marks the message corrupted.
            outmsg.setCorrupted();
        } finally {
            // Set in finally so waiters wake even after a failure.
            synchronized (this) {
                finished = true;
                notifyAll();
            }
        }
    }

    /**
     * Waits until all attachments are written and rethrows a write failure.
     */
    public synchronized void waitForFinish() throws IOException, InterruptedException {
        // Looping guards against spurious wakeups.
        while (!finished) {
            wait();
        }
        if (exception != null) {
            throw exception;
        }
    }
}
