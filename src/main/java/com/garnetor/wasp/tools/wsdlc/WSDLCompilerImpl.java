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

/**
 * Adapts the WSDLCompiler interface onto a WSDL2Java instance. Every setting is passed straight
 * through, so this class holds no state of its own except that delegate.
 */
public class WSDLCompilerImpl implements WSDLCompiler {
    private WSDL2Java wsdl2Java;

    /**
     * Creates a new instance of <code>WSDLCompilerImpl</code>.
     */
    public WSDLCompilerImpl() {
        // Each compiler instance gets its own WSDL2Java instance, so settings are never shared
        // between compilers.
        wsdl2Java = WSDL2JavaFactory.newWSDL2Java();
    }

    /**
     * Sets the WSDL definition to be compiled.
     */
    public void setDefinition(Definition wsdl) {
        wsdl2Java.setDefinition(wsdl);
    }

    /**
     * Returns the current WSDL definition.
     */
    public Definition getDefinition() {
        return wsdl2Java.getDefinition();
    }

    /**
     * Sets the reference to the WSDL endpoint.
     */
    public void setEndpoint(Endpoint endpoint) {
        wsdl2Java.setEndpoint(endpoint);
    }

    /**
     * Returns the current endpoint.
     */
    public Endpoint getEndpoint() {
        return wsdl2Java.getEndpoint();
    }

    /**
     * Sets compiler I/O for providing I/O for compiler.
     */
    public void setCompilerIO(CompilerIO compilerIO) {
        wsdl2Java.setCompilerIO(compilerIO);
    }

    /**
     * Returns the current compiler I/O.
     */
    public CompilerIO getCompilerIO() {
        return wsdl2Java.getCompilerIO();
    }

    /**
     * Sets which output backends will be used during generation.
     */
    public void setOutputBackends(String outputBackends) {
        wsdl2Java.setOutputBackends(outputBackends);
    }

    /**
     * Returns collection of the available backends.
     */
    public String[] getAvailableBackends() {
        return wsdl2Java.getAvailableBackends();
    }

    /**
     * Sets level of verbosity.
     *
     * @param verbosityLevel The verbosity level
     */
    public void setVerbosityLevel(int verbosityLevel) {
        wsdl2Java.setVerbosityLevel(verbosityLevel);
    }

    /**
     * Returns level of verbosity.
     *
     * @return The verbosity level
     */
    public int getVerbosityLevel() {
        return wsdl2Java.getVerbosityLevel();
    }

    /**
     * Sets the mode of element processing.
     *
     * @param mode The mode
     */
    public void setMode(int mode) {
        wsdl2Java.setMode(mode);
    }

    /**
     * Returns the mode.
     *
     * @return The mode
     */
    public int getMode() {
        return wsdl2Java.getMode();
    }

    /**
     * Sets the reference to the deployment descriptor being processed.
     */
    public void setDDProcessing(Processing processing) {
        wsdl2Java.setDDProcessing(processing);
    }

    /**
     * Returns the current deployment descriptor being processed.
     */
    public Processing getDDProcessing() {
        return wsdl2Java.getDDProcessing();
    }

    /**
     * Sets whether the all types from the schemas should be generated.
     */
    public void setGeneratingAllTypes(boolean generatingAllTypes) {
        wsdl2Java.setGeneratingAllTypes(generatingAllTypes);
    }

    /**
     * Returns true if all types from the schemas should be generated.
     */
    public boolean isGeneratingAllTypes() {
        return wsdl2Java.isGeneratingAllTypes();
    }

    /**
     * Sets package name for generating interfaces.
     */
    public void setIfacesPackage(String packageName) {
        wsdl2Java.setIfacesPackage(packageName);
    }

    /**
     * Returns package name for generating interfaces.
     */
    public String getIfacesPackage() {
        return wsdl2Java.getIfacesPackage();
    }

    /**
     * Sets package name for generating types.
     */
    public void setTypesPackage(String packageName) {
        wsdl2Java.setTypesPackage(packageName);
    }

    /**
     * Returns package name for generating types.
     */
    public String getTypesPackage() {
        return wsdl2Java.getTypesPackage();
    }

