package org.ixretia.wasp.webservice;

import java.util.Map;

/**
 * The context of one call; its data is seen by everything taking part in the call.
 */
public interface CallContext {

   public Map getContextData();
}
