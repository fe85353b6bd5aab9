/*
 * Keeps an in-memory registry of WS-Policy objects: policies in a list, policy attachments keyed
 * by domain expression, and implementation classes keyed by element QName. load registers the
 * configured domain-expression and assertion classes, builds the DOM parser, and then reads the
 * default policy file from the conf directory under the WASP location. XML from files or Source
 * objects is turned into DOM. Registered classes are then instantiated reflectively from AppliesTo
 * children and assertion elements, while Policy elements become PolicyImpl objects. A per-file
 * record lets removePolicy(String) undo what one file added, and effective policies are built by
 * moving the elements of attached policies into one target policy.
 */
package com.ixretia.wasp.policy;

import com.garnetor.debug.Category;
import com.garnetor.util.ElementHelper;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.config.PolicyElementConfig;
import com.garnetor.wasp.config.PolicyManagerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.policy.DomainExpression;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.policy.Policy;
import org.ixretia.wasp.policy.PolicyAllOperator;
import org.ixretia.wasp.policy.PolicyAssertion;
import org.ixretia.wasp.policy.PolicyAttachment;
import org.ixretia.wasp.policy.PolicyCompositor;
import org.ixretia.wasp.policy.PolicyElement;
import org.ixretia.wasp.policy.PolicyExactlyOneOperator;
import org.ixretia.wasp.policy.PolicyException;
import org.ixretia.wasp.policy.PolicyOneOrMoreOperator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves both as a Module, driven through load, init and destroy, and as the IPolicyManager
 * service. load publishes this instance as an initial reference so other code can look it up.
 */
public class PolicyManagerImpl implements Module, IPolicyManager
{
   /**
    * Set in load and used to read top-level config entries and the WASP location. It stays null
    * until load runs.
    */
   private IConfigurator configurator;

   private final static Category cat = Category.getCategory(
      "com.ixretia.wasp.policy.PolicyManagerImpl");

   /**
    * Created by initializeDocumentBuilder during load and used by addPolicy to parse policy files,
    * so addPolicy depends on load having run first.
    */
   DocumentBuilder documentBuilder;

   /**
    * Shared by loadPolicy and loadPolicyAttachment to turn a non-DOM Source into a DOMResult
    * before the elements are read.
    */
   private static TransformerFactory factory =
      TransformerFactory.newInstance();

