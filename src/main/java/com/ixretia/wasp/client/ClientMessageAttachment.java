/*
 * An attachment whose data, content type, content id and location are filled in on first read
 * rather than when it is built. The first getter called before any setter hands this object once
 * to ClientAttachments.resolveAttachment. Each of the three nested subclasses supplies matches,
 * which decides whether a SOAP AttachmentPart belongs to it: by content id, by content location,
 * or by a part name taken from the content id. Calling any setter counts as loaded, so later
 * getters skip resolution.
 */
package com.ixretia.wasp.client;

import com.ixretia.wasp.util.AttachmentIdHelper;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.AttachmentPart;

import org.garnetor.wasp.types.MessageAttachment;

/**
 * Provides lazy setting of data and contentId
 */
abstract class ClientMessageAttachment extends MessageAttachment {
    /**
     * Set by each setter and by the first load; once true, every getter reads the superclass state
     * directly and resolution is never attempted again.
     */
    private boolean alreadyLoaded = false;
    
    private ClientAttachments clientAttachments;
    
    ClientMessageAttachment(ClientAttachments clientAttachments) {
        this.clientAttachments = clientAttachments;
    }
    
    public void setData(InputStream attachmentStream) throws IOException {
        super.setData(attachmentStream);
        alreadyLoaded = true;
    }
    
    public void setContentType(String contentType) throws IOException {
        super.setContentType(contentType);
        alreadyLoaded = true;
    }
    
    public void setContentId(String contentId) throws IOException {
        super.setContentId(contentId);
        alreadyLoaded = true;
    }
    
    public void setContentLocation(String location) throws IOException {
        super.setContentLocation(location);
        alreadyLoaded = true;
    }
    
    /**
     * Each getter runs the same lazy check first, so whichever getter comes first triggers the one
     * resolution and the rest reuse its result.
     */
    public InputStream getData() throws IOException {
        if (!alreadyLoaded) {
            load();
        }
        return super.getData();
    }

    public String getContentType() throws IOException {
        if (!alreadyLoaded) {
            load();
        }
        return super.getContentType();
    }
    
    public String getContentId() throws IOException {
        if (!alreadyLoaded) {
            load();
        }
        return super.getContentId();
    }
    
    public String getContentLocation() throws IOException {
        if (!alreadyLoaded) {
            load();
        }
        return contentLocation;
    }
    
    private void load() throws IOException {
        if (alreadyLoaded) {
            return;
        }
        // The flag is raised before resolveAttachment runs, so getters or setters called on this
        // object during resolution do not re-enter load. A resolution that throws also leaves the
        // flag set, so it is not retried.
        alreadyLoaded = true;
        
        clientAttachments.resolveAttachment(this);
    }
    
    /**
     * Tells whether a given SOAP part is the one this attachment stands for.
     */
    protected abstract boolean matches(AttachmentPart ap);
    
    /**
     * The key getters return null by default; each subclass overrides only the one key it matches
     * on.
     */
    protected String getId() {
        return null;
    }
    
    protected String getLocation() {
        return null;
    }
    
    protected String getPartName() {
        return null;
    }
    
    public String toString() {
        return "ClientMessageAttachment";
    }
    
    static class IdClientMessageAttachment extends ClientMessageAttachment {
        private String id;
        
        public IdClientMessageAttachment(ClientAttachments clientAttachments, String id) {
            super(clientAttachments);
            this.id = id;
        }
    
        protected boolean matches(AttachmentPart ap) {
            String partId = ap.getContentId();
            // Removes the cid prefix so that a part whose content id carries the prefix still
            // equals the bare id held here.
            partId = AttachmentIdHelper.removeCidPrefix(partId);
            // The id must be non-null; a part with no content id gives false.
            return id.equals(partId);
        }
        
        protected String getId() {
            return id;
        }
        
        public String toString() {
            return super.toString() + " id=" + getId();
        }
        
    }

    static class LocationClientMessageAttachment extends ClientMessageAttachment {
        private String location;
        
        public LocationClientMessageAttachment(ClientAttachments clientAttachments, String location) {
            super(clientAttachments);
            this.location = location;
        }
        
        protected boolean matches(AttachmentPart ap) {
            String loc = ap.getContentLocation();
            // A part with no content location compares unequal and gives false.
            return location.equals(loc);
        }

        protected String getLocation() {
            return location;
        }

        public String toString() {
            return super.toString() + " location=" + getLocation();
        }
    }

    static class PartNameClientMessageAttachment extends ClientMessageAttachment {
        private String partName;

        public PartNameClientMessageAttachment(ClientAttachments clientAttachments, String partName) {
            super(clientAttachments);
            this.partName = partName;
        }
        
        protected boolean matches(AttachmentPart ap) {
            String contentId = ap.getContentId();
            // A part without a content id cannot name a part, so it is rejected before extraction.
            if (contentId == null) {
                return false;
            }
            String partInContentId = AttachmentIdHelper.extractPartName(contentId);
            return partName.equals(partInContentId);
        }

        protected String getPartName() {
            return partName;
        }

        public String toString() {
            return super.toString() + " partName=" + getPartName();
        }
    }
    
}
