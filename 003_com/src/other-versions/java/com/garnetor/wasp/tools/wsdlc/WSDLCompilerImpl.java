/*
 * Implements the WSDL compiler interface by passing every setting, query and the process step
 * straight to one WSDL2Java object that the constructor takes from WSDL2JavaFactory. No state is
 * held here apart from that object, so each getter reports exactly what the matching setter last
 * stored in it. Callers configure the definition, endpoint, packages, mappings and generation
 * flags first and then call process, which runs the generation inside the WSDL2Java object. The
 * only work added on top of plain delegation is in process, which re-wraps failures in the
 * compiler's own exception type.
 */
package com.garnetor.wasp.tools.wsdlc;

import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.wasp.tools.wsdl2java.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaFactory;
import org.garnetor.wasp.tools.wsdlc.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.TypeMapping;

public class WSDLCompilerImpl implements WSDLCompiler {
    /**
     * The single delegate that holds all configuration. It is fixed at construction, and every
     * method of this class reads or writes through it.
     */
    private WSDL2Java wsdl2Java;

    /**
     * A new factory instance is requested for each compiler, so two compilers never share
     * settings.
     */
    public WSDLCompilerImpl() {
        this.wsdl2Java = WSDL2JavaFactory.newWSDL2Java();
    }

    /**
     * The definition is the WSDL input that process works from; it should be set before process is
     * called.
     */
    public void setDefinition(Definition wsdl) {
        wsdl2Java.setDefinition(wsdl);
    }

    public Definition getDefinition() {
        return wsdl2Java.getDefinition();
    }

    public void setEndpoint(Endpoint endpoint) {
        wsdl2Java.setEndpoint(endpoint);
    }

    public Endpoint getEndpoint() {
        return wsdl2Java.getEndpoint();
    }

    public void setCompilerIO(CompilerIO compilerIO) {
        wsdl2Java.setCompilerIO(compilerIO);
    }

    public CompilerIO getCompilerIO() {
        return wsdl2Java.getCompilerIO();
    }

    public void setOutputBackends(String outputBackends) {
        wsdl2Java.setOutputBackends(outputBackends);
    }

    public String[] getAvailableBackends() {
        return wsdl2Java.getAvailableBackends();
    }

    public void setVerbosityLevel(int verbosityLevel) {
        wsdl2Java.setVerbosityLevel(verbosityLevel);
    }

    public int getVerbosityLevel() {
        return wsdl2Java.getVerbosityLevel();
    }

    public void setMode(int mode) {
        wsdl2Java.setMode(mode);
    }

    public int getMode() {
        return wsdl2Java.getMode();
    }

    public void setDDProcessing(Processing processing) {
        wsdl2Java.setDDProcessing(processing);
    }

    public Processing getDDProcessing() {
        return wsdl2Java.getDDProcessing();
    }

    public void setGeneratingAllTypes(boolean generatingAllTypes) {
        wsdl2Java.setGeneratingAllTypes(generatingAllTypes);
    }

    public boolean isGeneratingAllTypes() {
        return wsdl2Java.isGeneratingAllTypes();
    }

    public void setIfacesPackage(String packageName) {
        wsdl2Java.setIfacesPackage(packageName);
    }

    public String getIfacesPackage() {
        return wsdl2Java.getIfacesPackage();
    }

    public void setTypesPackage(String packageName) {
        wsdl2Java.setTypesPackage(packageName);
    }

    public String getTypesPackage() {
        return wsdl2Java.getTypesPackage();
    }

    public void setTypesGeneratingMode(int mode) {
        wsdl2Java.setTypesGeneratingMode(mode);
    }

    public int getTypesGeneratingMode() {
        return wsdl2Java.getTypesGeneratingMode();
    }

    public void setGeneratingLiteralAsDOM(boolean generateLiteralAsDOM) {
        wsdl2Java.setGeneratingLiteralAsDOM(generateLiteralAsDOM);
    }

    public boolean getGeneratingLiteralAsDOM() {
        return wsdl2Java.getGeneratingLiteralAsDOM();
    }

    /**
     * This setter and the two after it only store a service, port and port type in the delegate.
     * This class offers no matching getters, so their values can only be seen through the
     * WSDL2Java object.
     */
    public void setGeneratedService(QName serviceQName) {
        wsdl2Java.setGeneratedService(serviceQName);
    }

    public void setGeneratedPort(String port) {
        wsdl2Java.setGeneratedPort(port);
    }

    public void setGeneratedPortType(QName portType) {
        wsdl2Java.setGeneratedPortType(portType);
    }

    public boolean isBeautifyingOutputStructures() {
        return wsdl2Java.isBeautifyingOutputStructures();
    }

    public void setBeautifyingOutputStructures(boolean beautifyingOutputStructures) {
        wsdl2Java.setBeautifyingOutputStructures(beautifyingOutputStructures);
    }

    /**
     * The map is handed over and returned as the delegate keeps it; this class neither copies nor
     * checks it.
     */
    public Map getSchema2JavaMapping() {
        return wsdl2Java.getSchema2JavaMapping();
    }

    public void setSchema2JavaMapping(Map schema2JavaMapping) {
        wsdl2Java.setSchema2JavaMapping(schema2JavaMapping);
    }

    public TypeMapping getTypeMapping() {
        return wsdl2Java.getTypeMapping();
    }

    /**
     * Generation runs inside the delegate. Any WSDL2JavaException it raises is caught and
     * replaced, so callers of this class receive a WSDLCompilerException that keeps the original
     * as its cause.
     */
    public void process() throws WSDL2JavaException {
        try {
            wsdl2Java.process();
        } catch (WSDL2JavaException e) {
            throw new WSDLCompilerException(e);
        }
    }

    /**
     * Reports the delegate's flag after process has run; the setter below lets a caller preset or
     * clear that flag.
     */
    public boolean isNothingGenerated() {
        return wsdl2Java.isNothingGenerated();
    }

    public void setNothingGenerated(boolean nothingGenerated) {
        wsdl2Java.setNothingGenerated(nothingGenerated);
    }

    public void setProtocol(int protocol) {
        wsdl2Java.setProtocol(protocol);
    }

    public int getProtocol() {
        return wsdl2Java.getProtocol();
    }

    public void setUnwrap(boolean shouldUnwrap) {
        wsdl2Java.setUnwrap(shouldUnwrap);
    }

    public boolean isUnwrap() {
        return wsdl2Java.isUnwrap();
    }

    public void setNamespace2PackageMapping(Map namespace2PackageMapping) {
        wsdl2Java.setNamespace2PackageMapping(namespace2PackageMapping);
    }

    public Map getNamespace2PackageMapping() {
        return wsdl2Java.getNamespace2PackageMapping();
    }
}
