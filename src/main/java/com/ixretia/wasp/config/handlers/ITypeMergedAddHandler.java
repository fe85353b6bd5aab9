package com.ixretia.wasp.config.handlers;

/**
 * add* methods of a merged configuration. Adding goes to the primary configuration; the defaults are never changed.
 */
public class ITypeMergedAddHandler extends ITypeMergedPrimaryHandler {

   public ITypeMergedAddHandler() {
      // This only passes the name "add" to ITypeMergedPrimaryHandler and adds nothing else.
      super("add");
   }
}
