/*
 * Compiles XML Schema documents into Java sources by driving the WSDL compiler's type generation.
 * Location strings become `Endpoint`s, are parsed and resolved by one `SchemaParser`, and the
 * resulting `Schema` goes to `process(Schema)`. That method configures a `WSDL2Java` with every
 * setting held here and feeds each namespace's top-level types and elements through its
 * `processType` and `processElement`. The setters only store values, so they must be called before
 * `process` for their effect to apply. Each `process` call builds its own parser, compiler and
 * generation data, so calls share only these settings.
 */
package com.garnetor.wasp.tools.schema2java;

import com.garnetor.Namespaces;
import com.garnetor.wasp.tools.common.HybridTypeMappingContext;
import com.garnetor.wasp.tools.common.util.CaseInsensitiveHashMap;
import com.garnetor.wasp.tools.wsdl2java.WSDL2JavaImpl;
import com.garnetor.wasp.tools.wsdl2java.backend.BackendConfig;
import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.wasp.tools.common.FileCompilerIO;
import org.garnetor.wasp.tools.schema2java.Schema2Java;
import org.garnetor.wasp.tools.schema2java.Schema2JavaException;
import org.garnetor.wasp.tools.wsdl2java.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaFactory;
import org.garnetor.wasp.tools.wsdl2java.backend.VariableStack;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.webservice.PublishException;
import org.w3c.dom.Element;

public class Schema2JavaImpl implements Schema2Java
{
  /**
   * Both factory and repository are looked up once from `Context` when the class loads and are
   * shared by every instance.
   */
  private static SchemaFactory schemaFactory = (SchemaFactory) Context.getInstance("org.garnetor.xml.schema.SchemaFactory");
  public static final PackageRepositoryImpl pri = (PackageRepositoryImpl) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");

  /**
   * Three entries each; the two arrays are handed together to `HybridTypeMappingContext`, and the
   * first encoding entry is null.
   */
  private static String [] serializationIDs = {
    "[system][http://ixretia.com/wasp/app/builtin_serialization][XmlSerialization]",
    "[system][http://ixretia.com/wasp/app/builtin_serialization][EncodedSerialization]",
    "[system][http://ixretia.com/wasp/app/builtin_serialization][EncodedSerialization]"
  };

  private static String [] encodingURIs = {
    null, "http://schemas.xmlsoap.org/soap/encoding/", Namespaces.SOAP12_ENC_NS
  };

  /**
   * Output goes under the current directory until `setCompilerIO` supplies another target.
   */
  private CompilerIO                  compilerIO           = new FileCompilerIO(new File("."));
  private int                         verbosityLevel       = 0;
  private Processing                  processing           = null;
  private String                      typesPackageName     = null;
  private int                         typesGeneratingMode  = 0;
  private boolean                     beautifyingOutputStructures = false;
  private Map                         schema2JavaMapping   = new HashMap();
  private boolean mapMixedToDom = false;
  Map                                 namespace2PackageMapping = new HashMap();
  /**
   * Reading the constant declared further down is legal here because it is a compile-time `String`
   * constant.
   */
  private String                      outputBackends = DEFAULT_OUTPUT_BACKENDS;

