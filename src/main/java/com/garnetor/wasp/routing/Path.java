package com.garnetor.wasp.routing;

/**
 * A class representing the SOAP header &lt;rp:path&gt; element that is used inside
 * the X-WASP-ROUTE SOAP Header.
 */
public class Path {
    /**
     * Plain holder with public fields and no defaults: unset strings and vias are null, and the
     * long fields of Fault start at 0.
     */
    public String action;
    public String to;
    public String from;
    public String id;
    public String relatesTo;
    public Vias fwd;
    public Vias rev;
    public Fault fault;

    public static class Vias {
        public Via[] via;
    }

    public static class Via {
        public String value;
        public String vid;
    }

    public static class Fault {
        public long faultcode;
        public String faultreason;
        public String endpoint;
        public Found found;
        public long retryAfter;
        public long maxsize;
        public long maxtime;
    }

    public static class Found {
        public String[] at;
    }
}
