/*
 * Base class for Ant tasks that run a tool: it collects nested JVM property elements and mapping
 * or name elements. Its helpers turn those elements and comma-separated attribute strings into
 * maps, sets and argument vectors. execute() applies the collected properties to the system
 * properties, calls the subclass's processWaspTool(), and then puts back the snapshot taken before
 * the properties were applied. Each nested element class stores its attributes in the name (key)
 * and mapTo (value) fields, which the helpers then read.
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

/**
 * Template for ant tasks.
 * 
 */
public abstract class Template extends Task {

    /**
     * Nested property elements in the order given; it stays null until the first addProperty call,
     * so a task with none never touches the system properties.
     */
    Vector props = null;

    /**
     * Snapshot of the system properties taken before any nested property is set; it stays null
     * when no property element was added.
     */
    private Properties oldProps = null;

    /**
     * One nested property element; both key and value must be set before execute, or setProperties
     * stops the build.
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

    public void addProperty(JVMProperty prop) throws BuildException {
        if (props == null) {
            props = new Vector();
        }
        props.add(prop);
    }

    /**
     * Properties are applied in order, and a later element with the same key wins; if one lacks
     * key or value, the ones before it have already been set when the exception is raised.
     */
    private void setProperties() {
        if (props != null) {
            // keep a copy so the original properties can be restored afterwards
            oldProps = (Properties) System.getProperties().clone();
            for (int i = 0; i < props.size(); i++) {
                JVMProperty prop = (JVMProperty) props.get(i);
                if (prop.key == null || prop.value == null) {
                    throw new BuildException(
                            "Key and Value attributes are compulsory!");
                }
                System.setProperty(prop.key, prop.value);
            }
        }
    }

    /**
     * Replaces the whole system property set with the snapshot, so properties changed by the tool
     * itself are reverted as well.
     */
    private void unsetProperties() {
        if (oldProps != null) {
            System.setProperties(oldProps);
        }
    }

    abstract void processWaspTool() throws BuildException;

    /**
     * Order matters: properties must be in place before the tool runs and restored only after it
     * returns.
     */
    public void execute() throws BuildException {
        setProperties();
        processWaspTool();
        unsetProperties();
    }

    /**
     * Delimiter set shared by parseMapping and parseList.
     */
    private static String delims = ",";