  private static final String         DEFAULT_OUTPUT_BACKENDS = "java";


// Schema2Java implementation
public Schema2JavaImpl()
{
  super();
}


public void setCompilerIO(CompilerIO compilerIO)
{
  this.compilerIO = compilerIO;
}


public CompilerIO getCompilerIO()
{
  return compilerIO;
}


public void setVerbosityLevel(int verbosityLevel)
{
  this.verbosityLevel = verbosityLevel;
}


public int getVerbosityLevel()
{
  return verbosityLevel;
}


public void setDDProcessing(Processing processing)
{
  this.processing = processing;
}


public Processing getDDProcessing()
{
  return processing;
}


public void setTypesPackage(String typesPackageName)
{
  this.typesPackageName = typesPackageName;
}


public String getTypesPackage()
{
  return typesPackageName;
}


public void setTypesGeneratingMode(int typesGeneratingMode)
{
  this.typesGeneratingMode = typesGeneratingMode;
}


public int getTypesGeneratingMode()
{
  return typesGeneratingMode;
}


public boolean isBeautifyingOutputStructures()
{
  return beautifyingOutputStructures;
}


public void setBeautifyingOutputStructures(boolean beautifyingOutputStructures)
{
  this.beautifyingOutputStructures = beautifyingOutputStructures;
}


public Map getSchema2JavaMapping()
{
  return schema2JavaMapping;
}


public void setSchema2JavaMapping(Map schema2JavaMapping)
{
  this.schema2JavaMapping = schema2JavaMapping;
}


public void setNamespace2PackageMapping(Map namespace2PackageMapping)
{
  this.namespace2PackageMapping = namespace2PackageMapping;
}


public Map getNamespace2PackageMapping()
{
  return namespace2PackageMapping;
}


private static Endpoint createEndpoint(String uri)
    throws MalformedURLException
{
  Endpoint schemaEndpoint = null;
  // Backslashes are normalised first, so a Windows path like "C:\s\a.xsd" is handled as
  // "C:/s/a.xsd".
  uri = uri.replace('\\', '/');
  try {
    schemaEndpoint = new Endpoint(uri);
    // "C:/s/a.xsd" parses with scheme "C"; a one-letter scheme is forced into the catch so it is
    // treated as a local path.
    if (/* a one-letter scheme is a drive letter, not a protocol */
        schemaEndpoint.getScheme() != null && schemaEndpoint.getScheme().length() == 1) {
      throw new MalformedURLException("One-letter protocols are not allowed: " + schemaEndpoint.getScheme());
    }
  } catch (MalformedURLException e) {
    try {
      // Fallback builds a base of "file:" plus the canonical working directory, adding a separator
      // when the location does not end with a slash, and combines that base with the location.
      String pwd = "file:" + (new File(".")).getCanonicalPath();
      if (!uri.endsWith("/") && !uri.endsWith("\\")) {
        pwd += File.separator;
      }
      schemaEndpoint = new Endpoint(new Endpoint(pwd), uri);

    } catch (Exception ignore) {
      // If the fallback fails for any reason, the original `MalformedURLException` is rethrown
      // rather than the fallback's error.
      throw e;
    }
  }
  return schemaEndpoint;
}

public void process(String schemaLocation)
    throws Schema2JavaException
{
  process(new String [] { schemaLocation });
}


public void process(String [] schemaLocation)
    throws Schema2JavaException
{
  // Every location is converted before parsing begins, so one malformed location aborts the whole
  // call with nothing parsed.
  Endpoint schemaEndpoints[] = new Endpoint[schemaLocation.length];
  try {
    for (int i = 0 ; i < schemaLocation.length ; i++) {
      schemaEndpoints[i] = createEndpoint(schemaLocation[i]);
    }
  } catch(MalformedURLException e) {
    throw new Schema2JavaException(e);
  }
  process(schemaEndpoints);
}


public void process(Endpoint schemaLocation)
    throws Schema2JavaException
{
  process(new Endpoint[] {schemaLocation});
}


public void process(Endpoint [] schemaLocation)
    throws Schema2JavaException
{
  SchemaParser schemaParser = schemaFactory.newSchemaParser();
  try {
    for (int i = 0 ; i < schemaLocation.length ; i++) {
      schemaParser.parse(schemaLocation[i]);
    }
    schemaParser.getNamespaceLocationMap();
    // Resolution runs once, after all documents are parsed into the same parser, so a single
    // `Schema` covers every location.
    schemaParser.resolve();
    process(schemaParser.getSchema());
  } catch(Schema2JavaException e) {
    throw e;
  } catch(SchemaException e) {
    throw new Schema2JavaException(e);

  }
}


public void process(Element element, String schemaLocation)
    throws Schema2JavaException
{
  process(new Element[] { element }, schemaLocation);
}


public void process(Element [] element, String schemaLocation)
    throws Schema2JavaException
{
  SchemaParser schemaParser = schemaFactory.newSchemaParser();
  try {

    // first parse the given schema elements

    for (int i = 0; i < element.length; i++)
      schemaParser.parse(element[i], new Endpoint(schemaLocation));

    // resolve and process

    schemaParser.getNamespaceLocationMap();
    // Every element was parsed against the same `schemaLocation` endpoint; an invalid location
    // fails before resolve via `MalformedURLException`.
    schemaParser.resolve();
    process(schemaParser.getSchema());

  } catch(Schema2JavaException e) {
    throw e;
  } catch(SchemaException e) {
    throw new Schema2JavaException(e);
  } catch(MalformedURLException e) {
    throw new Schema2JavaException(e);
  }
}


public void process(Schema schema)
    throws Schema2JavaException
{
  WSDL2Java wsdl2Java = WSDL2JavaFactory.newWSDL2Java();
  wsdl2Java.setOutputBackends(outputBackends);
  wsdl2Java.setCompilerIO(compilerIO);
  wsdl2Java.setVerbosityLevel(verbosityLevel);
  wsdl2Java.setDDProcessing(processing);
  wsdl2Java.setTypesPackage(typesPackageName);
  wsdl2Java.setTypesGeneratingMode(typesGeneratingMode);
  wsdl2Java.setBeautifyingOutputStructures(beautifyingOutputStructures);
  wsdl2Java.setSchema2JavaMapping(schema2JavaMapping);
  wsdl2Java.setNamespace2PackageMapping(namespace2PackageMapping);
  wsdl2Java.setMapMixedToDom(mapMixedToDom);

  // The cast requires the factory to return `WSDL2JavaImpl`; otherwise a `ClassCastException`
  // escapes before any generation.
  WSDL2JavaImpl compiler = (WSDL2JavaImpl) wsdl2Java;
  compiler.setParsedSchemas(schema);

  WSDL2JavaData data = new WSDL2JavaData();
  data.variables = new VariableStack();
  data.compilerIO = compilerIO;
  // This outer scope holds the top-level variables below and is closed in the finally block, even
  // when generation fails.
  data.variables.enter();
  data.variables.defineVariable("java-fields-map", new HashMap());
  data.variables.defineVariable("java-structure-type", null); // we are outside type at top Level => java-structure-type=null
  data.writtenClasses = new CaseInsensitiveHashMap();
  data.excludedTypes = new HashSet();

  // With a deployment descriptor, the type-mapping context is built from its processing entry;
  // publish errors are wrapped as `Schema2JavaException`.
  if (processing != null) {
    try {
      data.typeContext = new HybridTypeMappingContext(processing, serializationIDs, encodingURIs);
    } catch (PublishException e) {
      throw new Schema2JavaException(e);
    }
  } else {
    data.typeContext = new HybridTypeMappingContext(serializationIDs, encodingURIs);
  }
  try {
    compiler.initBackends(data, new HashMap());
    for( Iterator i= schema.getNamespaces().iterator(); i.hasNext(); ) {
      String namespaceURI= (String) i.next();
      // Each namespace gets its own variable scope with "java-type-name" reset to null, closed
      // again after its types and elements.
      data.variables.enter();
      data.variables.defineVariable("java-type-name", null);
      for( Iterator j = schema.getTypes(namespaceURI); j.hasNext(); ) {
        Type type= (Type) j.next();
        // Named types from namespaces in `Namespaces.ignoredNamespaces` are skipped, so no classes
        // are written for them.
        if (!Namespaces.ignoredNamespaces.contains(type.getName().getNamespaceURI()))
          compiler.processType("java-type", type, data);
      }
      for( Iterator j=schema.getElements(namespaceURI); j.hasNext(); ) {
        Member member= (Member) j.next();
        Type type= member.getType();
        // An element is generated only when it has a type and neither its own name nor its type's
        // name lies in an ignored namespace; null names are not treated as ignored.
        if( type!=null && !(member.getName()!=null && Namespaces.ignoredNamespaces.contains(member.getName().getNamespaceURI()))
                && !(type.getName()!=null && Namespaces.ignoredNamespaces.contains(type.getName().getNamespaceURI())))
            compiler.processElement("java-type", member, data);
      }
      data.variables.leave();
    }
  } catch (WSDL2JavaException e) {
    throw new Schema2JavaException(e);
  } finally {
    data.variables.leave();
  }
}


public String [] getAvailableBackends()
{
  try {
    Configurator conf = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
    // Backend names are read from the configuration's top-level "backend" entries, one per
    // returned string, in the same order.
    Configurable[] backends = Configurator.getTopEntries("backend");

    String [] ret = new String[backends.length];
    for (int i = 0; i < backends.length; i++) {
      // The `BackendConfig` class is looked up on first use and cached in the static field for
      // later calls.
      BackendConfig cfg = (BackendConfig) backends[i].narrow(
          backendConfigClass == null
          ? (backendConfigClass = lookupClass("com.garnetor.wasp.tools.wsdl2java.backend.BackendConfig"))
          : backendConfigClass);
      ret[i] = cfg.getName();
    }
    return ret;

  } catch ( Exception e ) {
    throw new RuntimeWrappedException(e);
  }
}


public void setMapMixedToDom(boolean _mapMixedToDom)
{
  mapMixedToDom = _mapMixedToDom;
}


public boolean isMapMixedToDom()
{
  return mapMixedToDom;
}


public void setOutputBackends(String _outputBackends)
{
  outputBackends = _outputBackends;
}

    //
    // Utils
    //
    static Class backendConfigClass;

    static Class lookupClass(String className)
    {
        try {
            // A missing class is turned into `NoClassDefFoundError`, so callers need not handle a
            // checked exception.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
