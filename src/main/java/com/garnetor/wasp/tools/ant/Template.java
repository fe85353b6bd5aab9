/*
 * Base class for Ant tasks that wrap WASp tools, plus parsing helpers and nested-element holder
 * classes for its subclasses. execute applies any nested JVMProperty key/value pairs as system
 * properties, runs the subclass's processWaspTool, then puts back a snapshot of the system
 * properties taken beforehand. Static helpers split comma-separated attribute text into maps and
 * lists. The nested element classes hold a name/mapTo pair whose Ant attributes vary by subclass,
 * and instance helpers copy those pairs into maps, sets or string lists.
 */
package com.garnetor.wasp.tools.ant;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public abstract class Template extends Task {

  /**
   * Nested JVMProperty elements, kept in the order Ant adds them; stays null until the first
   * addProperty call, so setProperties does nothing when no property element was given.
   */
  Vector props = null;

  /**
   * Snapshot of the system properties taken by setProperties; non-null only when at least one
   * JVMProperty was added, and unsetProperties uses it as the signal to restore.
   */
  private Properties oldProps = null;

  /**
   * One nested system-property element; key and value must both be set, or setProperties throws
   * when it reaches this entry.
   */
  public static class JVMProperty extends Task {

    String key = null;
    String value = null;

    public JVMProperty() {
    }

    public JVMProperty(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }

  /**
   * Called by Ant once for each nested property element; creates the vector lazily.
   */
  public void addProperty(JVMProperty prop) throws BuildException {
    if (this.props == null) {
      this.props = new Vector();
    }
    this.props.add(prop);
  }

  private void setProperties() {
    if (this.props != null) {

      // The clone is taken before any setProperty call, so restoring it drops keys that were added
      // and brings back values that were overwritten.
      this.oldProps = (Properties) System.getProperties().clone();

      for (int i = 0; i < this.props.size(); i++) {
        JVMProperty prop = (JVMProperty) this.props.get(i);
        // Checked inside the loop, so entries before an incomplete one have already been applied
        // when the exception is thrown.
        if ((prop.key == null) || (prop.value == null)) {
          throw new BuildException("Key and Value attributes are compulsory!");
        }
        System.setProperty(prop.key, prop.value);
      }
    }
  }

  private void unsetProperties() {
    if (this.oldProps != null) {
      // Replaces the whole system Properties object with the snapshot rather than undoing keys one
      // by one.
      System.setProperties(this.oldProps);
    }
  }

  /**
   * This abstract method has to be redefined for WASp tool wrapping subclasses.
   */
  abstract void processWaspTool() throws BuildException;

  /**
   * Order matters: properties are set before the tool runs so the tool sees them, and restored
   * only after it returns.
   */
  public void execute() throws BuildException {
    setProperties();
    processWaspTool();
    unsetProperties();
  }

  /********************************************************************
    Helper methods
   ********************************************************************/

  private static String delims = ",";

  /**
   * Parses a string of mappings <key1>=<value1>,...,<keyn>=<value>
   *
   * @param toParse a string of mapping
   * @return the mappings
   */
  protected static HashMap parseMapping(String toParse) {
    // Empty tokens are skipped, so "a=1,,b=2" gives two entries and an empty string gives an empty
    // map; each token is split at its first '=' and both sides trimmed, so " k = x=y " maps "k" to
    // "x=y"; a repeated key keeps its last value.
    StringTokenizer st = new StringTokenizer(toParse, delims);
    HashMap retVal = new HashMap();
    String key = null;
    String value = null;
    while (st.hasMoreTokens()) {
      String token = st.nextToken(); // should be 'key=value'
      int l = token.indexOf("=");
      if (l == -1) {
        throw new BuildException("A pair <key>=<value> expected!");
      }
      key = token.substring(0, l).trim();
      value = token.substring(l + 1, token.length()).trim();
      retVal.put(key, value);
    }
    return retVal;
  }

  /**
   * Parses string containing a comma separated list.
   * Returns List of tokens (as Strings).
   */
  protected static Vector parseList(String toParse) {
    // Tokens are not trimmed, so "a, b" yields "a" and " b"; empty tokens between adjacent commas
    // are dropped.
    StringTokenizer st = new StringTokenizer(toParse, delims);
    Vector retVal = new Vector();
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      retVal.add(token);
    }
    return retVal;
  }

  protected static Vector parseCommaList(String toParse) {
    StringTokenizer st = new StringTokenizer(toParse, ",");
    Vector retVal = new Vector();
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      retVal.add(token);
    }
    return retVal;
  }

  /**
   * Appends the option and its value as two consecutive entries, e.g. "-d", "out", and appends
   * nothing when the value is null.
   */
  protected void addArg(String opt, String value, Vector opts) {
    if (value != null) {
      opts.add(opt);
      opts.add(value);
    }
  }

  /**
   * Only MapElement entries with both name and mapTo set are copied; strings and other objects are
   * ignored, and a later entry with the same name overwrites an earlier one.
   */
  void mapElement2Map(Vector elements, Map map) {
    for (int i = 0; i < elements.size(); i++) {
      Object o = elements.get(i);
      if (o instanceof String) { // plain strings are skipped
      } else if (o instanceof MapElement) {
        MapElement me = (MapElement) o;
        if ((me.name != null) && (me.mapTo != null)) {
          map.put(me.name, me.mapTo);
        }
      }
    }
  }

  /**
   * Every entry that is not a String is cast to NameElement; only non-null names reach the set.
   */
  void nameElement2Set(Vector elements, Set set) {
    for (int i = 0; i < elements.size(); i++) {
      Object o = elements.get(i);
      if (o instanceof String) {    // plain strings are skipped
      }
      else {
        NameElement ne = (NameElement) o;
        if (ne.name != null) {
          set.add(ne.name);
        }
      }
    }
  }

  /**
   * Keeps element order: strings are copied as they are, NameElement names are appended, and
   * elements with a null name are dropped.
   */
  Collection nameElements2Strings(Collection elements) {
    Vector retVal = new Vector();
    for (Iterator iter = elements.iterator(); iter.hasNext();) {
      Object o = iter.next();
      if (o instanceof String) {
        retVal.add(o);
      } else {
        NameElement ne = (NameElement) o;
        if (ne.name != null) {
          retVal.add(ne.name);
        }
      }
    }
    return retVal;
  }

  /**
   * Only NameElement entries are copied; unlike nameElements2Strings, a null name is still added.
   */
  protected void addNameElements(Vector from, Vector to) {
    for (int i = 0; i < from.size(); i++) {
      Object o = from.get(i);
      if (o instanceof NameElement) {
        NameElement ne = (NameElement) from.get(i);
        to.add(ne.name);
      }
    }
  }

  /**
   * Each argument is followed by one space, so ["-d", "out"] becomes "-d out " with a trailing
   * space; an empty vector gives "".
   */
  protected String args2String(Vector args) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < args.size(); i++) {
      buf.append(args.get(i));
      buf.append(" ");
    }
    return buf.toString();
  }

  /********************************************************************
   Helper classes
   ********************************************************************/

  public static class NameElement extends Task {
    /**
     * Both setName and setClass write this field, so whichever attribute Ant sets last wins.
     */
    String name;

    public void setName(String n) {
      name = n;
    }

    public void setClass(String n) {
      name = n;
    }
  }

  public static class ClassMapElement extends MapElement {

    public void setMapTo(String mapTo) {
      this.mapTo = mapTo;
    }

    public void setName(String name) {
      this.name = name;
    }
  }

  /**
   * The inheritsFrom attribute is stored as the mapped-to value, with name as the key.
   */
  public static class InheritMapElement extends Template.MapElement {

    public void setInheritsFrom(String mapTo) {
      this.mapTo = mapTo;
    }

    public void setName(String name) {
      this.name = name;
    }
  }
  
  public static class MapMapElement extends MapElement {
		
		public void setName(String name){
			this.name = name;
		}
		
		public void setMapTo(String mapTo ) {
			this.mapTo = mapTo;
		}
	}

  public static class MapPackage2NamespaceElement extends MapElement {

    public void setPackage(String pkg) {
      name = pkg;
    }

    public void setNamespace(String ns) {
      mapTo = ns;
    }
  }

  public static class MapNamespace2FileElement extends MapElement {

    public void setNamespace(String ns) {
      name = ns;
    }

    public void setFilename(String fn) {
      mapTo = fn;
    }
  }

  public static class MapClass2ServiceNameElement extends MapElement {

    public void setClass(String className) {
      name = className;
    }

    public void setServiceName(String serviceName) {
      mapTo = serviceName;
    }
  }

  /**
   * The schema type attribute is the key and the Java class attribute is the value.
   */
  public static class MapSchema2JavaType extends MapElement {

    public void setType(String schemaType) {
      name = schemaType;
    }

    public void setClass(String javaClass) {
      mapTo = javaClass;
    }
  }

  public static class MapSchema2JavaException extends MapElement {

    public void setType(String schemaType) {
      name = schemaType;
    }

    public void setClass(String javaClass) {
      mapTo = javaClass;
    }
  }

  public static class MapNamespace2Package extends MapElement {

    public void setNamespace(String namespace) {
      name = namespace;
    }

    public void setPackage(String packageName) {
      mapTo = packageName;
    }
  }

  public static class AddMethodAndAdditionalException extends Task {
    protected String method;
    protected String exception;

    public void setMethod(String method) {
      this.method = method;
    }

    public void setException(String exception) {
      this.exception = exception;
    }
  }


  /**
   * Base pair holder: each subclass's setters decide which Ant attribute fills name (the key) and
   * which fills mapTo (the value).
   */
  public static class MapElement extends Task {
    protected String name;
    protected String mapTo;
  }



  protected static javax.xml.namespace.QName parseQName(String qn) {
    if (qn.startsWith("{")) {
      // A "{namespace}local" form is parsed by QName.valueOf; otherwise the text after the last
      // ':' is the local part and the text before it is used as the namespace URI, not as a prefix.
      return javax.xml.namespace.QName.valueOf(qn);
    } else {
      int p = qn.lastIndexOf(':');
      if (p < 0) {
        // With no ':' the whole text is the local part; QName turns the null namespace URI into
        // the empty namespace.
        return new javax.xml.namespace.QName(null, qn);
      } else {
        return new javax.xml.namespace.QName(qn.substring(0, p), qn.substring(p + 1));
      }
    }
  }

  protected Map createNS2PackageMapFromElement(Vector vect) {
    Map map = new HashMap();
    for (int i = 0; i < vect.size(); i++) {
      // Every element must be a MapNamespace2Package; namespace strings key package names, and a
      // repeated namespace keeps its last package.
      Template.MapNamespace2Package mapNamespace2Package = (Template.MapNamespace2Package) vect.elementAt(i);
      map.put(mapNamespace2Package.name, mapNamespace2Package.mapTo);
    }
    return map;
  }

}