   static {
      try {
         // forbid fetching external DTDs while converting sources to DOM
         factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_DTD, "" );
      } catch ( IllegalArgumentException exc ) {
         // attribute not supported by this transformer factory
      }
   }

   /**
    * Maps each DomainExpression to its single PolicyAttachment. Lookups depend on the expression's
    * equals and hashCode, and each key holds at most one attachment.
    */
   private Map domainExpressionAttachments = new HashMap();
   /**
    * Holds every policy created or loaded here. Name lookups scan it in insertion order.
    */
   private List policies = new ArrayList();
   /**
    * Maps a file URL string to a mixed list of the DomainExpression keys and Policy objects loaded
    * from that file. removePolicy(String) reads this list.
    */
   private Map policyFileElements = new HashMap();

   /**
    * Maps an element QName to its implementation class. addPolicyElement fills it, and the code
    * consults it when instantiating domain expressions and assertions.
    */
   private Map registeredPolicyElements = new HashMap();

   /**
    * Domain-expression classes are registered before assertion classes. A failing entry is logged
    * and skipped, so the rest still register. The parser must be built before readDefaultPolicy
    * because addPolicy parses with it.
    */
   public void load( Configurable c )
      throws WaspInternalException {
      InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.policy.PolicyManager", this);
      configurator = ( IConfigurator )Context.getInstance(
         "org.garnetor.config.IConfigurator" );
      Configurable[] topEntries = configurator.getTopEntries( "domainExpression" );
      for ( int i = 0; i < topEntries.length; i++ ) {
         try {
            addPolicyElement( topEntries[i] );
         } catch ( Exception e ) {
            cat.error("Exception during registering domain expression", e);
         }
      }
      topEntries = configurator.getTopEntries( "policyAssertion" );
      for ( int i = 0; i < topEntries.length; i++ ) {
         try {
            addPolicyElement( topEntries[i] );
         } catch ( Exception e ) {
            cat.error("Exception during registering policy assertion", e);
         }
      }
      initializeDocumentBuilder();
      // read default policy
      readDefaultPolicy( c );
   }

   public void init() throws WaspInternalException {
   }

   /**
    * Empties the four registries, but the configurator and the parser are kept.
    */
   public void destroy() {
      domainExpressionAttachments.clear();
      policies.clear();
      policyFileElements.clear();
      registeredPolicyElements.clear();
   }

   /**
    * Coalescing merges CDATA sections into adjacent text. Namespace awareness is required because
    * every lookup compares namespace URI and local name. If a feature is unsupported, it is
    * ignored and the builder is still created. Failure to create the builder aborts load with an
    * unchecked exception.
    */
   private void initializeDocumentBuilder() {
      try {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setCoalescing( true );
         dbf.setNamespaceAware( true );
         dbf.setValidating( false );
         try {
            // do not resolve external entities or DTDs
            dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
         } catch ( ParserConfigurationException exc ) {
            // features not supported by this parser
         }
         documentBuilder = dbf.newDocumentBuilder();
      } catch ( ParserConfigurationException exc ) {
         throw new RuntimeException( "Can not initialize parser for PolicyManager" );
      }
   }

   /**
    * The file name defaults to policy.xml and stays so when there is no config or when
    * getDefaultPolicy throws. With a WASP location path of /opt/wasp, the file read is
    * /opt/wasp/conf/policy.xml. A missing file is silently ignored.
    */
   private void readDefaultPolicy( Configurable c )
      throws WaspInternalException {
      PolicyManagerConfig config = ( PolicyManagerConfig )c.narrow(
         PolicyManagerConfig.class );
      String defaultSource = "policy.xml";
      if ( config != null ) {
         try {
            defaultSource = config.getDefaultPolicy();
         } catch ( Exception exc ) {
            // do nothing
         }
      }
      Endpoint endpoint;
      try {
         endpoint = new Endpoint( configurator.getWaspLocation() );
      } catch ( MalformedURLException exc ) {
         throw new WaspInternalException( exc );
      }
      String pathLocation = endpoint.getPath();
      // A slash is added only when the path is non-empty and lacks a trailing one. An empty path
      // gives conf/policy.xml, which File resolves against the working directory.
      if ( ( pathLocation.length() > 0 ) &&
         ( pathLocation.charAt( pathLocation.length() - 1 ) != '/' ) ) {
         pathLocation = pathLocation + '/';
      }
      defaultSource = pathLocation + "conf/" + defaultSource;
      defaultSource.replace( '/', File.separatorChar );
      FileInputStream fis = null;
      try {
         File defaultFile = new File( defaultSource );
         fis = new FileInputStream( defaultFile );
         // The file's URL string becomes the key in policyFileElements, so removePolicy(String)
         // must be given this same string to undo the load.
         addPolicy( defaultFile.toURL().toExternalForm(), fis );
      } catch ( FileNotFoundException exc ) {
         // do nothing
      } catch ( MalformedURLException exc ) {
         // do nothing
      } finally {
         // The stream is closed here whether or not addPolicy succeeded. Close errors are ignored.
         try {
            if ( fis != null ) {
               fis.close();
            }
         } catch ( IOException exc ) {
            // do nothing
         }
      }
   }

   /**
    * This is the merging variant. If an attachment already exists for an equal expression, the
    * given policies are appended to it and it is returned. Otherwise a new attachment is built
    * from the array and stored. A null expression returns null. XML loading uses this variant, so
    * repeated loads for the same expression accumulate policies.
    */
   public synchronized PolicyAttachment createPolicyAttachment(
      DomainExpression domainExpression, Policy[] policies )
      throws PolicyException {
      if ( domainExpression == null ) {
         return null;
      }
      PolicyAttachment pa = ( PolicyAttachment )domainExpressionAttachments.get(
         domainExpression );
      if ( pa != null ) {
         Policy[] policiesToAdd = policies;
         if ( policiesToAdd != null ) {
            for ( int i = 0; i < policiesToAdd.length; i++ ) {
               pa.addPolicy( policiesToAdd[i] );
            }
            return pa;
         }
         return pa;
      }
      pa = new PolicyAttachmentImpl( domainExpression, policies );
      domainExpressionAttachments.put( domainExpression, pa );
      return pa;
   }

   /**
    * This is the strict variant: it throws if an attachment for an equal expression already
    * exists, instead of adding to it.
    */
   public synchronized PolicyAttachment createPolicyAttachment(
      DomainExpression domainExpression, Policy policy )
      throws PolicyException {
      if ( domainExpression == null ) {
         return null;
      }
      PolicyAttachment pa = ( PolicyAttachment )domainExpressionAttachments.get(
         domainExpression );
      if ( pa != null ) {
         throw new PolicyException(
            "Policy attachment to this domain expression already exists." );

      }
      pa = new PolicyAttachmentImpl( domainExpression );
      pa.addPolicy( policy );
      domainExpressionAttachments.put( domainExpression, pa );
      return pa;
   }

   /**
    * Behaves like the strict variant but never throws. The policy is added to the existing
    * attachment or to a newly stored one.
    */
   public synchronized PolicyAttachment attachPolicy(
      DomainExpression domainExpression, Policy policy ) {
      if ( domainExpression == null ) {
         return null;
      }
      PolicyAttachment pa = ( PolicyAttachment )domainExpressionAttachments.get(
         domainExpression );
      if ( pa != null ) {
         pa.addPolicy( policy );
         return pa;
      }
      pa = new PolicyAttachmentImpl( domainExpression );
      pa.addPolicy( policy );
      domainExpressionAttachments.put( domainExpression, pa );
      return pa;
   }

   public synchronized PolicyAttachment getPolicyAttachment(
      DomainExpression domainExpression ) {
      if ( domainExpression == null ) {
         return null;
      }
      PolicyAttachment pa = ( PolicyAttachment )domainExpressionAttachments.get(
         domainExpression );
      return pa;
   }

   /**
    * Returns a snapshot array, so later changes to the map are not reflected in it.
    */
   public synchronized PolicyAttachment[] getPolicyAttachments() {
      Collection pas = domainExpressionAttachments.values();
      return ( PolicyAttachment[] )pas.toArray( new PolicyAttachment[0] );
   }

   /**
    * Matches by reference identity rather than equals, and removes every key mapped to that
    * attachment. The entries are first copied to an array so that removing keys does not disturb
    * the loop.
    */
   public synchronized void removePolicyAttachment(
      PolicyAttachment policyAttachment ) {
      if ( policyAttachment == null ) {
         return;
      }
      Map.Entry [] entries = ( Map.Entry[] )domainExpressionAttachments.entrySet().
         toArray( new Map.Entry[0] );
      for ( int i = 0; i < entries.length; i++ ) {
         Map.Entry entry = entries[i];
         if ( policyAttachment == entry.getValue() ) {
            domainExpressionAttachments.remove( entry.getKey() );
         }
      }
   }

   /**
    * The unnamed policy is appended without any uniqueness check.
    */
   public synchronized Policy createPolicy() {
      Policy p = new PolicyImpl();
      policies.add( p );
      return p;
   }

   /**
    * Names must be unique within the policies list. A null name passes the check because getPolicy
    * returns null for it.
    */
   public synchronized Policy createPolicy( QName policyName )
      throws PolicyException {
      if ( getPolicy( policyName ) != null ) {
         throw new PolicyException( "Policy with name: " + policyName +
                                    " already exists." );
      }
      Policy p = new PolicyImpl( policyName );
      policies.add( p );
      return p;
   }

   /**
    * Returns the first policy, in insertion order, whose name equals the argument.
    */
   public synchronized Policy getPolicy( QName policyName ) {
      if ( policyName == null ) {
         return null;
      }
      for ( int i = 0; i < policies.size(); i++ ) {
         Policy p = ( Policy )policies.get( i );
         if ( policyName.equals( p.getName() ) ) {
            return p;
         }
      }
      return null;
   }

   /**
    * Returns a copy of the list as an array. Unlike most accessors here, it does not lock this
    * instance.
    */
   public Policy[] getPolices() {
      return ( Policy[] )policies.toArray( new Policy[0] );
   }

   /**
    * Removes the policy only from the list. Attachments that reference it are not touched.
    */
   public void removePolicy( Policy policy ) {
      policies.remove( policy );
   }

   /**
    * Builds a new EffectivePolicyImpl for the expression without consulting the attachment map
    * here.
    */
   public EffectivePolicy getEffectivePolicy( DomainExpression domainExpression ) {
      return new EffectivePolicyImpl( domainExpression );
   }

   /**
    * Collects the policies of every attachment whose key includes the given expression, which can
    * be several keys. They are gathered in HashMap iteration order, so their order is unspecified.
    * All their elements go into one fresh unnamed policy that is not added to the policies list.
    */
   public synchronized Policy calculateEffectivePolicy(
      DomainExpression domainExpression ) {
      List attachments = new ArrayList();
      Iterator iter = domainExpressionAttachments.entrySet().
         iterator();
      while ( iter.hasNext() ) {
         Map.Entry entry = ( Map.Entry )iter.next();
         DomainExpression de = ( DomainExpression )entry.getKey();
         if ( de.includes( domainExpression ) ) {
            attachments.addAll( Arrays.asList( ( ( PolicyAttachment )entry.getValue() ).
               getPolicies() ) );
         }
      }
      Policy effPolicy = new PolicyImpl();
      for ( int i = 0; i < attachments.size(); i++ ) {
         Policy p = ( Policy )attachments.get( i );
         PolicyElement[] ps = p.getElements();
         for ( int j = 0; j < ps.length; j++ ) {
            try {
               // The parent link is cleared before add, so add receives a parentless element. Any
               // element that add rejects with a PolicyException is skipped and the rest continue.
               ps[j].setParentElement( null );
               effPolicy.add( ps[j] );
            } catch ( PolicyException exc ) {
               continue;
            }
         }
      }
      return effPolicy;
   }

   /**
    * Unlike calculateEffectivePolicy, this uses an exact-key lookup only. With no attachment, the
    * given effective policy is returned unchanged, even if it is null. Otherwise one is created if
    * needed, and the attached policies' elements are appended to its policy.
    */
   public synchronized EffectivePolicy getEffectivePolicy(
      DomainExpression domainExpression, EffectivePolicy effectivePolicy ) {
      PolicyAttachment policyAttachment = ( PolicyAttachment )
         domainExpressionAttachments.get(domainExpression);
      if ( policyAttachment == null ) {
         return effectivePolicy;
      }
      EffectivePolicy effPol = effectivePolicy;
      if (effPol == null) {
         effPol = new EffectivePolicyImpl(domainExpression);
      }
      Policy pol = effPol.getPolicy();
      List attachments = new ArrayList();
      attachments.addAll( Arrays.asList( policyAttachment.getPolicies() ) );
      for ( int i = 0; i < attachments.size(); i++ ) {
         Policy p = ( Policy )attachments.get( i );
         PolicyElement[] ps = p.getElements();
         for ( int j = 0; j < ps.length; j++ ) {
            try {
               ps[j].setParentElement( null );
               pol.add( ps[j] );
            } catch ( PolicyException exc ) {
               continue;
            }
         }
      }
      return effPol;
   }

   /**
    * A DOMSource node is cast straight to Element, so it must be an element rather than a document
    * node. Any other Source is transformed into a DOM tree and its root element is used.
    * Transformer failures are wrapped in a PolicyException.
    */
   public synchronized PolicyAttachment[] loadPolicyAttachment( Source source )
      throws PolicyException {
      if ( source == null ) {
         return null;
      }
      Element e;
      if ( source instanceof DOMSource ) {
         e = ( Element )( ( DOMSource )source ).getNode();
         return createPolicyAttachment( e, source.getSystemId() );
      }
      try {
         if ( source != null ) {
            Transformer t = factory.newTransformer();
            DOMResult result = new DOMResult();
            t.transform( source, result );
            return createPolicyAttachment(
               ( ( Document )result.getNode() ).getDocumentElement(), source.getSystemId() );
         }
      } catch ( TransformerException exc ) {
         throw new PolicyException( exc );
      }
      return null;
   }

   /**
    * Follows the same path as loadPolicyAttachment but expects a Policy root element. The
    * resulting policy is also stored in the list.
    */
   public synchronized Policy loadPolicy( Source source )
      throws PolicyException {
      if ( source == null ) {
         return null;
      }
      Element e;
      if ( source instanceof DOMSource ) {
         e = ( Element )( ( DOMSource )source ).getNode();
         return createPolicy( e, source.getSystemId() );
      }
      try {
         if ( source != null ) {
            Transformer t = factory.newTransformer();
            DOMResult result = new DOMResult();
            t.transform( source, result );
            return createPolicy(
               ( ( Document )result.getNode() ).getDocumentElement(), source.getSystemId() );
         }
      } catch ( TransformerException exc ) {
         throw new PolicyException( exc );
      }
      return null;
   }

   /**
    * The root must be PolicyAttachment in the 2002/12 policy namespace. Each element child of
    * AppliesTo that maps to a registered DomainExpression class is built through its Source
    * constructor. Children that are unregistered or not DomainExpression classes are skipped
    * silently, and a missing AppliesTo yields an empty array.
    */
   private PolicyAttachment[] createPolicyAttachment( Element e, String systemId ) throws PolicyException {
      if ( e == null ) {
         throw new PolicyException( "Element doesn't contain content." );
      }
      if ( !"http://schemas.xmlsoap.org/ws/2002/12/policy".equals( e.getNamespaceURI() ) ||
           !"PolicyAttachment".equals( e.getLocalName() ) ) {
         throw new PolicyException( "Element doesn't contain PolicyAttachment." );
      }
      List policyAttachments = new ArrayList();
      Element appliesTo = ElementHelper.getChildElementByTagName(
         e, "http://schemas.xmlsoap.org/ws/2002/12/policy", "AppliesTo" );
      if ( appliesTo != null ) {
         NodeList nl = appliesTo.getChildNodes();
         for ( int i = 0; i < nl.getLength(); i++ ) {
            Node n = nl.item( i );
            if ( n.getNodeType() != Node.ELEMENT_NODE ) {
               continue;
            }
            String localName = n.getLocalName();
            String namespaceURI = n.getNamespaceURI();
            Class klass = getPolicyElementClass(
               new QName( namespaceURI, localName ) );
            if ( klass != null &&
                 DomainExpression.class.isAssignableFrom( klass ) ) {
               try {
                  Constructor c = null;
                  try {
                     c = klass.getConstructor(
                        new Class[] {Source.class} );
                  } catch ( NoSuchMethodException exc ) {
                     // log and skip this domain expression
                     cat.error(
                        "Cannot find constructor with javax.xml.transform.Source for domain expression: " +
                        klass.getName() + " in " + systemId );
                     // Only this expression is skipped; the remaining AppliesTo children are still
                     // processed.
                     continue;
                  }
                  DomainExpression domainExpression = ( DomainExpression )c.
                     newInstance(
                        new Object[] {new DOMSource( n, systemId )} );
                  // The Policy children are read from the PolicyAttachment element itself and
                  // parsed again for each domain expression. With two expressions and one Policy
                  // child, two PolicyImpl objects are created and both are added to the list.
                  Element[] pes = ElementHelper.getChildrenElementsByTagName(
                     e, "http://schemas.xmlsoap.org/ws/2002/12/policy", "Policy" );
                  List temp = new ArrayList();
                  if ( pes != null ) {
                     for ( int j = 0; j < pes.length; j++ ) {
                        Policy p = createPolicy( pes[j], systemId );
                        temp.add( p );
                     }
                  }
                  // The merging overload is used, so an existing attachment for an equal
                  // expression gains these policies and is returned in place of a new one.
                  PolicyAttachment pa = createPolicyAttachment(
                     domainExpression, ( Policy[] )temp.toArray( new Policy[0] ) );
                  policyAttachments.add( pa );
               } catch ( Exception exc ) {
                  // Any failure, including a PolicyException from createPolicy, is rewrapped with
                  // the element's local name. Attachments already stored for earlier expressions
                  // stay in the map.
                  throw new PolicyException(
                     "Exception during creating policy element " + localName,
                     exc );
               }
            }
         }
      }
      return ( PolicyAttachment[] )policyAttachments.toArray(
         new PolicyAttachment[] {} );
   }

   /**
    * Checks that the root is Policy in the 2002/12 namespace, then stores a PolicyImpl built from
    * the element. Unlike createPolicy(QName), there is no name-uniqueness check.
    */
   private Policy createPolicy( Element e, String systemId ) throws PolicyException {
      if ( e == null ) {
         throw new PolicyException( "Element doesn't contain content." );
      }
      if ( !"http://schemas.xmlsoap.org/ws/2002/12/policy".equals( e.getNamespaceURI() ) ||
           !"Policy".equals( e.getLocalName() ) ) {
         throw new PolicyException( "Element doesn't contain Policy." );
      }
      PolicyImpl p = new PolicyImpl( new DOMSource( e, systemId ) );
      policies.add( p );
      return p;
   }

   /**
    * Parses the stream, then handles the root's PolicyAttachment children before its Policy
    * children. Every exception is logged rather than thrown, and anything registered before the
    * failure stays registered. With a null URL, everything is still loaded, but nothing is
    * recorded for later removal by URL.
    */
   public synchronized void addPolicy( String fileUrl, InputStream inputStream ) {
      try {
         if ( inputStream != null ) {
            Document document = documentBuilder.parse( inputStream );
            Element e = document.getDocumentElement();
            Element[] pas = ElementHelper.getChildrenElementsByTagName(
               e, "http://schemas.xmlsoap.org/ws/2002/12/policy", "PolicyAttachment" );
            // remembers what was loaded from this file so removePolicy(String) can drop it
            List registerList = null;
            // Loading the same URL again appends to its existing record instead of replacing it.
            if ( fileUrl != null ) {
               registerList = ( List )
                  policyFileElements.get( fileUrl );
               if ( registerList == null ) {
                  registerList = new ArrayList();
                  policyFileElements.put( fileUrl, registerList );
               }
            }
            if ( pas != null ) {
               for ( int i = 0; i < pas.length; i++ ) {
                  PolicyAttachment[] attachments = createPolicyAttachment( pas[i], fileUrl );
                  for ( int j = 0; j < attachments.length; j++ ) {
                     PolicyAttachment pa = attachments[j];
                     if ( registerList != null ) {
                        // The expression key and its policies are recorded. After a merge,
                        // getPolicies returns every policy of the attachment, including ones added
                        // before this file.
                        registerList.add( pa.getDomainExpression() );
                        Policy[] ps = pa.getPolicies();
                        for ( int k = 0; k < ps.length; k++ ) {
                           registerList.add( ps[k] );
                        }
                     }
                  }

               }
            }
            pas = ElementHelper.getChildrenElementsByTagName(
               e, "http://schemas.xmlsoap.org/ws/2002/12/policy", "Policy" );
            if ( pas != null ) {
               for ( int i = 0; i < pas.length; i++ ) {
                  Policy p = createPolicy( pas[i], fileUrl );
                  if ( registerList != null ) {
                     registerList.add( p );
                  }
               }
            }
         }
      } catch ( Exception exc ) {
         cat.error(
            "Error when adding policy from file " + fileUrl, exc );
      }
   }

   /**
    * For each recorded item, drops the attachment keyed by a recorded expression or removes a
    * recorded policy from the list, then forgets the URL. An unknown URL does nothing.
    */
   public synchronized void removePolicy( String fileUrl ) {
      if ( fileUrl == null ) {
         return;
      }
      List registerList = ( List )policyFileElements.get( fileUrl );
      if ( registerList != null ) {
         for ( int i = 0; i < registerList.size(); i++ ) {
            Object object = registerList.get( i );
            if ( object instanceof DomainExpression ) {
               domainExpressionAttachments.remove( object );
            } else if ( object instanceof Policy ) {
               policies.remove( object );
            }
         }
         policyFileElements.remove( fileUrl );
      }
   }

   /**
    * Returns null when no class is registered for the QName.
    */
   public Class getPolicyElementClass( QName name ) {
      return ( Class )registeredPolicyElements.get( name );
   }

   /**
    * A named class space is resolved relative to the config's reference location; without one, the
    * WASP class space is used. The class is loaded and initialized, and registering the same QName
    * again replaces the earlier class. Failures surface as RuntimeWrappedException, which load
    * catches and logs.
    */
   public void addPolicyElement( Configurable c ) {
      PolicyElementConfig pec = ( PolicyElementConfig )c.narrow(
         PolicyElementConfig.class );
      QName name = pec.getName();
      String className = pec.getClassName();
      String codeBase = pec.getClassSpaceName();
      ClassSpace classSpace = null;
      if ( codeBase != null ) {
         try {
            classSpace = ClassSpaceHelper.getClassSpace(
               codeBase, c.getReferenceLocation() );
         } catch ( MalformedURLException exc ) {
            throw new RuntimeWrappedException(
               "Could not find class space " + codeBase +
               " for policy element" + name, exc );
         }
      } else {
         classSpace = ClassSpaceHelper.getWaspClassSpace();
      }
      try {
         Class pClass = Class.forName( className, true, classSpace.getClassLoader() );
         registeredPolicyElements.put( name, pClass );
      } catch ( Exception exc ) {
         throw new RuntimeWrappedException(
            "Could not found policy element class " + className, exc );
      }
   }

   /**
    * Removes the class mapping by name only. Objects already built from that class are unaffected.
    */
   public void removePolicyElement( Configurable c ) {
      PolicyElementConfig pec = ( PolicyElementConfig )c.narrow(
         PolicyElementConfig.class );
      QName name = pec.getName();
      registeredPolicyElements.remove( name );
   }

   /**
    * Fills the compositor from the element's child elements, taking the Id from the 2002/07
    * utility namespace if present. All, OneOrMore and ExactlyOne in the 2002/12 namespace become
    * operator objects built from the child. Every other child must map to a registered
    * PolicyAssertion class. Unlike domain expressions, an unknown or non-assertion element aborts
    * the whole load with a PolicyException.
    */
   public void loadPolicyCompositor( DOMSource domSource, PolicyCompositor compositor ) throws PolicyException {
      Element element = (Element)domSource.getNode();

      String id = ElementHelper.getAttributeNS( element, "http://schemas.xmlsoap.org/ws/2002/07/utility", "Id" );
      if (id != null) {
         compositor.setId( id );
      }
      NodeList nodes = element.getChildNodes();
      for (int it = 0; it < nodes.getLength(); it++) {
         Node node = nodes.item( it );
         if ( node.getNodeType() != Node.ELEMENT_NODE ) {
            continue;
         }
         Element child = ( Element )node;
         String localName = child.getLocalName();
         String namespaceURI = child.getNamespaceURI();
         if ( localName.equals( "All" ) && namespaceURI.equals( "http://schemas.xmlsoap.org/ws/2002/12/policy" ) ) {
            PolicyAllOperator all = new PolicyAllOperator( new DOMSource( child, domSource.getSystemId() ) );
            compositor.add( all );
         } else if ( localName.equals( "OneOrMore" ) && namespaceURI.equals( "http://schemas.xmlsoap.org/ws/2002/12/policy" ) ) {
            PolicyOneOrMoreOperator oneOrMore = new PolicyOneOrMoreOperator( new DOMSource( child, domSource.getSystemId() ) );
            compositor.add( oneOrMore );
         } else if ( localName.equals( "ExactlyOne" ) && namespaceURI.equals( "http://schemas.xmlsoap.org/ws/2002/12/policy" ) ) {
            PolicyExactlyOneOperator exactlyOne = new PolicyExactlyOneOperator( new DOMSource( child, domSource.getSystemId() ) );
            compositor.add( exactlyOne );
         } else {
            Class klass = getPolicyElementClass(
                     new QName( namespaceURI, localName ) );
            if ( klass != null ) {
               if ( PolicyAssertion.class.isAssignableFrom( klass ) ) {
                  Constructor c = null;
                  try {
                     try {
                        c = klass.getConstructor(new Class[] {Source.class});
                     }catch (NoSuchMethodException exc) {
                        throw new PolicyException(
                                "Cannot find constructor with javax.xml.transform.Source for assertion: " +
                                klass.getName() + " in " + domSource.getSystemId());
                     }
                     PolicyAssertion pa = ( PolicyAssertion ) c.newInstance(
                                  new Object[]{new DOMSource( child, domSource.getSystemId() )} );
                     compositor.add( pa );
                  } catch ( Exception exc ) {
                     throw new PolicyException(
                              "Exception during creating policy element " + localName, exc );
                  }
               } else {
                  throw new PolicyException(
                           "Class: " + klass.getName() + " ins't a PolicyAssertion for assertion: " + new QName( namespaceURI, localName ));
               }
            } else {
               throw new PolicyException(
                        "Unknown impl. class for policy assertion: " + new QName( namespaceURI, localName ));
            }
         }
      }
   }
}
