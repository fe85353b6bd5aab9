/*
 * Ant task that runs the WSDL-to-Java compiler. Setters store the build-file attributes and
 * collect the nested mapping elements. processWaspTool then checks that a WSDL location is given,
 * obtains a WSDL2Java compiler from WSDL2JavaFactoryImpl, and passes it each stored option. Most
 * optional settings go to the compiler only when they are non-null. It then loads the WSDL through
 * the shared WSDLRepository and calls process. Errors from parsing the deployment descriptor,
 * loading the WSDL or generating code are all rethrown as BuildException.
 */
package com.garnetor.wasp.tools.ant;

import com.garnetor.wasp.tools.common.util.DDUtil;
import com.garnetor.wasp.tools.wsdl2java.WSDL2JavaFactoryImpl;
import com.garnetor.wasp.tools.wsdl2java.WSDL2JavaImpl;
import com.garnetor.wasp.tools.wsdl2java.java.Helper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.apache.tools.ant.BuildException;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.common.CarefulFileCompilerIO;
import org.garnetor.wasp.tools.common.FileCompilerIO;
import org.garnetor.wasp.tools.wsdl2java.WSDL2Java;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Processing;

/**
 * This class implements ant task for WSDL to Java interfaces and structures compiler.
 */
public class WSDL2JavaTask extends Template {

    /**
     * The output-language values that setOutputLanguage accepts; the chosen string is passed as
     * given to setOutputBackends.
     */
    String[] languages = {
        "java-async-server",
        "java-impl",
        "java-async",
        "javascript",
        "java"
    };

    /**
     * At least one of fileName and strUrl must be set before the task runs; if both are set,
     * fileName is used.
     */
    String fileName,
        strUrl,
        outputDir,interfacePackage,structurePackage,language;
    boolean generateJavaBeans,literalAsDom;
    boolean generateInterfaces;
    QName generatedPortType,generatedService;
    String generatedPort;
    boolean strictSchema;
    /**
     * Both vectors hold nested elements added by Ant; they become maps only inside
     * processWaspTool.
     */
    Vector schema2JavaMapping,ns2PackageMapping;
    String deploymentDescriptorFile,
        deploymentDescriptorProcessing,
        soapProtocol;
    boolean force;
    int verbosityLevel;
    /**
     * A Boolean rather than a boolean so that null can mean the attribute was never given, in
     * which case the compiler's setUnwrap is not called.
     */
    Boolean unwrap;
    String username;
    String password;

    /**
     * Generated code goes to the current directory by default, with java-async output and all
     * type-generation flags off.
     */
    public WSDL2JavaTask() {
        // set defaults
        fileName=strUrl=null;
        outputDir=".";
        interfacePackage=structurePackage=null;
        language="java-async";
        generateJavaBeans=false;
        literalAsDom=false;
        generateInterfaces=false;
        generatedService=generatedPortType=null;
        generatedPort=null;
        strictSchema=false;
        schema2JavaMapping=new Vector();
        ns2PackageMapping=new Vector();
        deploymentDescriptorFile=deploymentDescriptorProcessing=null;
        soapProtocol=null;
        force=false;
        verbosityLevel=0;
        unwrap=null;
        username=password=null;
    }

    void processWaspTool()
        throws BuildException {
        if (language == null) {
            throw new BuildException("The attribute language must be set!");
        }
        // Either a file or a URL is required; the two are not checked against each other, so one
        // file plus one URL passes and the file wins.
        if(fileName==null && strUrl==null) {
            throw new BuildException("The wsdl location must be set ( WsdlFile or WsdlURL attribute )");
        }
        new WSDL2JavaFactoryImpl();
        WSDL2Java compiler =WSDL2JavaFactoryImpl.newWSDL2Java();

        compiler.setOutputBackends(language);
        FileCompilerIO fileCompilerIO=new CarefulFileCompilerIO(new File(outputDir),force);
        compiler.setCompilerIO(fileCompilerIO);
        if(interfacePackage!=null)
            compiler.setIfacesPackage(interfacePackage);
        if(structurePackage!=null)
            compiler.setTypesPackage(structurePackage);

        // 0 = default, 2 = java beans, 1 = interfaces (interfaces win over beans)
        int typesMode=0;
        // Worked example: with both flags true, typesMode becomes 2 on this line and then 1 on the
        // next, so 1 is passed to the compiler.
        typesMode=generateJavaBeans?2:typesMode;
        typesMode=generateInterfaces?1:typesMode;

        compiler.setTypesGeneratingMode(typesMode);
        compiler.setGeneratingLiteralAsDOM(literalAsDom);

        // The repository is fetched from the Context by class name, but it is used only further
        // down to load the Definition.
        WSDLRepository urlRep = (WSDLRepository) Context.getInstance("org.garnetor.wasp.wsdl.WSDLRepository");
        if(generatedPortType!=null) {
            compiler.setGeneratedPortType(generatedPortType);
        }
        if(generatedPort!=null) {
            compiler.setGeneratedPort(generatedPort);
        }
        if(generatedService!=null) {
            compiler.setGeneratedService(generatedService);
        }
        // Output structures are beautified unless strictSchema is set, so the default false turns
        // beautifying on.
        compiler.setBeautifyingOutputStructures(!strictSchema);

        try {
            // A processing name without a descriptor file is ignored here, because parseDDFile
            // runs only when deploymentDescriptorFile is set.
            if(deploymentDescriptorFile != null) {
                Processing pr = DDUtil.parseDDFile(deploymentDescriptorFile,
                                                   deploymentDescriptorProcessing,
                                                   "by Processing attribute");
                compiler.setDDProcessing(pr);
            }

        }catch(DeploymentException e) {
            throw new BuildException(e);
        }

        if(soapProtocol!=null) {
            // The match ignores case, so "SOAP12" maps to protocol 1. Any other non-null name
            // stops the build here, before the WSDL is read.
            if("soap11".equalsIgnoreCase(soapProtocol))
                compiler.setProtocol(0);
            else if("soap12".equalsIgnoreCase(soapProtocol))
                compiler.setProtocol(1);
            else if("httpget".equalsIgnoreCase(soapProtocol))
                compiler.setProtocol(2);
            else
                throw new BuildException("Unsupported protocol name: "+soapProtocol);
        }
        // Both maps are always set, even when no nested elements were given; in that case they are
        // empty.
        compiler.setSchema2JavaMapping(createMapFromElement(schema2JavaMapping));
        compiler.setNamespace2PackageMapping(createNS2PackageMapFromElement(ns2PackageMapping));
        compiler.setVerbosityLevel(verbosityLevel);
        if(unwrap != null) {
            compiler.setUnwrap(unwrap.booleanValue());
        }
        ((WSDL2JavaImpl)compiler).setUsername(username);
        ((WSDL2JavaImpl)compiler).setPassword(password);

        Definition wsdl=null;
        try
            {
                String inputURL;
                if(fileName != null) {
                    // A local file is turned into its URL form so that the repository lookup and
                    // the Endpoint below receive the same kind of location string as the strUrl
                    // branch.
                    inputURL = new File(fileName).toURL().toExternalForm();
                } else  {
                    inputURL = strUrl;
                }

                wsdl = urlRep.getDefinition( inputURL );

                compiler.setDefinition(wsdl);
                // The same inputURL that loaded the Definition also becomes the compiler's
                // Endpoint.
                compiler.setEndpoint(new Endpoint(inputURL));

                compiler.process();
            }
        catch (Exception e)
            {
                // Any checked or runtime exception from this block, including a failed URL
                // conversion, is wrapped so that Ant reports a build failure.
                throw new BuildException(e);
            }
    }

