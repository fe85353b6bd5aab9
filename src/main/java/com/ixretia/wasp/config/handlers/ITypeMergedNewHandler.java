package com.ixretia.wasp.config.handlers;

/**
 * new* methods of a merged configuration. A new entry is created in the primary configuration; the defaults are never changed.
 */
public class ITypeMergedNewHandler extends ITypeMergedPrimaryHandler {

   public ITypeMergedNewHandler() {
      // Any method whose name starts with "new" is routed here, whatever the rest of the name.
      super("new");
   }
}
