/*
 * Checks that a clone of a HierarchicalMap keeps an entry removed over its delegate hidden: the
 * copy equals the map and holds only "b".
 */
package com.garnetor.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HierarchicalMapTest {

    @Test
    public void cloneKeepsRemovedDelegateEntriesHidden() {
        Map delegate = new HashMap();
        delegate.put("a", "1");
        delegate.put("b", "2");
        HierarchicalMap map = new HierarchicalMap(delegate);
        map.remove("a");
        Map copy = (Map) map.clone();
        assertEquals(new HashMap(map), new HashMap(copy));
        assertEquals(1, copy.size());
    }
}
