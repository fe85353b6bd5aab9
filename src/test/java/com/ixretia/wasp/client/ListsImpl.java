/*
 * Each method returns its collection or QName argument unchanged, so a test can compare what the
 * client sent with what comes back.
 */
package com.ixretia.wasp.client;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/** Implementation of the collection test service. */
public class ListsImpl implements Lists {
    public List echoList(List list) {
        return list;
    }

    public Map echoMap(Map map) {
        return map;
    }

    public Hashtable echoHashtable(Hashtable table) {
        return table;
    }

    public QName echoQName(QName name) {
        return name;
    }
}
