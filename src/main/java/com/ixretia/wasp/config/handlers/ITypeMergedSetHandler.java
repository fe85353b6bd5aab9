package com.ixretia.wasp.config.handlers;

/**
 * set* methods of a merged configuration. Changes go to the primary configuration; the defaults are never changed.
 */
public class ITypeMergedSetHandler extends ITypeMergedPrimaryHandler {

   public ITypeMergedSetHandler() {
      super("set");
   }
}
