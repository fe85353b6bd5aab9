/*
 * Rewrites an in-memory deployment descriptor that depends on the old default serialization
 * package so that it refers to the builtin serialization package instead. migrate is the only
 * entry point. It checks the descriptor's namespace, then swaps the package dependency. Only if
 * that swap happened does it rewrite top-level serializations, then type mappings, then
 * processings. Serializations and type mappings have their preceding and following QName arrays
 * renamed in place through a fixed old-to-new name table. Processings have their old serialization
 * references replaced by at most one builtin reference per kind, and any serializations or type
 * mappings nested in them are renamed the same way. All members are static, and the class keeps no
 * state beyond the constant names.
 */
package com.ixretia.wasp.dd.bc;

import com.ixretia.wasp.dd.DeploymentDescriptorImpl;
import com.ixretia.wasp.dd.ProcessingImpl;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.TypeMapping;

/**
 *
 * This class provides migration of deployment descriptors.
 *
 */
public class DescriptorMigrator {

    /**
     * Local name of the old package dependency looked for by migrateDependency. Only the local
     * part is compared, so a dependency with this name in any namespace matches. The field is not
     * final and is read on each call, so assigning it changes which dependency is matched.
     */
    public static String DEFAULT_WASP_SERIALIZATION_PACKAGE = "DefaultWASPSerialization";
    /**
     * Namespace of old part references. A preceding or following QName in this namespace is moved
     * to BUILTIN_SERIALIZATION_NS with its local part kept, unless a rename rule below also
     * matches and replaces it.
     */
    public final static String DEFAULT_WASP_SERIALIZATION_NS = "http://ixretia.com/wasp";

    /**
     * Old serialization names. In processings, Basic, Default and msNET containers collapse into
     * one EncodedSerialization reference. In serialization parts they become
     * BasicConstructSerializer, ReflectionSerializer and ReflectionSerializer respectively.
     */
    public final static String BASIC_SERIALIZATION = "BasicSerialization";
    public final static String DEFAULT_SERIALIZATION = "DefaultSerialization";
    public final static String MSMET_CONTAINERS_SERIALIZATION = "msNETContainersSerialization";
    /**
     * Maps to ApacheSerialization, both as a processing reference and as a serialization part.
     */
    public final static String APACHE_CONTAINERS_SERIALIZATION = "ApacheContainersSerialization";
    /**
     * Both mapping names are consulted only by migrateTypeMapping: XmlMapping becomes
     * XmlContainersMapping and msNETContainersMapping becomes ContainersMapping.
     */
    public final static String XML_MAPPING = "XmlMapping";
    public final static String MSNET_CONTAINERS_MAPPING = "msNETContainersMapping";

    /**
     * Each msNET-prefixed name maps to the constant of the same name without the prefix in the
     * group starting at ARRAY_DESERIALIZER. For example, msNETTreeSetSerializer becomes
     * TreeSetSerializer. This applies to both preceding and following parts of serializations.
     */
    public final static String MSNET_ARRAY_DESERIALIZER = "msNETArrayDeserializer";
    public final static String MSNET_ITERATOR_SERIALIZER = "msNETIteratorSerializer";
    public final static String MSNET_ENUMERATION_SERIALIZER = "msNETEnumerationSerializer";
    public final static String MSNET_HASHTABLE_SERIALIZER = "msNETHashtableSerializer";
    public final static String MSNET_TREEMAP_SERIALIZER = "msNETTreeMapSerializer";
    public final static String MSNET_SORTEDMAP_SERIALIZER = "msNETSortedMapSerializer";
    public final static String MSNET_HASHMAP_SERIALIZER = "msNETHashMapSerializer";
    public final static String MSNET_MAP_SERIALIZER = "msNETMapSerializer";
    public final static String MSNET_TREESET_SERIALIZER = "msNETTreeSetSerializer";
    public final static String MSNET_SORTEDSET_SERIALIZER = "msNETSortedSetSerializer";
    public final static String MSNET_HASHSET_SERIALIZER = "msNETHashSetSerializer";
    public final static String MSNET_SET_SERIALIZER = "msNETSetSerializer";
    public final static String MSNET_VECTOR_SERIALIZER = "msNETVectorSerializer";
    public final static String MSNET_LINKEDLIST_SERIALIZER = "msNETLinkedListSerializer";
    public final static String MSNET_ARRAYLIST_SERIALIZER = "msNETArrayListSerializer";
    public final static String MSNET_LIST_SERIALIZER = "msNETListSerializer";

