package com.ixretia.wasp.client;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/** Interface of a test service with collection arguments. */
public interface Lists {
    List echoList(List list);

    Map echoMap(Map map);

    /**
     * Kept apart from echoMap so the literal Hashtable type gets its own round trip.
     */
    Hashtable echoHashtable(Hashtable table);

    QName echoQName(QName name);
}
