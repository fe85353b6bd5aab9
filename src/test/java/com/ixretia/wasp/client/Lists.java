package com.ixretia.wasp.client;

import java.util.List;
import java.util.Map;

/** Interface of a test service with collection arguments. */
public interface Lists {
    List echoList(List list);

    Map echoMap(Map map);
}
