package org.garnetor.wasp.types;

/**
 * Interface OutHolder - tagging interface for out Holders
 * (javax.xml.rpc.holders.Holder is used for in-out-params). 
 */
public interface OutHolder extends Holder {
}
