/*
 * Groups a given set of facets by facet name once, at construction, and exposes the full set and
 * each per-name set as read-only collections.
 */
package org.garnetor.xml.schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Extension holding the facets of a simpleType, grouped by facet name.
 */
public class SimpleTypeFacetsExtension extends Extension {

  public static final String TYPE =    "SimpleTypeFacetsExtension";

  Set allFacets;
  Map facetCategory;

  public SimpleTypeFacetsExtension(Set facets) {
    // This is a read-only view of the caller's set, so later changes to that set show here but not
    // in the grouped map built below.
    this.allFacets = Collections.unmodifiableSet(facets);
    this.facetCategory = new HashMap();
    Iterator i = facets.iterator();
    while (i.hasNext()) {
      Facet f = (Facet) i.next();
      String n = f.getName();
      Set s = (Set) facetCategory.get(n);
      if (s == null) {
        facetCategory.put(n, s = new HashSet(7));
      }
      s.add(f);
    }
    // Each group is swapped for a read-only wrapper in place; setValue on a HashMap entry during
    // iteration is allowed because no keys are added or removed.
    Iterator i2 = facetCategory.entrySet().iterator();
    while (i2.hasNext()) {
      Map.Entry e = (Map.Entry) i2.next();
      e.setValue(Collections.unmodifiableSet((Set) e.getValue()));
    }
    this.facetCategory = Collections.unmodifiableMap(this.facetCategory);
  }

  public Set getFacets() {
    return allFacets;
  }

  public Set getFacetCategories() {
    return facetCategory.keySet();
  }

  /**
   * Returns null for a facet name that none of the facets had.
   */
  public Set getFacets(String facetCategory) {
    return (Set) this.facetCategory.get(facetCategory);
  }
  public String toString() {
    Facet[] facets= (Facet[]) getFacets().toArray(new Facet[0]);
    int length=facets.length;
    StringBuffer sb=new StringBuffer();
    sb.append("SimpleTypeFacetsExtension")
      .append("[ ")
      .append("facets = ");
    for (int i=0; i<length; i++) {
      sb.append(facets[i])
        .append(";");
    }
    sb.append("]");
    return sb.toString();
  }
}