    /**
     * Sets generating mode.
     */
    public void setTypesGeneratingMode(int mode) {
        wsdl2Java.setTypesGeneratingMode(mode);
    }

    /**
     * Returns generating mode.
     */
    public int getTypesGeneratingMode() {
        return wsdl2Java.getTypesGeneratingMode();
    }

    /**
     * Sets generating type DOM elements wrapping.
     */
    public void setGeneratingLiteralAsDOM(boolean generateLiteralAsDOM) {
        wsdl2Java.setGeneratingLiteralAsDOM(generateLiteralAsDOM);
    }

    /**
     * Returns generating type DOM elements wrapping.
     */
    public boolean getGeneratingLiteralAsDOM() {
        return wsdl2Java.getGeneratingLiteralAsDOM();
    }

    /**
     * Sets service from the WSDL to generate.
     */
    public void setGeneratedService(QName serviceQName) {
        wsdl2Java.setGeneratedService(serviceQName);
    }

    /**
     * Specifies the port under the desired service in the WSDL,
     * half qualified form "binding'@'address", e:g.
     * "{http://company.example/}MyBinding@http://company.example/myport".
     */
    public void setGeneratedPort(String port) {
        wsdl2Java.setGeneratedPort(port);
    }

    /**
     * Specifies the portType to generate.
     */
    public void setGeneratedPortType(QName portType) {
        wsdl2Java.setGeneratedPortType(portType);
    }

    /**
     * Returns true if the compiler should generate JavaBean-like data structures.
     */
    public boolean isBeautifyingOutputStructures() {
        return wsdl2Java.isBeautifyingOutputStructures();
    }

    /**
     * Sets if the compiler should generate JavaBean-like data structures.
     */
    public void setBeautifyingOutputStructures(boolean beautifyingOutputStructures) {
        wsdl2Java.setBeautifyingOutputStructures(beautifyingOutputStructures);
    }

    public Map getSchema2JavaMapping() {
        return wsdl2Java.getSchema2JavaMapping();
    }

    public void setSchema2JavaMapping(Map schema2JavaMapping) {
        wsdl2Java.setSchema2JavaMapping(schema2JavaMapping);
    }

    public Map getSchema2JavaExceptionMapping() {
        return wsdl2Java.getSchema2JavaExceptionMapping();
    }

    public void setSchema2JavaExceptionMapping(Map schema2JavaMapping) {
        wsdl2Java.setSchema2JavaExceptionMapping(schema2JavaMapping);
    }

    /**
     * Process the compilation.
     */
    public void process() throws WSDL2JavaException {
        try {
            // All setters must be called before this. Options changed afterwards affect only the
            // next call.
            wsdl2Java.process();
        } catch (WSDL2JavaException e) {
            throw new WSDLCompilerException(e);
        }
    }

    /**
     * Flag to record the no content generation after process().
     */
    public boolean isNothingGenerated() {
        return wsdl2Java.isNothingGenerated();
    }

    /**
     * Allows the flag to be reset before reusing the compiler for another process() call.
     */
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

    /**
     * Returns whether to build wrapped access methods.
     */
    public boolean isUnwrap() {
        return wsdl2Java.isUnwrap();
    }

    public void setMapMixedToDom(boolean value) {
        wsdl2Java.setMapMixedToDom(value);
    }

    /**
     * Returns whether mixed structures are mapped to {@link org.w3c.dom.Element}
     */
    public boolean isMapMixedToDom() {
        return wsdl2Java.isMapMixedToDom();
    }

    public void setTargetJava(WSDL2Java.JavaVersion version) {
        wsdl2Java.setTargetJava(version);
    }

    /**
     * Returns the java version of generated source code.
     */
    public WSDL2Java.JavaVersion getTargetJava() {
        return wsdl2Java.getTargetJava();
    }

    /**
     * Set mapping of namespaces to their packages.
     */
    public void setNamespace2PackageMapping(Map namespace2PackageMapping) {
        wsdl2Java.setNamespace2PackageMapping(namespace2PackageMapping);
    }

    /**
     * Returns the mapping of namespaces to their packages.
     */
    public Map getNamespace2PackageMapping() {
        return wsdl2Java.getNamespace2PackageMapping();
    }
}