    /**
     * Each element's name is parsed into a QName with Helper.parseQName and mapped to its mapTo
     * value. If two elements have the same QName, the later one replaces the earlier in the
     * HashMap. Elements that are not MapSchema2JavaType cause a ClassCastException.
     */
    protected Map createMapFromElement(Vector vect) {
        Map map = new HashMap();
        for(int i=0;i<vect.size();i++) {
            MapSchema2JavaType mapSchema2JavaType = (MapSchema2JavaType)vect.elementAt(i);
            map.put(Helper.parseQName(mapSchema2JavaType.name),mapSchema2JavaType.mapTo);
        }
        return map;
    }

    public void setOutputLanguage(String language) {
        // The check compares the trimmed value, case-sensitively, with the five entries in
        // languages. For example, "Java" is rejected while "java" is accepted.
        if(!Arrays.asList(languages).contains(language.trim())) {
            throw new BuildException("Unsupported language : "+language);
        }
        this.language = language;
    }

    public void setWSDLFile(String fileName) {
        this.fileName=fileName;
    }

    public void setWsdlURL(String strURL) {
        strUrl = strURL;
    }

    public void setGenerateAllTypes(boolean genAllTypes) {
    }

    public void setInterfacePackage(String interfacePackage) {
        this.interfacePackage = interfacePackage;
    }

    public void setStructurePackage(String structurePackage) {
        this.structurePackage = structurePackage;
    }

    public void setGenerateJavaBeans(boolean flag) {
        generateJavaBeans=flag;
    }

    public void setLiteralAsDom(boolean flag) {
        literalAsDom=flag;
    }

    public void setGenerateInterfaces(boolean flag) {
        generateInterfaces=flag;
    }

    public void setOutputDirectory(String outputDir) {
        this.outputDir=outputDir;
    }

    public void setGeneratedService(String generatedService) {
        // The string is turned into a QName when the attribute is set, so a malformed value fails
        // at that point rather than in processWaspTool.
        this.generatedService=parseQName(generatedService);
    }

    public void setGeneratedPort(String generatedPort) {
        this.generatedPort=generatedPort;
    }

    public void setGeneratedPortType(String generatedPortType) {
        this.generatedPortType=parseQName(generatedPortType);
    }

    public void setStrictSchema(boolean schema) {
        strictSchema=schema;
    }

    public void setDeploymentDescriptor(String deploymentDescriptorFile) {
        this.deploymentDescriptorFile=deploymentDescriptorFile;
    }

    public void setProcessing(String deploymentDescriptorProcessing) {
        this.deploymentDescriptorProcessing=deploymentDescriptorProcessing;
    }

    public void setProtocol(String protocol) {
        soapProtocol=protocol;
    }

    public void setForce(boolean flag) {
        force=flag;
    }

    public void addSchema2Java(MapSchema2JavaType el) {
        schema2JavaMapping.add(el);
    }

    public void addNamespace2Package(MapNamespace2Package el) {
        this.ns2PackageMapping.add(el);
    }

    /**
     * If the value is not a number, a message is printed to standard error and the build continues
     * with the previous level, which is 0 unless set earlier.
     */
    public void setVerbose(String level) {
        try {
            verbosityLevel=Integer.parseInt(level);
        } catch(NumberFormatException e) {
            System.err.println("Verbosity level must be number 0..9! '"+level+"' is not a valid level!");
        }
    }

    public void setUnwrap(boolean f) {
        // Storing a non-null Boolean marks the option as given, so processWaspTool forwards it
        // even when it is false.
        unwrap=f?Boolean.TRUE:Boolean.FALSE;
    }

    public void setUsername(String username) {
        this.username=username;
    }

    public void setPassword(String password) {
        this.password=password;
    }
}
