/*
 * Keeps a language name and an ordered list of maps from schema type QNames to target names. Maps
 * are added either in one step with addMap, or by creating an empty TypeMapImpl, filling it
 * through its setters and passing it to addTypeMap.
 */
package com.ixretia.wasp.dd;

import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.TypeMapping;

public class TypeMappingImpl extends DeploymentPartNOImpl implements TypeMapping {

    /**
     * The language defaults to java until setLanguage changes it.
     */
    private String language = "java";
    private List typeMaps = new Vector();

    public TypeMappingImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public TypeMappingImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Appends without checking for an existing entry for the same schema type, so duplicates are
     * kept in order.
     */
    public TypeMap addMap(QName schemaType, String mapsTo) {
        TypeMapImpl typeMap = new TypeMapImpl(schemaType, mapsTo);
        typeMaps.add(typeMap);
        return typeMap;
    }

    /**
     * Returns the backing Vector itself, not a copy.
     */
    public List getMaps() {
        return typeMaps;
    }

    /**
     * This class is inner, not static, so each map needs an enclosing TypeMappingImpl;
     * createTypeMapImpl supplies one.
     */
    public class TypeMapImpl implements TypeMap {

        private QName schemaType;
        private String mapsTo;

        public TypeMapImpl() {}

        public TypeMapImpl(QName schemaType, String mapsTo) {
            this.schemaType = schemaType;
            this.mapsTo = mapsTo;
        }

        public QName getSchemaType() {
            return schemaType;
        }

        public void setSchemaType(QName schemaType) {
            this.schemaType = schemaType;
        }

        public String getMapsTo() {
            return mapsTo;
        }

        public void setMapsTo(String mapsTo) {
            this.mapsTo = mapsTo;
        }
    }

    public TypeMapImpl createTypeMapImpl(){
        return new TypeMapImpl();
    }

    public void addTypeMap(TypeMapImpl typemap){
        typeMaps.add(typemap);
    }
}
