package org.garnetor.wasp.types;

/**
 * Interface InOutHolder - tagging interface for inout Holders
 * (javax.xml.rpc.holders.Holder is used for out-params). 
 */
public interface InOutHolder extends Holder {
}