    /**
     * Splits on commas, and each token at its first '='; "a = 1,b=x=y" gives {a=1, b=x=y}, a
     * repeated key keeps its last value, empty tokens are skipped, and a token without '=' stops
     * the build.
     */
    protected static HashMap parseMapping(String toParse) {
        StringTokenizer st = new StringTokenizer(toParse, delims);

        HashMap retVal = new HashMap();
        String key = null;
        String value = null;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int l = token.indexOf("=");
            if (l == -1) { throw new BuildException(
                    "A pair <key>=<value> expected!"); }
            key = token.substring(0, l).trim();
            value = token.substring(l + 1, token.length()).trim();
            retVal.put(key, value);
        }
        return retVal;
    }

    /**
     * Tokens are kept untrimmed and empty ones are dropped, so "a, b,,c" gives ["a", " b", "c"].
     */
    protected static Vector parseList(String toParse) {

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
     * Adds the option and its value as two entries only when the value is non-null; addArg("-o",
     * "out", v) appends "-o", "out".
     */
    protected void addArg(String opt, String value, Vector opts) {
        if (value != null) {
            opts.add(opt);
            opts.add(value);
        }
    }

    // ------------ Element that has the name attribute

    public static class NameElement extends Task {
        String name;

        public void setName(String n) {
            name = n;
        }

        /**
         * Both the name and class attributes write the same field, so whichever is set last wins.
         */
        public void setClass(String n) {
            name = n;
        }
    }

    // ---------------- Element that has the mapTo attribute
    public static class ClassMapElement extends MapElement {
        public void setMapTo(String mapTo) {
            this.mapTo = mapTo;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    public static class InheritMapElement extends MapElement {
        public void setInheritsFrom(String mapTo) {
            this.mapTo = mapTo;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class MapMapElement extends MapElement {
        public void setName(String name) {
            this.name = name;
        }

        public void setMapTo(String mapTo) {
            this.mapTo = mapTo;
        }
    }

    public static class MapPackage2NamespaceElement extends MapElement {
        public void setPackage(String pkg) {
            this.name = pkg;
        }

        public void setNamespace(String ns) {
            this.mapTo = ns;
        }
    }

    public static class MapNamespace2FileElement extends MapElement {
        public void setNamespace(String ns) {
            this.name = ns;
        }

        public void setFilename(String fn) {
            this.mapTo = fn;
        }
    }

    public static class MapClass2ServiceNameElement extends MapElement {
        public void setClass(String className) {
            this.name = className;
        }

        public void setServiceName(String serviceName) {
            this.mapTo = serviceName;
        }
    }

    public static class MapSchema2JavaType extends MapElement {
        public void setType(String schemaType) {
            this.name = schemaType;
        }

        public void setClass(String javaClass) {
            this.mapTo = javaClass;
        }
    }

    public static class MapNamespace2Package extends MapElement {
        public void setNamespace(String namespace) {
            this.name = namespace;
        }

        public void setPackage(String packageName) {
            this.mapTo = packageName;
        }
    }

    /**
     * Common key/value holder; each subclass maps its own attribute names onto name (key) and
     * mapTo (value).
     */
    public static class MapElement extends Task {
        protected String name;

        protected String mapTo;
    }

    /**
     * For the colon form the split is at the last colon, so "urn:a:op" gives namespace "urn:a" and
     * local part "op".
     */
    protected static QName parseQName(String qn) {
        if (qn.startsWith("{")) {
            // {namespaceURI}local-name
            return new QName(qn);
        }

        // Here, we assume the string has the mantra <namespace>:<local-name>.
        int p = qn.lastIndexOf(':');
        if (p < 0) { return new QName(null, qn); }
        return new QName(qn.substring(0, p), qn.substring(p + 1));

    }

    /**
     * Strings, elements of other types and elements missing either field are skipped; a repeated
     * name keeps the last mapTo.
     */
    void mapElement2Map(Vector elements, Map map) {
        for (int i = 0; i < elements.size(); i++) {
            Object o = elements.get(i);
            if (o instanceof String) {
                // Ignored
            } else if (o instanceof Template.MapElement) {
                Template.MapElement me = (Template.MapElement) o;
                if (me.name != null && me.mapTo != null) {
                    map.put(me.name, me.mapTo);
                }
            }
        }

    }

    /**
     * Every element that is not a String must be a NameElement, or the cast fails; names that are
     * null are not added.
     */
    void nameElement2Set(Vector elements, Set set) {
        for (int i = 0; i < elements.size(); i++) {
            Object o = elements.get(i);
            if (o instanceof String) {
                // Ignored
            } else {
                Template.NameElement ne = (Template.NameElement) o;
                if (ne.name != null) {
                    set.add(ne.name);
                }
            }
        }
    }

    /**
     * Keeps order: Strings are copied as they are, NameElements are replaced by their name, and
     * null names are dropped.
     */
    Collection nameElements2Strings(Collection elements) {
        Vector retVal = new Vector();

        for (Iterator iter = elements.iterator(); iter.hasNext();) {
            Object o = iter.next();
            if (o instanceof String) {
                retVal.add(o);
            } else {
                Template.NameElement ne = (Template.NameElement) o;
                if (ne.name != null) {
                    retVal.add(ne.name);
                }
            }
        }
        return retVal;
    }

    /**
     * Unlike nameElements2Strings, a null name is still added, and elements that are not
     * NameElements are skipped.
     */
    protected void addNameElements(Vector from, Vector to) {
        for (int i = 0; i < from.size(); i++) {
            Object o = from.get(i);
            if (o instanceof Template.NameElement) {
                Template.NameElement ne = (Template.NameElement) from.get(i);
                to.add(ne.name);
            }
        }
    }

    /**
     * Each argument is followed by a space, so ["-v", "2"] gives "-v 2 " with a trailing space.
     */
    protected String args2String(Vector args) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < args.size(); i++) {
            buf.append(args.get(i));
            buf.append(" ");
        }
        return buf.toString();
    }

    /**
     * Every element must be a MapNamespace2Package; a repeated namespace keeps its last package.
     */
    protected Map createNS2PackageMapFromElement(Vector vect) {
        Map map = new HashMap();
        for (int i = 0; i < vect.size(); i++) {
            Template.MapNamespace2Package mapNamespace2Package = (Template.MapNamespace2Package) vect
                    .elementAt(i);
            map.put(mapNamespace2Package.name, mapNamespace2Package.mapTo);
        }
        return map;
    }
}
