package com.ixretia.wasp.client;

import java.util.List;
import java.util.Map;

/** Implementation of the collection test service. */
public class ListsImpl implements Lists {
    public List echoList(List list) {
        return list;
    }

    public Map echoMap(Map map) {
        return map;
    }
}
