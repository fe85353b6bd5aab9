/*
 * Wraps one DOM element as a configuration object whose properties are stored as child elements or
 * attributes of that element. narrow returns a typed view: interfaces listed in the built-in table
 * get their registered implementation class, built with this configurable, and any other interface
 * gets a dynamic proxy. invoke turns get/is, set, add, new, equals and toString calls into
 * getValue, setObjectValue and newValue. Those methods convert between DOM text and strings,
 * primitives, QNames, Base64 byte arrays, arrays and nested configurables. Configurables owned by
 * another element are kept in foreignConfigs instead of being moved, and reads merge them in.
 * Setter calls fire vetoable and property change events and report changed elements to the
 * XMLConfigurator as dirty.
 */
package com.garnetor.config.xml;

import com.garnetor.config.xml.builtin.BuiltinProxy;
import com.garnetor.debug.Category;
import com.garnetor.util.Base64;
import com.garnetor.util.ElementHelper;

import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.util.RuntimeWrappedException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Configurable backed by a DOM element. Properties are read from and written to
 * child elements or attributes of the config element.
 */
public class XMLConfigurable implements Configurable {
  /**
   * Logger category; in this class it only records a vetoed property change.
   */
  private static final Category cat = Category.getCategory("com.garnetor.config.xml.XMLConfigurable");
  /**
   * Notified after a setter call through invoke has written its value, with the old value read
   * before the write and the new value.
   */
  private PropertyChangeSupport propertyChangeListeners
      = new PropertyChangeSupport(this);
  /**
   * Consulted before a setter call writes anything; a veto is logged and the write is abandoned.
   */
  private VetoableChangeSupport vetoableChangeListeners
      = new VetoableChangeSupport(this);
  /**
   * Supplied by the constructor; setName and a set of the "name" property rebuild it as type:name.
   */
  private String id;
  /**
   * Fixed at construction from the element's local name, or from its tag name when there is no
   * local name.
   */
  private String type;
  /**
   * Copied from the element's name attribute at construction and replaced only by setName; a
   * "name" property set through invoke updates id but not this field.
   */
  private String name;
  /**
   * Backing element. All reads and writes go to its children and attributes, and its owner
   * document is the lock taken by invoke.
   */
  private Element configElement;
  /**
   * Supplies stored property names and mapping files, creates configurables for elements, and
   * records which elements are dirty.
   */
  private XMLConfigurator configurator;
  /**
   * When true and the element is not already a child of the target, setObjectValue records this
   * configurable in the target's foreignConfigs instead of moving its element. newValue sets it
   * from its optional Boolean argument, and adoption clears it.
   */
  private boolean assigned;
  /**
   * Kept as given to the constructor and returned by getReferenceLocation; this class never reads
   * it otherwise.
   */
  private String referenceLocation;

  /**
   * This field stores Configurable's which are foreign for this element
   * but could be accesed as if it was a part of this element, i.e. it 
   * should appear during {@link #getValue} call
   * Maps: fieldName -> ArrayList
   */
  private HashMap foreignConfigs = new HashMap(11, 0.75f);

  /**
   * The table of built-in proxy constructors.
   * Maps: Class (of configurator interface) -> Constructor
   * Assumes: some Constructor XXXConfigImpl(XMLConfigurable), for example
   *  ModuleConfigImpl(XMLConfigurable)
   */
  static Map builtinProxies = new HashMap(23, 0.75f);

  /**
   * Set of the built-in proxy implementation classes.
   */
  static Set builtinProxyClasses = new HashSet(23, 0.75f);

  /**
   * Each Class field below is filled the first time an expression finds it null and calls
   * classForName, then reused. The static initializer fills every interface and implementation
   * pair, so a class that cannot be found stops initialization of this class.
   */
  static Class schemaRepositoryConfigClass;
  static Class xmlConfigurableClass;
  static Class schemaRepositoryConfigImplClass;
  static Class schemaConfigClass;
  static Class schemaConfigImplClass;
  static Class schemaMappingConfigClass;
  static Class schemaMappingConfigImplClass;
  static Class typeMappingConfigClass;
  static Class typeMappingConfigImplClass;
  static Class classSpaceConfigClass;
  static Class classSpaceConfigImplClass;
  static Class classPathConfigClass;
  static Class classPathImplClass;
  static Class moduleConfigClass;
  static Class moduleConfigImplClass;
  static Class headersConfigClass;
  static Class headersConfigImplClass;
  static Class understandHeadersConfigClass;
  static Class understandHeadersConfigImplClass;
  static Class messageHeaderConfigClass;
  static Class messageHeaderConfigImplClass;
  static Class importConfigClass;
  static Class importConfigImplClass;
  static Class headersListConfigClass;
  static Class headersListConfigImplClass;
  static Class headerConfigClass;
  static Class headerConfigImplClass;

  static Class serializationConfigClass;
  static Class serializationConfigImplClass;

  static Class deserializerConfigClass;
  static Class deserializerConfigImplClass;
  static Class serializerConfigClass;
  static Class serializerConfigImplClass;

  static Class serializedClassConfigClass;
  static Class serializedClassConfigImplClass;

  static Class elementConfigClass;
  static Class elementConfigImplClass;

  static Class instanceConfigClass;
  static Class instanceConfigImplClass;

  static Class schemaPathConfigClass;
  static Class schemaPathConfigImplClass;
    
  static Class exceptionConfigClass;
  static Class exceptionConfigImplClass;
  
  /**
   * Filled on first use by isPrimitive and primitiveToObject, which compare argument classes to
   * these by identity.
   */
  static Class stringClass;
  static Class booleanClass;
  static Class characterClass;
  static Class byteClass;
  static Class shortClass;
  static Class integerClass;
  static Class longClass;
  static Class floatClass;
  static Class doubleClass;
  static Class qNameClass;
  static Class bigIntegerClass;
  static Class bigDecimalClass;