    /**
     * Request and response attachment serializers both become MESSAGEATACHMENT_SERIALIZER,
     * ClientInterrefSerializer becomes InterrefSerializer, and XMLReferenceSerializer becomes
     * XMLMessageAttachmentDeserializer.
     */
    public final static String REQUEST_MESSAGEATACHMENT_SERIALIZER = "RequestMessageAttachmentSerializer";
    public final static String RESPONSE_MESSAGEATACHMENT_SERIALIZER = "ResponseMessageAttachmentSerializer";
    public final static String CLIENT_INTERREF_SERIALIZER = "ClientInterrefSerializer";
    public final static String XML_REFERENCE_SERIALIZER = "XMLReferenceSerializer";



    /**
     * Local part of the dependency added in place of the old one. Like
     * DEFAULT_WASP_SERIALIZATION_PACKAGE, it is not final and is read at each call.
     */
    public static String BUILTIN_SERIALIZATION_PACKAGE = "builtin_serialization";
    /**
     * Namespace given to every QName that this class creates, whether for the dependency,
     * processing references, serialization parts or type mapping parts.
     */
    public final static String BUILTIN_SERIALIZATION_NS = "http://ixretia.com/wasp/app/builtin_serialization";
    /**
     * Version string passed to addDependency together with the new dependency name.
     */
    public final static String BUILTIN_SERIALIZATION_VERSION = "1.0";


    /**
     * Names of the processing references added by migrateProcessings. XML_SERIALIZATION is also
     * matched as an old name there, so an existing XmlSerialization reference in any namespace is
     * removed and re-added under BUILTIN_SERIALIZATION_NS.
     */
    public final static String ENCODED_SERIALIZATION = "EncodedSerialization";
    public final static String XML_SERIALIZATION = "XmlSerialization";
    public final static String APACHE_SERIALIZATION = "ApacheSerialization";

    /**
     * Replacement names for BasicSerialization, DefaultSerialization and
     * msNETContainersSerialization in serialization parts.
     */
    public final static String BASIC_CONSTRUCT_SERIALIZER = "BasicConstructSerializer";
    public final static String REFLECTION_SERIALIZER = "ReflectionSerializer";
    /**
     * Replacement names for XML_MAPPING and MSNET_CONTAINERS_MAPPING in type mapping parts.
     */
    public final static String XML_CONTAINERS_MAPPING = "XmlContainersMapping";
    public final static String CONTAINERS_MAPPING = "ContainersMapping";


    /**
     * Targets of the msNET-prefixed renames, each matching one old constant of the msNET group.
     */
    public final static String ARRAY_DESERIALIZER = "ArrayDeserializer";
    public final static String ITERATOR_SERIALIZER = "IteratorSerializer";
    public final static String ENUMERATION_SERIALIZER = "EnumerationSerializer";
    public final static String HASHTABLE_SERIALIZER = "HashtableSerializer";
    public final static String TREEMAP_SERIALIZER = "TreeMapSerializer";
    public final static String SORTEDMAP_SERIALIZER = "SortedMapSerializer";
    public final static String HASHMAP_SERIALIZER = "HashMapSerializer";
    public final static String MAP_SERIALIZER = "MapSerializer";
    public final static String TREESET_SERIALIZER = "TreeSetSerializer";
    public final static String SORTEDSET_SERIALIZER = "SortedSetSerializer";
    public final static String HASHSET_SERIALIZER = "HashSetSerializer";
    public final static String SET_SERIALIZER = "SetSerializer";
    public final static String VECTOR_SERIALIZER = "VectorSerializer";
    public final static String LINKEDLIST_SERIALIZER = "LinkedListSerializer";
    public final static String ARRAYLIST_SERIALIZER = "ArrayListSerializer";
    public final static String LIST_SERIALIZER = "ListSerializer";


    /**
     * Both the request and the response attachment serializers migrate to this name.
     */
    public final static String MESSAGEATACHMENT_SERIALIZER = "MessageAttachmentSerializer";
    /**
     * Target for CLIENT_INTERREF_SERIALIZER in serialization parts.
     */
    public final static String INTERREF_SERIALIZER = "InterrefSerializer";
    /**
     * Target for XML_REFERENCE_SERIALIZER, which keeps no part of its old local name.
     */
    public final static String XML_MESSAGEATACHMENT_DESERIALIZER = "XMLMessageAttachmentDeserializer";



