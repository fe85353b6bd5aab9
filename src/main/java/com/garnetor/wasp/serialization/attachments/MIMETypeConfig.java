/*
 * Configuration that supplies an array of mappings, each pairing a MIME type with a class name.
 */
package com.garnetor.wasp.serialization.attachments;

import org.garnetor.config.Configurable;

public interface MIMETypeConfig extends Configurable {
    MIMETypeMapping[] getMapping();

    interface MIMETypeMapping {
        String getMimeType();
        String getClassName();
    }

}