  static {
	// Each pair of lines maps a configuration interface to the public constructor of its
	// implementation that takes one XMLConfigurable, then adds the implementation class to
	// builtinProxyClasses. getConstructor throws NoSuchMethodException when that constructor is
	// missing, which is caught here.
	try {
	  // Initialize the table with the possible builtin proxies
	  builtinProxies.put(schemaRepositoryConfigClass == null ? (schemaRepositoryConfigClass = classForName("com.garnetor.util.config.SchemaRepositoryConfig")) : schemaRepositoryConfigClass, (schemaRepositoryConfigImplClass == null ? (schemaRepositoryConfigImplClass = classForName("com.garnetor.config.xml.builtin.SchemaRepositoryConfigImpl")) : schemaRepositoryConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(schemaRepositoryConfigImplClass == null ? (schemaRepositoryConfigImplClass = classForName("com.garnetor.config.xml.builtin.SchemaRepositoryConfigImpl")) : schemaRepositoryConfigImplClass);
	  builtinProxies.put(schemaConfigClass == null ? (schemaConfigClass = classForName("com.garnetor.util.config.SchemaConfig")) : schemaConfigClass, (schemaConfigImplClass == null ? (schemaConfigImplClass = classForName("com.garnetor.config.xml.builtin.SchemaConfigImpl")) : schemaConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(schemaConfigImplClass == null ? (schemaConfigImplClass = classForName("com.garnetor.config.xml.builtin.SchemaConfigImpl")) : schemaConfigImplClass);
	  builtinProxies.put(schemaMappingConfigClass == null ? (schemaMappingConfigClass = classForName("com.garnetor.util.config.SchemaMappingConfig")) : schemaMappingConfigClass, (schemaMappingConfigImplClass == null ? (schemaMappingConfigImplClass = classForName("com.garnetor.config.xml.builtin.SchemaMappingConfigImpl")) : schemaMappingConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(schemaMappingConfigImplClass == null ? (schemaMappingConfigImplClass = classForName("com.garnetor.config.xml.builtin.SchemaMappingConfigImpl")) : schemaMappingConfigImplClass);
	  builtinProxies.put(typeMappingConfigClass == null ? (typeMappingConfigClass = classForName("com.garnetor.util.config.TypeMappingConfig")) : typeMappingConfigClass, (typeMappingConfigImplClass == null ? (typeMappingConfigImplClass = classForName("com.garnetor.config.xml.builtin.TypeMappingConfigImpl")) : typeMappingConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(typeMappingConfigImplClass == null ? (typeMappingConfigImplClass = classForName("com.garnetor.config.xml.builtin.TypeMappingConfigImpl")) : typeMappingConfigImplClass);
	  builtinProxies.put(classSpaceConfigClass == null ? (classSpaceConfigClass = classForName("com.garnetor.wasp.config.ClassSpaceConfig")) : classSpaceConfigClass, (classSpaceConfigImplClass == null ? (classSpaceConfigImplClass = classForName("com.garnetor.config.xml.builtin.ClassSpaceConfigImpl")) : classSpaceConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(classSpaceConfigImplClass == null ? (classSpaceConfigImplClass = classForName("com.garnetor.config.xml.builtin.ClassSpaceConfigImpl")) : classSpaceConfigImplClass);
	  // Nested interfaces are loaded by binary name, with '$' between the outer and inner class
	  // names.
	  builtinProxies.put(classPathConfigClass == null ? (classPathConfigClass = classForName("com.garnetor.wasp.config.ClassSpaceConfig$ClassPath")) : classPathConfigClass, (classPathImplClass == null ? (classPathImplClass = classForName("com.garnetor.config.xml.builtin.ClassPathImpl")) : classPathImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(classPathImplClass == null ? (classPathImplClass = classForName("com.garnetor.config.xml.builtin.ClassPathImpl")) : classPathImplClass);
	  builtinProxies.put(moduleConfigClass == null ? (moduleConfigClass = classForName("com.garnetor.wasp.config.ModuleConfig")) : moduleConfigClass, (moduleConfigImplClass == null ? (moduleConfigImplClass = classForName("com.garnetor.config.xml.builtin.ModuleConfigImpl")) : moduleConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(moduleConfigImplClass == null ? (moduleConfigImplClass = classForName("com.garnetor.config.xml.builtin.ModuleConfigImpl")) : moduleConfigImplClass);
	  builtinProxies.put(headersConfigClass == null ? (headersConfigClass = classForName("com.garnetor.xmlrpc.config.HeadersConfig")) : headersConfigClass, (headersConfigImplClass == null ? (headersConfigImplClass = classForName("com.garnetor.config.xml.builtin.HeadersConfigImpl")) : headersConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(headersConfigImplClass == null ? (headersConfigImplClass = classForName("com.garnetor.config.xml.builtin.HeadersConfigImpl")) : headersConfigImplClass);
	  builtinProxies.put(understandHeadersConfigClass == null ? (understandHeadersConfigClass = classForName("com.garnetor.xmlrpc.config.HeadersConfig$UnderstandHeaders")) : understandHeadersConfigClass, (understandHeadersConfigImplClass == null ? (understandHeadersConfigImplClass = classForName("com.garnetor.config.xml.builtin.HeadersConfig_UnderstandHeadersImpl")) : understandHeadersConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(understandHeadersConfigImplClass == null ? (understandHeadersConfigImplClass = classForName("com.garnetor.config.xml.builtin.HeadersConfig_UnderstandHeadersImpl")) : understandHeadersConfigImplClass);
	  builtinProxies.put(messageHeaderConfigClass == null ? (messageHeaderConfigClass = classForName("com.garnetor.xmlrpc.config.HeadersConfig$MessageHeader")) : messageHeaderConfigClass, (messageHeaderConfigImplClass == null ? (messageHeaderConfigImplClass = classForName("com.garnetor.config.xml.builtin.HeadersConfig_MessageHeaderImpl")) : messageHeaderConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(messageHeaderConfigImplClass == null ? (messageHeaderConfigImplClass = classForName("com.garnetor.config.xml.builtin.HeadersConfig_MessageHeaderImpl")) : messageHeaderConfigImplClass);
	  builtinProxies.put(importConfigClass == null ? (importConfigClass = classForName("com.garnetor.xmlrpc.config.HeadersConfig$Import")) : importConfigClass, (importConfigImplClass == null ? (importConfigImplClass = classForName("com.garnetor.config.xml.builtin.HeadersConfig_ImportImpl")) : importConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(importConfigImplClass == null ? (importConfigImplClass = classForName("com.garnetor.config.xml.builtin.HeadersConfig_ImportImpl")) : importConfigImplClass);
	  builtinProxies.put(headersListConfigClass == null ? (headersListConfigClass = classForName("com.garnetor.xmlrpc.config.HeadersConfig$Headers")) : headersListConfigClass, (headersListConfigImplClass == null ? (headersListConfigImplClass = classForName("com.garnetor.config.xml.builtin.HeadersConfig_HeadersImpl")) : headersListConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(headersListConfigImplClass == null ? (headersListConfigImplClass = classForName("com.garnetor.config.xml.builtin.HeadersConfig_HeadersImpl")) : headersListConfigImplClass);
	  builtinProxies.put(headerConfigClass == null ? (headerConfigClass = classForName("com.garnetor.xmlrpc.config.HeadersConfig$Header")) : headerConfigClass, (headerConfigImplClass == null ? (headerConfigImplClass = classForName("com.garnetor.config.xml.builtin.HeadersConfig_HeaderImpl")) : headerConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(headerConfigImplClass == null ? (headerConfigImplClass = classForName("com.garnetor.config.xml.builtin.HeadersConfig_HeaderImpl")) : headerConfigImplClass);
	  builtinProxies.put(serializationConfigClass == null ? (serializationConfigClass = classForName("com.garnetor.wasp.config.SerializationConfig")) : serializationConfigClass, (serializationConfigImplClass == null ? (serializationConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfigImpl")) : serializationConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(serializationConfigImplClass == null ? (serializationConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfigImpl")) : serializationConfigImplClass);
	  builtinProxies.put(deserializerConfigClass == null ? (deserializerConfigClass = classForName("com.garnetor.wasp.config.SerializationConfig$DeserializerConfig")) : deserializerConfigClass, (deserializerConfigImplClass == null ? (deserializerConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfig_DeserializerConfigImpl")) : deserializerConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(deserializerConfigImplClass == null ? (deserializerConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfig_DeserializerConfigImpl")) : deserializerConfigImplClass);
	  builtinProxies.put(serializerConfigClass == null ? (serializerConfigClass = classForName("com.garnetor.wasp.config.SerializationConfig$SerializerConfig")) : serializerConfigClass, (serializerConfigImplClass == null ? (serializerConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfig_SerializerConfigImpl")) : serializerConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(serializerConfigImplClass == null ? (serializerConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfig_SerializerConfigImpl")) : serializerConfigImplClass);
	  builtinProxies.put(serializedClassConfigClass == null ? (serializedClassConfigClass = classForName("com.garnetor.wasp.config.SerializationConfig$SerializedClassConfig")) : serializedClassConfigClass, (serializedClassConfigImplClass == null ? (serializedClassConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfig_SerializedClassConfigImpl")) : serializedClassConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(serializedClassConfigImplClass == null ? (serializedClassConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfig_SerializedClassConfigImpl")) : serializedClassConfigImplClass);
	  builtinProxies.put(elementConfigClass == null ? (elementConfigClass = classForName("com.garnetor.wasp.config.SerializationConfig$ElementConfig")) : elementConfigClass, (elementConfigImplClass == null ? (elementConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfig_ElementConfigImpl")) : elementConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(elementConfigImplClass == null ? (elementConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfig_ElementConfigImpl")) : elementConfigImplClass);
	  builtinProxies.put(instanceConfigClass == null ? (instanceConfigClass = classForName("com.garnetor.wasp.config.SerializationConfig$InstanceConfig")) : instanceConfigClass, (instanceConfigImplClass == null ? (instanceConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfig_InstanceConfigImpl")) : instanceConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(instanceConfigImplClass == null ? (instanceConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfig_InstanceConfigImpl")) : instanceConfigImplClass);
	  builtinProxies.put(schemaPathConfigClass == null ? (schemaPathConfigClass = classForName("com.garnetor.wasp.config.SerializationConfig$SchemaPathConfig")) : schemaPathConfigClass, (schemaPathConfigImplClass == null ? (schemaPathConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfig_SchemaPathConfigImpl")) : schemaPathConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(schemaPathConfigImplClass == null ? (schemaPathConfigImplClass = classForName("com.garnetor.config.xml.builtin.SerializationConfig_SchemaPathConfigImpl")) : schemaPathConfigImplClass);
	  builtinProxies.put(exceptionConfigClass == null ? (exceptionConfigClass = classForName("com.garnetor.wasp.config.FaultSerializationConfig$ExceptionConfig")) : exceptionConfigClass, (exceptionConfigImplClass == null ? (exceptionConfigImplClass = classForName("com.garnetor.config.xml.builtin.FaultSerializationConfig_ExceptionConfigImpl")) : exceptionConfigImplClass).getConstructor(xmlConfigurableClass == null ? (xmlConfigurableClass = classForName("com.garnetor.config.xml.XMLConfigurable")) : xmlConfigurableClass));
	  builtinProxyClasses.add(exceptionConfigImplClass == null ? (exceptionConfigImplClass = classForName("com.garnetor.config.xml.builtin.FaultSerializationConfig_ExceptionConfigImpl")) : exceptionConfigImplClass);
	} catch (Exception e) {
	  // Reflection failures are wrapped unchecked, so class initialization fails. A
	  // NoClassDefFoundError from classForName is an Error, so it is not caught here and
	  // propagates unchanged.
	  throw new RuntimeWrappedException(e);
	}
  }

  /**
   * The caller supplies id, and this constructor does not derive it from the element. type and
   * name are read from the element, so the element must be non-null.
   */
  public XMLConfigurable(Element configElement, String id, XMLConfigurator configurator, boolean assigned, String referenceLocation) {
	this.configElement = configElement;
	this.id = id;
	this.type = getElementName(configElement);
	this.name = configElement.getAttribute("name");
	this.configurator = configurator;
	this.assigned = assigned;
	this.referenceLocation=referenceLocation;
  }

  public void addPropertyChangeListener(PropertyChangeListener plistener) {
	propertyChangeListeners.addPropertyChangeListener(plistener);
  }

  public void removePropertyChangeListener(PropertyChangeListener plistener) {
	propertyChangeListeners.removePropertyChangeListener(plistener);
  }

  public void addVetoableChangeListener(VetoableChangeListener vlistener) {
	vetoableChangeListeners.addVetoableChangeListener(vlistener);
  }

  public void removeVetoableChangeListener(VetoableChangeListener vlistener) {
	vetoableChangeListeners.removeVetoableChangeListener(vlistener);
  }

  public String getId() {
	return id;
  }

  public Element getConfigElement() {
	return configElement;
  }

  public String getName() {
	return name;
  }

  /**
   * Rebuilds id from the current type. For example, type "module" and name "core" give
   * "module:core". The element's name attribute is left as it is.
   */
  public void setName(String name) {
	this.name = name;
	this.id = type + ":" + name;
  }

  public String getType() {
	return type;
  }

  /**
   * Used only for classes found in builtinProxies, which narrow checks first. Registers the
   * mapping file the same way narrowProxy does, then calls the implementation's (XMLConfigurable)
   * constructor with this. Any failure, including an exception thrown inside that constructor, is
   * rethrown wrapped.
   */
  private Object narrowBuiltin(Class nclass) {
	// Changes made through a built-in go through a dynamic proxy, which needs the same mapping.
	configurator.addMapping(nclass.getName().replace('.', '/').replace('$', '.') + ".mapping", nclass.getClassLoader());
	try {
	  Constructor constructor = (Constructor) builtinProxies.get(nclass);
	  return constructor.newInstance(new Object[]{this});
	} catch (Exception e) {
	  throw new RuntimeWrappedException(e);
	}
  }

  /**
   * Each call makes a new handler and proxy, so repeated narrows return distinct objects that
   * share this configurable.
   */
  private Object narrowProxy(Class nclass) {
	// Create proxy.
	ConfiguratorProxyHandler proxy = new ConfiguratorProxyHandler(this, nclass);
	// Mapping resource path: dots become slashes, then '$' becomes a dot. For example,
	// a.b.Outer$Inner gives "a/b/Outer.Inner.mapping".
	String mappingFile = nclass.getName().replace('.', '/').replace('$', '.') + ".mapping";
	// Inject parser mapping for this class in the configurator
	configurator.addMapping(mappingFile, nclass.getClassLoader());
	// The proxy is defined in the interface's own class loader, and its calls reach the handler
	// created above.
	return Proxy.newProxyInstance(
			nclass.getClassLoader(), new Class[]{nclass}, proxy);
  }

  /**
   * The built-in table takes precedence. Either path registers the mapping file with the
   * configurator and returns a new object on every call.
   */
  public Object narrow(Class nclass) {
	Object proxy;
	if (builtinProxies.containsKey(nclass)) {
	  proxy = narrowBuiltin(nclass);
	} else {
	  proxy = narrowProxy(nclass);
	}
	return proxy;
  }

  /**
   * Returns the parent <code>Configurable</code> of this
   * <code>Configurable</code> or null
   */
  public Configurable getParent() {
	// Only an element parent yields a configurable, obtained from the configurator. A detached
	// element, or one whose parent is the document node, gives null.
	Node node = configElement.getParentNode();
	if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
	  Element element = (Element) node;
	  if (element == null) {
		return null;
	  }
	  return configurator.createConfigurable(element);
	}
	return null;
  }

  public String getReferenceLocation() {
	return referenceLocation;
  }

  /**
   * Dispatches a call on a configuration proxy to the matching
   * get/is, set, new, add, equals or toString handling.
   */
  public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
	// The handler is read from the proxy so property names are translated for the proxy's own
	// interface. The proxy must therefore be a dynamic proxy with a ConfiguratorProxyHandler.
	ConfiguratorProxyHandler proxyHandler = (ConfiguratorProxyHandler) Proxy.getInvocationHandler(proxy);
	// Serialize access to the configuration document.
	synchronized (configElement.getOwnerDocument()) {

	  // Prefixes are tested in this order, so any name starting with get, is, set, new or add is
	  // treated as an accessor of that kind.
	  String mName = method.getName();
	  if (mName.startsWith("get") || mName.startsWith("is")) {
		// Strips the prefix and lower-cases the first letter. For example, isEnabled gives offset
		// 2, "Enabled" and then "enabled", and getClassPath gives "classPath".
		// Introspector.decapitalize keeps a leading run of capitals such as "URL".
		int off = (mName.charAt(0) == 'i') ? 2 : 3;
		String aName = mName.substring(off);
		return getPropertyObject(aName, method.getReturnType(), proxyHandler);
	  } else if (mName.startsWith("set")) {
		String aName = mName.substring(3);
		// The declared parameter type is the type used to read the old value, unless the argument
		// is itself a dynamic proxy.
		setPropertyObject(aName, args[0], proxyHandler, method.getParameterTypes()[0]);
	  } else if (mName.equals("toString")) {
		// Object.toString of this configurable plus the backing element, which differs from
		// toString on the configurable itself.
		return super.toString() + "[" + configElement + "]";
	  } else if (mName.startsWith("new")) {
		String aName = mName.substring(3);
		// new<Name> builds an element named by the stored property name and returns a typed view
		// of it. The element stays unattached until it is passed to a setter or adder.
		return newValue(toStored(Introspector.decapitalize(aName), proxyHandler.getInterfaceClass())
			, method.getReturnType(), configElement, args);
	  } else if (mName.startsWith("add")) {
		// add<Property> methods support.
		String aName = mName.substring(3);
		// add<Name> appends one value to an array property; see addPropertyObject.
		addPropertyObject(aName, args[0], proxyHandler, method.getParameterTypes()[0]);
	  } else if (mName.equals("equals")) {
		// Two views are equal when they wrap the same DOM element, whether they are proxies or
		// built-ins. A null or unrelated argument makes getElement return null, so the result is
		// false.
		return new Boolean(configElement == getElement(args[0]));
	  } else {
		// Any other method name throws, so interfaces served here should declare only the
		// supported method forms.
		throw new RuntimeException("Unsupported call " + mName);
	  }
	}
	// Reached only by set and add calls, which are void.
	return null;
  }

  /**
   * Translates the Java property name to its stored name for the proxy's interface, then reads it
   * as returnClass.
   */
  private Object getPropertyObject(String aName, Class returnClass, ConfiguratorProxyHandler proxyHandler) throws Exception {
	return getValue(toStored(Introspector.decapitalize(aName), proxyHandler.getInterfaceClass()), returnClass, null);
  }

  /**
   * Steps, in order: resolve the stored name, read the old value, ask vetoable listeners, update
   * id if the property is "name", write through setObjectValue, then notify property listeners.
   * The old value is read before the write so listeners receive what was actually replaced.
   */
  private void setPropertyObject(String aName, Object value, ConfiguratorProxyHandler proxyHandler, Class ifaceClass) throws Exception {
	String sig = toStored(Introspector.decapitalize(aName), proxyHandler.getInterfaceClass());
	// Only dynamic proxies replace ifaceClass. Built-in implementations keep the declared
	// parameter type.
	if (value != null && isProxyClass(value.getClass())) {
	  ConfiguratorProxyHandler valProxyHandler = getProxyHandler(value);
	  ifaceClass = valProxyHandler.getInterfaceClass();
	}

	// Fire vetoable change event
	String propertyName = Introspector.decapitalize(aName);
	// Reading the old value may itself narrow child or foreign configurables, so it creates new
	// views.
	Object oldValue = getValue(sig, ifaceClass, null);
	try {
	  vetoableChangeListeners.fireVetoableChange(propertyName, oldValue, value);
	} catch (PropertyVetoException e) {
	  cat.error(e);
	  // A veto returns without changing the DOM, id or foreignConfigs, and the caller sees no
	  // exception.
	  return;
	}

	// If name is changing - reflect in the ID
	if (sig.equals("name")) {
	  // Updated before the write. A non-String value for the "name" property fails this cast with
	  // ClassCastException.
	  id = type + ":" + (String) value;
	  configurator.replaceName((String) value, this);
	}

	// Set new value
	setObjectValue(sig, value, true, null);

	// Fire property change event
	propertyChangeListeners.firePropertyChange(propertyName, oldValue, value);
  }

  /**
   * Reads the current array, copies it into one a slot longer, puts value last and writes the
   * whole array back. For example, two stored entries give a length-3 array with value at index 2,
   * and setArray then rewrites all three. value must be non-null because its class is read.
   */
  private void addPropertyObject(String aName, Object value, ConfiguratorProxyHandler proxyHandler, Class ifaceClass) throws Exception {

	if (isProxyClass(value.getClass())) {
	  ConfiguratorProxyHandler valProxyHandler = getProxyHandler(value);
	  ifaceClass = valProxyHandler.getInterfaceClass();
	}

	// An empty array made only to obtain the array class, such as Foo[] for Foo, to pass as the
	// requested return type.
	Object emptyArray = Array.newInstance(ifaceClass, 0);
	Object arr = getPropertyObject(aName, emptyArray.getClass(), proxyHandler);
	// getValue returns null here only on its byte-array path when nothing is stored. Otherwise an
	// empty array comes back and the else branch also handles the first add.
	if (arr == null) {
	  setPropertyObject(aName, value, proxyHandler, ifaceClass);
	} else {
	  int l = Array.getLength(arr);
	  Object newArr = Array.newInstance(ifaceClass, l + 1);
	  System.arraycopy(arr, 0, newArr, 0, l);
	  Array.set(newArr, l, value);

	  // The array class is passed as the type so the old value for the events is read as the whole
	  // array.
	  setPropertyObject(aName, newArr, proxyHandler, newArr.getClass());
	}
  }

  // No validation is performed.
  synchronized void configChanged(Element v, boolean passException) throws PropertyVetoException {
  }


  /**
   * The stored name can differ from the Java property name; the configurator decides per
   * interface.
   */
  private String toStored(String property, Class interfaceClass) {
	return configurator.toStored(interfaceClass, property);
  }

  /**
   * Returns the first direct child element whose local or tag name equals sig. Namespaces are not
   * compared, and deeper descendants are not searched.
   */
  private Node getNamedNode(String sig, Element e) {
	for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
	  if (n.getNodeType() == Node.ELEMENT_NODE)
	  {
		if (getElementName((Element) n).equals(sig)) {
		  return n;
		}
	  }
	}
	return null;
  }


  /**
   * Returns the value stored under the given signature, converted to the
   * requested type: from foreign configurables, child elements or attributes.
   */
  public synchronized Object getValue(String sig, Class returnType, HashMap valueCache) {
	Object ret = null;
	if (returnType.isArray()) {
	  if (returnType.getComponentType() == Byte.TYPE) {
		// byte[] values are stored as Base64 text, read here as a String from either an element or
		// an attribute.
		String val = (String) getValue(sig, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, valueCache);
		try {
		  if (val == null) {
			return null;
		  } else {
			// US-ASCII is a charset every Java platform must support, so the catch below wraps an
			// exception that is not expected.
			return Base64.decode(val.getBytes("US-ASCII"));
		  }
		} catch (UnsupportedEncodingException e) {
		  throw new RuntimeWrappedException(e);
		}
	  }

	  ret = getArrayValue(sig, returnType);
	} else {

	  // Only the first foreign entry is used for a scalar read; a null entry yields null.
	  ArrayList foreign = (ArrayList) foreignConfigs.get(sig);
	  if (foreign != null) {
		Object x = foreign.get(0);
		if (x != null) {
		  // Narrowed to the requested type on every read, so each call returns a new view.
		  x = ((XMLConfigurable) x).narrow(returnType);
		}
		return x;
	  }

	  Node n = getNamedNode(sig, configElement);
	  if (n != null) {
		ret = nodeToObject((Element) n, returnType, sig);
	  } else {
		// Uses the local helper, which returns null for a missing attribute rather than an empty
		// string.
		String retAttr = getAttribute(configElement, sig);
		if (retAttr != null) {
		  ret = attrToObject(retAttr, returnType, configElement, sig);
		}
	  }
	}
	return ret;
  }

  /**
   * Distinguishes a missing attribute (null) from an empty one (""), which Element.getAttribute
   * does not.
   */
  private String getAttribute(Element e, String name) {
	NamedNodeMap attrs = e.getAttributes();
	Attr attr = (Attr) attrs.getNamedItem(name);

	if (attr == null) {
	  return null;
	}

	return attr.getValue();
  }

  /**
   * The new element belongs to this element's document but is not inserted anywhere. A no-argument
   * new method receives null args from the proxy machinery, which gives foreign false.
   */
  private synchronized Object newValue(String sig, Class returnType, Element e, Object[] args) {
	if (returnType.isArray()) {
	  throw new RuntimeException("newValue[array] is not implemented");
	}

	boolean foreign = false;
	if (args != null) {
	  if (args.length > 1) {
		throw new IllegalArgumentException("newValue requires 0 or 1 boolean parameter");
	  } else if (args.length == 1) {
		// A non-Boolean argument fails this cast with ClassCastException.
		foreign = ((Boolean) args[0]).booleanValue();
	  }
	}

	Element newElement = e.getOwnerDocument().createElement(sig);
	// The new configurable gets no id, and assigned is set on it directly because the field is
	// private to this class.
	XMLConfigurable newConfigurable = configurator.createConfigurable(newElement, null);
	if (foreign) {
	  newConfigurable.assigned = true;
	} else {
	  newConfigurable.assigned = false;
	}
	// Returns the typed view of the new, still unattached configurable.
	return newConfigurable.narrow(returnType);
  }

  /**
   * Builds the array from matching child elements in document order, followed by foreign entries.
   * For example, two <item> children plus one foreign entry give length 3 with the foreign value
   * at index 2. Attributes are not read here, and no matches give an empty array rather than null.
   */
  private Object getArrayValue(String sig, Class returnType) {
	ArrayList values = new ArrayList();

	// Find suitable nodes
	for (Node n = configElement.getFirstChild(); n != null; n = n.getNextSibling()) {
	  if (n.getNodeType() == Node.ELEMENT_NODE) {
		if (getElementName((Element) n).equals(sig)) {
		  values.add(n);
		}
	  }
	}

	// Each foreign configurable should be treated as an element
	ArrayList foreign = (ArrayList) foreignConfigs.get(sig);
	int foreignSize = 0;
	if (foreign != null) {
	  foreignSize = foreign.size();
	}

	int valuesSize = values.size();
	int s = valuesSize + foreignSize;

	// Initialize array
	Class componentType = returnType.getComponentType();
	
	// A primitive component type such as int works because Array.set unwraps the boxed value
	// returned by nodeToObject.
	Object array = Array.newInstance(componentType, s);

	// In this loop we make arrays
	for (int i = 0; i < valuesSize; i++) {
	  Array.set(array, i, nodeToObject((Element) values.get(i), componentType, sig));
	}

	// In this loop we make foreign values tread as ordinary elements
	for (int i = 0; i < foreignSize; i++) {
	  Object x = foreign.get(i);
	  if (x != null) {
		x = ((XMLConfigurable) x).narrow(componentType);
	  }
	  Array.set(array, i + valuesSize, x);
	}

	return array;
  }

  /**
   * Types listed by isPrimitive are parsed from the element's text. Every other type is treated as
   * a nested configuration and narrowed through the configurator.
   */
  protected Object nodeToObject(Element e, Class returnType, String sig) {
	if (isPrimitive(returnType)) {
	  return primitiveToObject(stringFromNode(e), returnType, e, sig);
	} else {
	  return configurator.createConfigurable(e).narrow(returnType);
	}
  }

  /**
   * Attribute values are plain text, so they always go through primitive conversion.
   */
  private Object attrToObject(String attrValue, Class returnType, Element context, String sig) {
	return primitiveToObject(attrValue, returnType, context, sig);
  }

  /**
   * Locks the configurator across the write. null removes both elements and the attribute, and a
   * scalar goes to setPrimitive. A byte[] is stored as Base64 text, other arrays go to setArray,
   * and a configurable is either recorded as foreign or adopted as a child.
   */
  private synchronized void setObjectValue(String sig, Object args, boolean attributeAllowed, HashMap valueCache) {
	synchronized (configurator) {
	  if (args == null) {
		removeObjectValue(sig);
		configurator.setDirty(configElement);
		return;
	  }

	  if (isPrimitive(args.getClass())) {

		// Primitive.
		setPrimitive(sig, args, attributeAllowed);
		configurator.setDirty(configElement);

	  } else if (args.getClass().isArray()) {
		if (args.getClass().getComponentType() == Byte.TYPE) {
		  try {
            // Recursion with attributeAllowed false always stores Base64 text as a child element
            // and removes a same-named attribute.
            setObjectValue(sig, new String(Base64.encode((byte[])args), "US-ASCII"), false, valueCache);
		  } catch (UnsupportedEncodingException e) {
            throw new RuntimeWrappedException(e);
		  }
		} else {
          // setArray marks the element dirty itself.
          setArray(sig, args);
		}
	  } else {
            // Proxy or built-in.
            XMLConfigurable argConfigurable = getXMLConfigurable(args);
		// Check if thing is foreign
		if (argConfigurable.assigned && argConfigurable.configElement.getParentNode() != configElement) {
		  // An assigned configurable whose element is not already a direct child is recorded as
		  // foreign. Its element stays in place and no dirty mark is made.
		  synchronized (foreignConfigs) {
			// Find foreign list
			ArrayList foreign = (ArrayList) foreignConfigs.get(sig);

			// If there is no foreign list yet - create it
			if (foreign != null) {
			  // Zero list if exists (single variables should contain only one foreign)
			  foreign.clear();
			} else {
			  // The first foreign value for sig creates the list; a later scalar set clears it, so
			  // it holds exactly one entry.
			  foreign = new ArrayList();
			  foreignConfigs.put(sig, foreign);
			}

			foreign.add(argConfigurable);
		  }
		} else {
		  // Adoption: assigned is cleared so later sets own it, and any foreign entry is dropped
		  // so reads see the element. Existing children named like the argument's element are
		  // removed, then the element is appended.
		  argConfigurable.assigned = false;
		  foreignConfigs.remove(sig);
		  // Removes by the argument's element name rather than by sig; these match when the
		  // element came from newValue for the same property.
		  removeElementsWithName(configElement, getElementName(argConfigurable.configElement));
		  // Need to append some whitespace here (better at least one newline)
		  configElement.appendChild(configElement.getOwnerDocument().createTextNode(" "));
		  // Per DOM appendChild, an element that already has a parent is moved here. An element
		  // from another document is rejected by the DOM.
		  configElement.appendChild(argConfigurable.configElement);
		  configElement.appendChild(configElement.getOwnerDocument().createTextNode("\n"));

		  configurator.setDirty(configElement);
		}
	  }
	}
  }

  /**
   * Removes every child element named name and the attribute of that name, so a null set clears
   * both storage forms.
   */
  private void removeObjectValue(String name) {
	removeElementsWithName(configElement, name);
	Node attr = configElement.getAttributes().getNamedItem(name);
	if (attr != null) {
	  configElement.getAttributes().removeNamedItem(name);
	}
  }

  /**
   * Removes every direct child element with the given name and leaves text and other nodes alone.
   */
  private void removeElementsWithName(Element configElement, String name) {
	Node n = configElement.getFirstChild();

	while (n != null) {
	  if (n.getNodeType() != Node.ELEMENT_NODE) {
		n = n.getNextSibling();
		continue;
	  }
	  if (name.equals(getElementName((Element) n))) {
		// The next sibling is saved before removal because a removed node no longer links to its
		// former siblings.
		Node nn = n.getNextSibling();
		configElement.removeChild(n);
		n = nn;
	  } else {
		n = n.getNextSibling();
	  }
	}
  }

  /**
   * If a child element named sig exists, its content is replaced. If not and attributeAllowed is
   * true, an attribute is set. For example, "port" with value 8080 and no <port> child gives
   * port="8080". With attributeAllowed false, a same-named attribute is removed and a new child
   * element is created.
   */
  protected void setPrimitive(String sig, Object args, boolean attributeAllowed) {
	Node n = getNamedNode(sig, configElement);

	if (n == null && !attributeAllowed) {
	  // No suitable node - we need to create it
	  Node a = configElement.getAttributes().getNamedItem(sig);
	  if (a != null) {
		configElement.getAttributes().removeNamedItem(sig);
	  }

	  n = configElement.getOwnerDocument().createElement(sig);

	  // Don't worry about whitespace - it could be deleted
	  configElement.appendChild(n);
	}

	if (n != null) {
	  // Now, when we have a node we need to remove all its children
	  Node m;

	  // Clears all existing content so the text below becomes the only child.
	  while ((m = n.getFirstChild()) != null) {
		n.removeChild(m);
	  }

	  // The value's toString is stored, so a Boolean true becomes "true" and an Integer 42 becomes
	  // "42".
	  n.appendChild(n.getOwnerDocument().createTextNode(args.toString()));
	} else {
	  configElement.setAttribute(sig, args.toString());
	}
  }

  /**
   * Replaces the whole property: it removes all child elements named sig and empties the existing
   * foreign list, then adds one entry per array item in order. For example, {"a","b"} gives
   * <sig>a</sig><sig>b</sig>. Items must be non-null because each item's class is read.
   */
  protected void setArray(String sig, Object args) {
	int s = Array.getLength(args);

	// Remove all elements with this signature
	Node n = configElement.getFirstChild();

	while (n != null) {
	  if (n.getNodeType() != Node.ELEMENT_NODE) {
		n = n.getNextSibling();
		continue;
	  }

	  Element e = (Element) n;

	  if (getElementName(e).equals(sig)) {
		Node m = n.getNextSibling();
		configElement.removeChild(n);
		n = m;

		// Marks dirty only when something is removed; the call after the loop marks it in every
		// case.
		configurator.setDirty(configElement);
	  } else {
		n = n.getNextSibling();
	  }
	}

	// The emptied list stays in the map and is reused below for new foreign items.
	ArrayList foreign = (ArrayList) foreignConfigs.get(sig);
	if (foreign != null) {
	  foreign.clear();
	}

	configurator.setDirty(configElement);

	for (int i = 0; i < s; i++) {
	  Object obj = Array.get(args, i);
	  if (isPrimitive(obj.getClass())) {
		// Primitive.
		// Each value gets its own element; an attribute with the same name
		// is removed before the first element is created.

		// Step 1: look for existing node
		Node n1 = getNamedNode(sig, configElement);

		// Step 2: If there is no element yet, drop a clashing attribute
		if (n1 == null) {
		  // The new elements are found by getNamedNode on later items, so the attribute check runs
		  // only for the first item.
		  Node a = configElement.getAttributes().getNamedItem(sig);
		  if (a != null) {
			configElement.getAttributes().removeNamedItem(sig);
		  }
		}

		// Step 3: create the element for this value
		n1 = configElement.getOwnerDocument().createElement(sig);

		// Don't worry about whitespace - it could be deleted
		configElement.appendChild(n1);

		// Step 4: just create text element and stay happy
		n1.appendChild(n1.getOwnerDocument().createTextNode(obj.toString()));
	  } else if (obj.getClass().isArray()) {
		// Nested arrays have no storage form.
		throw new RuntimeException("Multidimensional arrays are not supported");
	  } else {
		// Proxy or built-in.
		XMLConfigurable argConfigurable = getXMLConfigurable(obj);

		// Check if thing is foreign
		if (argConfigurable.assigned && argConfigurable.getConfigElement().getParentNode() != null) {
		  // Here any parent at all makes an assigned item foreign, including this element.
		  if (foreign == null) {
			foreign = new ArrayList();
			foreignConfigs.put(sig, foreign);
		  }

		  foreign.add(argConfigurable);
		} else {
		  // Owned items are appended directly, without the whitespace nodes setObjectValue adds,
		  // and their assigned flag is not changed.
		  configElement.appendChild(argConfigurable.configElement);
		  configurator.setDirty(configElement);
		}
	  }
	}
  }

  /**
   * Scalar types are String, the boxed and primitive forms of boolean, char, byte, short, int,
   * long, float and double, and QName. Anything else is treated as a configurable or array. The
   * QName class is loaded only when no earlier test matches.
   */
  protected boolean isPrimitive(Class c) {
	return c == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass) ||
		c == (booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass) ||
		c == boolean.class ||
		c == (characterClass == null ? (characterClass = classForName("java.lang.Character")) : characterClass) ||
		c == char.class ||
		c == (byteClass == null ? (byteClass = classForName("java.lang.Byte")) : byteClass) ||
		c == byte.class ||
		c == (shortClass == null ? (shortClass = classForName("java.lang.Short")) : shortClass) ||
		c == short.class ||
		c == (integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass) ||
		c == int.class ||
		c == (longClass == null ? (longClass = classForName("java.lang.Long")) : longClass) ||
		c == long.class ||
		c == (floatClass == null ? (floatClass = classForName("java.lang.Float")) : floatClass) ||
		c == float.class ||
		c == (doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass) ||
		c == double.class ||
		c == (qNameClass == null ? (qNameClass = classForName("javax.xml.namespace.QName")) : qNameClass);
  }

  /**
   * Converts text to the requested type. For example, "42" as int gives Integer 42.
   * Boolean.valueOf yields TRUE only for "true" in any case, and FALSE otherwise, including null.
   * Malformed numbers throw NumberFormatException. char takes only the first character, so empty
   * text throws. String returns the text unchanged, even null.
   */
  protected Object primitiveToObject(String value, Class c, Element context, String sig) {
	if (c == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)) {
	  return value;
	} else if (c == (booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass) ||
		c == boolean.class) {
	  return Boolean.valueOf(value);
	} else if (c == (characterClass == null ? (characterClass = classForName("java.lang.Character")) : characterClass) ||
		c == char.class) {
	  return new Character(value.charAt(0));
	} else if (c == (byteClass == null ? (byteClass = classForName("java.lang.Byte")) : byteClass) ||
		c == byte.class) {
	  return Byte.valueOf(value);
	} else if (c == (shortClass == null ? (shortClass = classForName("java.lang.Short")) : shortClass) ||
		c == short.class) {
	  return Short.valueOf(value);
	} else if (c == (integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass) ||
		c == int.class) {
	  return Integer.valueOf(value);
	} else if (c == (longClass == null ? (longClass = classForName("java.lang.Long")) : longClass) ||
		c == long.class) {
	  return Long.valueOf(value);
	} else if (c == (floatClass == null ? (floatClass = classForName("java.lang.Float")) : floatClass) ||
		c == float.class) {
	  return Float.valueOf(value);
	} else if (c == (doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass) ||
		c == double.class) {
	  return Double.valueOf(value);
	} else if (c == (bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger")) : bigIntegerClass)) {
	  return new BigInteger(value);
	} else if (c == (bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass)) {
	  return new BigDecimal(value);
	} else if (c == (qNameClass == null ? (qNameClass = classForName("javax.xml.namespace.QName")) : qNameClass)) {
	  // The element holding the value is passed along with the text to build the QName.
	  return ElementHelper.getQName(context, value);
	} else {
	  // Reached for any class not listed above, such as a nested configuration requested through
	  // an attribute.
	  throw new RuntimeException("Unsupported type " + c);
	}
  }

  // Concatenates the text children of the element.
  static String stringFromNode(Element e) {
	// Returns null for an element with no children, and otherwise the text of all children joined
	// in order. Every child must be a Text node; CDATA sections qualify because they extend Text.
	String ret = null;

	for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
	  Text t = (Text) n;
	  if (ret == null) {
		ret = t.getData();
	  } else {
		ret = ret + t.getData();
	  }
	}

	return ret;
  }

  /**
   * This method creates id from element if possible, or return null.
   * In case of XMLConfigurable, we simply try to find attribute 'name'
   * in the element and use it, or just return null.
   */
  String createIdFromElement(Element e) {
	// Element.getAttribute returns an empty string for a missing attribute, hence the length test.
	// For example, <module name="core"/> gives "module:core".
	String name;

	// If there is no 'name' attribute - null
	if ((name = e.getAttribute("name")).length() > 0) {
	  // On the other hand if 'name' is not empty, return type:name as pair.
	  return getElementName(e) + ":" + name;
	} else {
	  return null;
	}
  }

  /**
   * Describes the configurable itself; proxies answer toString through invoke instead.
   */
  public String toString() {
	return "Configurable[id=" + id + "]";
  }

  private boolean isProxyClass(Class cls) {
	return Proxy.isProxyClass(cls);
  }

  private ConfiguratorProxyHandler getProxyHandler(Object proxy) {
	return (ConfiguratorProxyHandler) Proxy.getInvocationHandler(proxy);
  }

  private XMLConfigurable getXMLConfigurable(Object value) {
	// Built-in implementations expose their configurable directly. Any other object must be a
	// proxy with a ConfiguratorProxyHandler; otherwise Proxy.getInvocationHandler or the cast
	// fails.
	if (value instanceof BuiltinProxy) {
	  return ((BuiltinProxy) value).getConfigurable();
	}
	return getProxyHandler(value).getXMLConfigurable();
  }

  /**
   * Fetches configElement from configurator configurable.
   * This method performs type inspection to differentiate
   * between built-in implementation classes and dynamic
   * proxies of configurator interfaces
   */
  private Element getElement(Object proxy) {
	if (proxy == null) {
	  return null;
	}
	if (isProxyClass(proxy.getClass())) {
	  // A proxy with a different handler yields null, so equals treats it as unequal.
	  if (!(Proxy.getInvocationHandler(proxy) instanceof ConfiguratorProxyHandler)) {
		return null;
	  }
	  return getProxyHandler(proxy).getXMLConfigurable().configElement;
	} else if (proxy instanceof BuiltinProxy) {
	  return ((BuiltinProxy) proxy).getConfigurable().configElement;
	}
	return null;
  }

  /**
   * Always true for XML-backed configurables.
   */
  public boolean isPersistent() {
    return true;
  }

  /**
   * Uses property as the stored name directly, without the toStored translation used by invoke. A
   * child element or an attribute of that name counts, and foreign entries do not.
   */
  public boolean containsProperty(String property) {
  	Node n = getNamedNode(property, configElement);
	if (n != null) {
	  return true;
	}
  	String a = getAttribute(configElement, property);
	return a != null;
  }

  /**
   * Elements created without namespace support, including those made by newValue through
   * createElement, have no local name, so the full tag name is used. With a prefix, that gives
   * names such as "ns:module".
   */
  private String getElementName(Element element) {
    return element.getLocalName()!=null?element.getLocalName():element.getTagName();
  }

  /**
   * Loads through the defining loader of this class. ClassNotFoundException becomes
   * NoClassDefFoundError, so the lazy-cache expressions need no checked handling and callers
   * catching Exception do not intercept it.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