    /**
     * Returns true only when the descriptor is non-null, has the literal package 1.0 namespace,
     * and holds an old serialization dependency that was replaced. In every other case it returns
     * false and the descriptor is left as it was. A DeploymentException from the dependency step
     * propagates, and by then the old dependency has already been removed.
     */
    public static boolean migrate(DeploymentDescriptor dd) throws DeploymentException {
        if(dd == null){
             return false;
        }
        // The constant is the receiver of equals, so a null namespace simply fails the test and
        // does not throw.
        if("http://ixretia.com/wasp/package/1.0".equals(dd.getNamespace())){
            // The dependency swap gates the rest. The steps run in a fixed order: top-level
            // serializations, then type mappings, then processings, which also rename the
            // serializations and type mappings held in their own mess.
            if(migrateDependency(dd)){
                migrateSerializations(dd);
                migrateTypeMappings(dd);
                migrateProcessings(dd);
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every dependency and keeps the last one whose referred local name equals
     * DEFAULT_WASP_SERIALIZATION_PACKAGE. If several match, only that last one is removed. Returns
     * false without changes when none match. The cast requires the descriptor to be a
     * DeploymentDescriptorImpl, since removal is not on the interface.
     */
    private static boolean migrateDependency(DeploymentDescriptor dd) throws DeploymentException {
        Iterator dependencies = dd.getDependencies().iterator();
        Dependency dep = null;
        while(dependencies.hasNext()){
            Dependency dependency = (Dependency)dependencies.next();
            if(dependency.getReferredName().getLocalPart().equals(DescriptorMigrator.DEFAULT_WASP_SERIALIZATION_PACKAGE)){
                dep = dependency;
            }
        }
        // The old dependency is removed before the builtin one is added. If the descriptor already
        // declares the builtin name, addDependency throws DuplicatedNameException. That exception
        // is wrapped with the descriptor's target namespace and name, and the old dependency stays
        // removed.
        if(dep != null){
            ((DeploymentDescriptorImpl)dd).removeDependency(dep);
            try {
                dd.addDependency(new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.BUILTIN_SERIALIZATION_PACKAGE), DescriptorMigrator.BUILTIN_SERIALIZATION_VERSION);
                return true;
            } catch (DuplicatedNameException e) {
                throw new DeploymentException("Cannot migrate package ["+dd.getTargetNamespace()+"]"+"["+dd.getName()+"]", e);
            }
        }
        return false;
    }


    /**
     * For each processing, walks its whole mess, a mixed list in which QName entries are
     * serialization references and Serialization or TypeMapping entries are definitions. QName
     * references are matched on local part only. Matched references are collected in tmpMess and
     * their kind is noted in a flag. Nested definitions are renamed in place as the walk goes. The
     * processing must be a ProcessingImpl, because the mess accessors are cast to it.
     */
    private static void migrateProcessings(DeploymentDescriptor dd){

        Iterator processings = dd.getProcessings().values().iterator();
        while(processings.hasNext()){
            Processing processing = (Processing)processings.next();
            Iterator wholeMess = ((ProcessingImpl)processing).getWholeMess().iterator();
            ArrayList tmpMess = new ArrayList();
            boolean addEncodedSerialization = false;
            boolean addApacheSerialization = false;
            boolean addXmlSerialization = false;
            while(wholeMess.hasNext()){
                Object o = wholeMess.next();
                if(o instanceof QName){
                    // Three old names share one flag. For example, a processing referring to both
                    // BasicSerialization and DefaultSerialization loses both references and gains
                    // a single EncodedSerialization reference.
                    if(((QName)o).getLocalPart().equals(DescriptorMigrator.BASIC_SERIALIZATION)
                            ||((QName)o).getLocalPart().equals(DescriptorMigrator.DEFAULT_SERIALIZATION)
                            ||((QName)o).getLocalPart().equals(DescriptorMigrator.MSMET_CONTAINERS_SERIALIZATION)){
                        tmpMess.add(o);
                        addEncodedSerialization = true;
                    }
                    // Apache containers references are replaced by one ApacheSerialization
                    // reference.
                    if (((QName) o).getLocalPart().equals(DescriptorMigrator.APACHE_CONTAINERS_SERIALIZATION)) {
                        tmpMess.add(o);
                        addApacheSerialization = true;
                    }
                    // XmlSerialization keeps its local name but is re-created in the builtin
                    // namespace, so a reference with the old namespace ends up under
                    // BUILTIN_SERIALIZATION_NS.
                    if (((QName) o).getLocalPart().equals(DescriptorMigrator.XML_SERIALIZATION)) {
                        tmpMess.add(o);
                        addXmlSerialization = true;
                    }
                }
                // Serializations defined inside the processing get the same part renaming as
                // top-level ones.
                if(o instanceof Serialization){
                   migrateSerialization((Serialization)o);
                }
                // Type mappings defined inside the processing get the same part renaming as
                // top-level ones.
                if(o instanceof TypeMapping){
                    migrateTypeMapping((TypeMapping)o);
                }
            }

            // Removal waits until the walk has ended, so the mess is not changed under its own
            // iterator.
            for (int i = 0; i < tmpMess.size(); i++) {
                Object o = tmpMess.get(i);
                ((ProcessingImpl)processing).removeFromMess(o);
            }
            // Each flag adds exactly one new reference, however many old references set it. New
            // references are added only after all old ones are removed.
            if (addEncodedSerialization) {
                ((ProcessingImpl)processing).addIntoMess(new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.ENCODED_SERIALIZATION));
            }
             if(addApacheSerialization){
                 ((ProcessingImpl)processing).addIntoMess(new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.APACHE_SERIALIZATION));
            }
            if(addXmlSerialization){
                 ((ProcessingImpl)processing).addIntoMess(new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.XML_SERIALIZATION));
            }
        }
    }

    /**
     * Renames the parts of every serialization in the descriptor's serialization map, iterating
     * over its values.
     */
    private static void migrateSerializations(DeploymentDescriptor dd){
        Iterator serializations = dd.getSerializations().values().iterator();
        while(serializations.hasNext()){
            migrateSerialization((Serialization)serializations.next());
        }
    }

    /**
     * Each element is first moved from the old namespace to the builtin one. Then every rename
     * rule tests the element's original local part. A later match therefore overwrites the
     * namespace move, and renames apply in any namespace. For example,
     * {DEFAULT_WASP_SERIALIZATION_NS}msNETHashMapSerializer is moved to
     * {builtin}msNETHashMapSerializer and then renamed to {builtin}HashMapSerializer. A null array
     * is skipped. A null element would throw NullPointerException on getNamespaceURI.
     */
    private static void migrateSerialization(Serialization serialization){
        QName[] precedings = serialization.getPrecedingParts();
        if(precedings != null){
            for (int i = 0; i < precedings.length; i++) {
                QName preceding = precedings[i];
                if(preceding.getNamespaceURI().equals(DescriptorMigrator.DEFAULT_WASP_SERIALIZATION_NS)){
                    precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, preceding.getLocalPart());
                }
                if(preceding.getLocalPart().equals(DescriptorMigrator.BASIC_SERIALIZATION)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.BASIC_CONSTRUCT_SERIALIZER);
                }
                if(preceding.getLocalPart().equals(DescriptorMigrator.DEFAULT_SERIALIZATION)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.REFLECTION_SERIALIZER);
                }
                 if(preceding.getLocalPart().equals(DescriptorMigrator.APACHE_CONTAINERS_SERIALIZATION)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.APACHE_SERIALIZATION);
                }


                 // In serialization parts, msNET containers serialization maps to
                 // ReflectionSerializer, the same as DefaultSerialization. This differs from
                 // processing references, where it joins the encoded group.
                 if(preceding.getLocalPart().equals(DescriptorMigrator.MSMET_CONTAINERS_SERIALIZATION)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.REFLECTION_SERIALIZER);
                }


                  // From here to the list serializer, each rule only strips the msNET prefix, as
                  // listed in the constants.
                  if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_ARRAY_DESERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.ARRAY_DESERIALIZER);
                }
                 if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_ITERATOR_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.ITERATOR_SERIALIZER);
                }
                 if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_ENUMERATION_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.ENUMERATION_SERIALIZER);
                }
                if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_HASHTABLE_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.HASHTABLE_SERIALIZER);
                }
                if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_TREEMAP_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.TREEMAP_SERIALIZER);
                }
                if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_SORTEDMAP_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.SORTEDMAP_SERIALIZER);
                }
                 if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_HASHMAP_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.HASHMAP_SERIALIZER);
                }
                 if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_MAP_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.MAP_SERIALIZER);
                }
                if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_TREESET_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.TREESET_SERIALIZER);
                }
                if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_SORTEDSET_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.SORTEDSET_SERIALIZER);
                }
                 if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_HASHSET_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.HASHSET_SERIALIZER);
                }
                 if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_SET_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.SET_SERIALIZER);
                }

                if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_VECTOR_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.VECTOR_SERIALIZER);
                }
                if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_LINKEDLIST_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.LINKEDLIST_SERIALIZER);
                }
                 if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_ARRAYLIST_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.ARRAYLIST_SERIALIZER);
                }
                 if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_LIST_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.LIST_SERIALIZER);
                }


                // Both attachment serializers map to MESSAGEATACHMENT_SERIALIZER,
                // "MessageAttachmentSerializer".
                if(preceding.getLocalPart().equals(DescriptorMigrator.REQUEST_MESSAGEATACHMENT_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.MESSAGEATACHMENT_SERIALIZER);
                }
                if(preceding.getLocalPart().equals(DescriptorMigrator.RESPONSE_MESSAGEATACHMENT_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.MESSAGEATACHMENT_SERIALIZER);
                }
                // The interref rename drops the Client prefix.
                if(preceding.getLocalPart().equals(DescriptorMigrator.CLIENT_INTERREF_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.INTERREF_SERIALIZER);
                }

                // XMLReferenceSerializer takes a deserializer name, so the new local part cannot
                // be derived from the old one.
                if(preceding.getLocalPart().equals(DescriptorMigrator.XML_REFERENCE_SERIALIZER)){
                  precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.XML_MESSAGEATACHMENT_DESERIALIZER);
                }
                

            }
            // The changed array is written back through the setter, so the renames take effect
            // whether the getter returned the live array or a copy.
            serialization.setPrecedingParts(precedings);
        }
        // Following parts use the same table as preceding parts. Their rules are checked in a
        // slightly different order, but each local name can match at most one rule, so the results
        // are the same.
        QName[] followings = serialization.getFollowingParts();
        if(followings != null){
            for (int i = 0; i < followings.length; i++) {
                QName following = followings[i];
                if(following.getNamespaceURI().equals(DescriptorMigrator.DEFAULT_WASP_SERIALIZATION_NS)){
                    followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, following.getLocalPart());
                }

                // DefaultSerialization and msNETContainersSerialization both map to
                // ReflectionSerializer here, as they do in preceding parts.
                if(following.getLocalPart().equals(DescriptorMigrator.DEFAULT_SERIALIZATION)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.REFLECTION_SERIALIZER);
                }
                 if(following.getLocalPart().equals(DescriptorMigrator.BASIC_SERIALIZATION)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.BASIC_CONSTRUCT_SERIALIZER);
                }
                 if(following.getLocalPart().equals(DescriptorMigrator.APACHE_CONTAINERS_SERIALIZATION)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.APACHE_SERIALIZATION);
                }

                  if(following.getLocalPart().equals(DescriptorMigrator.MSMET_CONTAINERS_SERIALIZATION)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.REFLECTION_SERIALIZER);
                }


                // Applies the same prefix-stripping renames to following parts as are applied to
                // preceding parts.
                if(following.getLocalPart().equals(DescriptorMigrator.MSNET_ARRAY_DESERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.ARRAY_DESERIALIZER);
                }
                 if(following.getLocalPart().equals(DescriptorMigrator.MSNET_ITERATOR_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.ITERATOR_SERIALIZER);
                }
                 if(following.getLocalPart().equals(DescriptorMigrator.MSNET_ENUMERATION_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.ENUMERATION_SERIALIZER);
                }
                if(following.getLocalPart().equals(DescriptorMigrator.MSNET_HASHTABLE_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.HASHTABLE_SERIALIZER);
                }
                if(following.getLocalPart().equals(DescriptorMigrator.MSNET_TREEMAP_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.TREEMAP_SERIALIZER);
                }
                if(following.getLocalPart().equals(DescriptorMigrator.MSNET_SORTEDMAP_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.SORTEDMAP_SERIALIZER);
                }
                 if(following.getLocalPart().equals(DescriptorMigrator.MSNET_HASHMAP_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.HASHMAP_SERIALIZER);
                }
                 if(following.getLocalPart().equals(DescriptorMigrator.MSNET_MAP_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.MAP_SERIALIZER);
                }
                if(following.getLocalPart().equals(DescriptorMigrator.MSNET_TREESET_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.TREESET_SERIALIZER);
                }
                if(following.getLocalPart().equals(DescriptorMigrator.MSNET_SORTEDSET_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.SORTEDSET_SERIALIZER);
                }
                 if(following.getLocalPart().equals(DescriptorMigrator.MSNET_HASHSET_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.HASHSET_SERIALIZER);
                }
                 if(following.getLocalPart().equals(DescriptorMigrator.MSNET_SET_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.SET_SERIALIZER);
                }
                if(following.getLocalPart().equals(DescriptorMigrator.MSNET_VECTOR_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.VECTOR_SERIALIZER);
                }
                if(following.getLocalPart().equals(DescriptorMigrator.MSNET_LINKEDLIST_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.LINKEDLIST_SERIALIZER);
                }
                 if(following.getLocalPart().equals(DescriptorMigrator.MSNET_ARRAYLIST_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.ARRAYLIST_SERIALIZER);
                }
                 if(following.getLocalPart().equals(DescriptorMigrator.MSNET_LIST_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.LIST_SERIALIZER);
                }


               // Both attachment serializers merge into one name, so two distinct parts can end up
               // as identical QNames.
               if(following.getLocalPart().equals(DescriptorMigrator.REQUEST_MESSAGEATACHMENT_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.MESSAGEATACHMENT_SERIALIZER);
                }
                if(following.getLocalPart().equals(DescriptorMigrator.RESPONSE_MESSAGEATACHMENT_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.MESSAGEATACHMENT_SERIALIZER);
                }
                if(following.getLocalPart().equals(DescriptorMigrator.CLIENT_INTERREF_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.INTERREF_SERIALIZER);
                }

                if(following.getLocalPart().equals(DescriptorMigrator.XML_REFERENCE_SERIALIZER)){
                  followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.XML_MESSAGEATACHMENT_DESERIALIZER);
                }

            }
            // Written back through the setter for the same reason as the preceding parts.
            serialization.setFollowingParts(followings);
        }

    }

     /**
      * Renames the parts of every type mapping in the descriptor's type mapping map, iterating
      * over its values.
      */
     private static void migrateTypeMappings(DeploymentDescriptor dd){
        Iterator typeMappings = dd.getTypeMappings().values().iterator();
        while(typeMappings.hasNext()){
            migrateTypeMapping((TypeMapping)typeMappings.next());
        }
    }

    /**
     * Works like migrateSerialization, but with a namespace move and only two renames. For
     * example, {any}XmlMapping becomes {builtin}XmlContainersMapping, and
     * {DEFAULT_WASP_SERIALIZATION_NS}Foo becomes {builtin}Foo. Null arrays are skipped, and
     * changed arrays are stored back through the setters.
     */
    private static void migrateTypeMapping(TypeMapping typeMapping){
        QName[] precedings = typeMapping.getPrecedingParts();
        if(precedings != null){
            for (int i = 0; i < precedings.length; i++) {
                QName preceding = precedings[i];
                if(preceding.getNamespaceURI().equals(DescriptorMigrator.DEFAULT_WASP_SERIALIZATION_NS)){
                    precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, preceding.getLocalPart());
                }
                if(preceding.getLocalPart().equals(DescriptorMigrator.XML_MAPPING)){
                    precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.XML_CONTAINERS_MAPPING);
                }
                if(preceding.getLocalPart().equals(DescriptorMigrator.MSNET_CONTAINERS_MAPPING)){
                    precedings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.CONTAINERS_MAPPING);
                }
            }
            // The changed preceding array is stored back so the renames are kept even if the
            // getter returned a copy.
            typeMapping.setPrecedingParts(precedings);
        }
        // Following parts get the same namespace move and the same two renames.
        QName[] followings = typeMapping.getFollowingParts();
        if(followings != null){
            for (int i = 0; i < followings.length; i++) {
                QName following = followings[i];
                if(following.getNamespaceURI().equals(DescriptorMigrator.DEFAULT_WASP_SERIALIZATION_NS)){
                    followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, following.getLocalPart());
                }
                  if(following.getLocalPart().equals(DescriptorMigrator.XML_MAPPING)){
                    followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.XML_CONTAINERS_MAPPING);
                }
                if(following.getLocalPart().equals(DescriptorMigrator.MSNET_CONTAINERS_MAPPING)){
                    followings[i] = new QName(DescriptorMigrator.BUILTIN_SERIALIZATION_NS, DescriptorMigrator.CONTAINERS_MAPPING);
                }
            }
            // The changed following array is stored back, completing this type mapping.
            typeMapping.setFollowingParts(followings);
        }

    }
}
