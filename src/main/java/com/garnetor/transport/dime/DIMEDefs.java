package com.garnetor.transport.dime;

/**
 * Definitions related to DIME protocol.
 */
public interface DIMEDefs {

    // constants
    String CONTENT_ID = "content-id";
    String CONTENT_LOCATION = "content-location";
    String CONTENT_TYPE = "content-type";

    // header field positions (only fixed sized fields)
    int REC_FLAGS = 0;
    /**
     * Offsets into the 12-byte fixed header: flags byte, type_t byte, then three 16-bit big-endian
     * lengths and a 32-bit data length at offset 8.
     */
    int REC_TYPE_T = 1;
    int REC_OPTIONS_LENGTH = 2;
    int REC_ID_LENGTH = 4;
    int REC_TYPE_LENGTH = 6;
    int REC_DATA_LENGTH = 8;
    

    // flags mask constants
    int FL_VERSION_MASK = 0xF8;
    int FL_VERSION_10 = 0x08;
    int FL_MB = 0x04;
    int FL_ME = 0x02;
    int FL_CF = 0x01;
    int FL_RESERVED_MASK = 0x0F;
    
    // type_t mask constants
    int FL_TYPE_T_MASK = 0xF0;
    int FL_TYPE_T_UNCHANGED = 0x00;
    int FL_TYPE_T_MEDIA_TYPE = 0x10;
    int FL_TYPE_T_URI = 0x20;
    int FL_TYPE_T_UNKNOWN = 0x30;
    int FL_TYPE_T_NONE = 0x40;    

}
