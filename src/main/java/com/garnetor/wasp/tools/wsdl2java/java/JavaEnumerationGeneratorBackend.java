package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.IdentityHashMap;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Facet;
import org.garnetor.xml.schema.SimpleTypeFacetsExtension;
import org.garnetor.xml.schema.Type;

/**
 * A default backend for enumerated types code generation.
 * 
 */
public class JavaEnumerationGeneratorBackend extends AbstractWSDL2JavaBackend {

    /**
     * The data which defines various parameters controlling the backend behaviour.
     */
    private JavaBackendData data;

    /**
     * The set of already processed structures.
     */
    private Map alreadyProcessed;

    /**
     * Initialize the Java backend with some generic compilation objects and
     * with the options to be used by this backend.
     */
    public void init(Map options, WSDL2Java compiler, WSDL2JavaData cdata)
            throws WSDL2JavaException {
        // The options are fetched lazily in processType, because init has no variables to read.
        this.data = null;
        this.alreadyProcessed = new IdentityHashMap();
    }

    /**
     * Process the current type using the variables, information and output
     * stream contained in the current processing data structure.
     * 
     * @param phase
     *            the compilation phase in the schema walking.
     * @param scheduledType
     *            the scheduled type to process.
     * @param cdata
     *            the backend data to use during processing.
     * @return the more detailed information about how was the type processed.
     * @exception WSDL2JavaException
     *                if an error occurs when processing the type.
     */
    public WSDL2JavaBackend.ProcessingState processType(String phase,
            Type scheduledType, WSDL2JavaData cdata) throws WSDL2JavaException {
        if (this.data == null)
            this.data = (JavaBackendData) cdata.variables
                    .getVariable("wsdl2java-options");

        if (phase.equals("java-type")) {
            // Enumeration type should be processed. Read the type to process.
            Type type = XMLSchemaUtil.dereferenceType(scheduledType);

            // The cache is checked before the kind test, so any type stored here returns at once.
            if (this.alreadyProcessed.containsKey(type)) {
                // The enumeration has already been treated...
                cdata.variables.setVariable("java-type-name",
                        this.alreadyProcessed.get(type));
                return WSDL2JavaBackend.ProcessingState.OK;
            }

            // 20 is the enumeration kind
            if (type.getKind() == Type.KIND_PRIMITIVE_ENUMERATION) {
                writeType(type, cdata);

                String javaName = (String) cdata.variables
                        .getVariable("java-type-name");

                // Cache the name that writeType placed in the variable, so later uses reuse the
                // class.
                this.alreadyProcessed.put(type, javaName);
                type.setJavaTypeName(javaName);

                return WSDL2JavaBackend.ProcessingState.OK;
            }
        }

        return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
    }

    /**
     * The recognized backend phases.
     */
    public String[] getRecognizedPhases() {
        return new String[] { "java-type" };
    }

    private static final class FacetComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // Identical references, including two nulls, compare equal; in every other case both
            // are cast to Facet and ordered by their value.
            if (o1 == o2) {
                return 0;
            }
            else
            {
                if (o1 == null && o2 == null) {
                    return 0;
                }
                else
                {
                    return ((Facet) o1).getValue().compareTo(((Facet) o2).getValue());
                }
            }
        }
    }

    private static final FacetComparator FACET_COMPARATOR = new FacetComparator();

    /**
     * Write down the enumeration class.
     */
    private void writeType(Type type, WSDL2JavaData cdata)
            throws WSDL2JavaException {
        String className = this.data.getClassName(type);
        String fullClassName = this.data.getFullClassName(type);

        // Keeps the package prefix and replaces only the last segment with the class name.
        if (fullClassName.indexOf('.') >= 0) {
            fullClassName = fullClassName.substring(0, fullClassName.lastIndexOf('.') + 1);
            fullClassName += className;
        }
        else
        {
            fullClassName = className;
        }

        int classNum = 0;

        // Find a class name that has not been written yet by adding
        // a numeric suffix.
        while (cdata.writtenClasses.put(fullClassName, Boolean.TRUE) != null) {
            classNum++;
            fullClassName = this.data.getFullClassName(type, Integer.toString(classNum));
            className = this.data.getClassName(type, Integer.toString(classNum));
        }

        // The suffix chosen above is reused for the file name, keeping the file consistent with
        // the class name.
        String classSuffix = classNum == 0 ? "" : Integer.toString(classNum);

        PrintWriter writer = null;
        String formatter = null;

        try {
            writer = cdata.compilerIO.getWriter(this.data.getFName(type, classSuffix));
            String structurePackage = this.data.getPackage(type);

            formatter = "wsdlcompiler.java.enum.top";

            writer.println(MessageFormat.format(_messages.getString(formatter),
                    new Object[] { structurePackage != null ? new Integer(1)
                            : new Integer(0), structurePackage, className,
                            " * " }));

            Set enums = getEnumerationFacet(type);
            // Sorting by value fixes the generated order, so each item's position is stable across
            // runs; facets with equal values collapse into one.
            TreeSet set = new TreeSet(FACET_COMPARATOR);
            if (enums != null) {
                set.addAll(enums);
                int pos = 0;
                Iterator i = set.iterator();
                while (i.hasNext()) {
                    Facet.Enumeration f = (Facet.Enumeration) i.next();
                    String xmlValueName = ((Facet) f).getValue();
                    // Escaped so the value can be embedded in a Java string literal.
                    xmlValueName = Helper.escapeBackslashes(xmlValueName);
                    xmlValueName = Helper.escapeQuotes(xmlValueName);

                    // an empty Java name gets a fixed one
                    if ("".equals(f.getJavaName())) {
                        f.setJavaName("EMPTY_STRING");
                    }

                    String javaValueName = f.getJavaName();

                    writer.println(MessageFormat.format(
                            _messages.getString("wsdlcompiler.java.enum.item"),
                            new Object[] { this.data.getJavaName(className),
                                    this.data.getJavaName(javaValueName),
                                    new Integer(pos++).toString(), xmlValueName}));

                    // Stores the mapped name back on the facet only when it differs from the
                    // raw Java name.
                    if (!javaValueName.equals(this.data.getJavaName(javaValueName))) {
                        f.setJavaName(this.data.getJavaName(javaValueName));
                    }
                }
            }

            formatter = "wsdlcompiler.java.enum.bottom";

            writer.println(MessageFormat.format(_messages
                    .getString(formatter), new Object[] { className }));
            writer.close();

            // Set the enumeration type name to as
            // the generated class full java-name.
            cdata.variables.setVariable("java-type-name", fullClassName);
        }
        catch (IOException e) {
            throw new WSDL2JavaException(e);
        }
    }

    private Set getEnumerationFacet(Type type) {
        Type baseType = type;

        // Walks up the base types and returns the first enumeration facets found; null means none
        // exist.
        while (baseType != null) {
            SimpleTypeFacetsExtension ext = (SimpleTypeFacetsExtension) baseType
                    .getExtension("SimpleTypeFacetsExtension");

            if (ext != null) {
                Set enums = ext.getFacets("enumeration");

                if (enums != null) {
                    return enums;
                }
            }

            baseType = baseType.getBaseType();
        }

        return null;
    }

    /**
     * Declared at the end but initialized when the class loads, so it is ready before any method
     * runs.
     */
    static ResourceBundle _messages = ResourceBundle.getBundle(
            "com/garnetor/wasp/tools/wsdl2java/java/MessagesBundle",
            Locale.getDefault());

}
