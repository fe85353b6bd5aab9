/*
 * Static helpers for MTOM/XOP: they keep per-call MTOM settings and the inbound attachment
 * registry in the current call context's data map, decide by reflection whether a class can reach
 * an MtomMessageAttachment, read and write xop:Include elements whose href uses the cid: scheme,
 * and convert streams to and from Base64. The call-context helpers share state only through that
 * map. The registry must be stored by setMtomAttachmentRegistryToCallContext before
 * getMtomAttachmentRegistryFromCallContext is called, and the clean and clear methods remove the
 * keys afterwards.
 */
package com.ixretia.wasp.mtom;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.common.DefaultValuesHelper;
import com.ixretia.wasp.mtom.registry.InputMtomAttachmentRegistry;
import com.ixretia.wasp.mtom.registry.MtomAttachmentRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;

import org.garnetor.util.Base64;
import org.garnetor.wasp.types.MtomMessageAttachment;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;

public final class MtomXopHelper {
    
    private static final Category log = Category.getCategory(MtomXopHelper.class.getName());
    
    private MtomXopHelper() {
    }
    
    public static final String XOP_NS = "http://www.w3.org/2004/08/xop/include";
    
    public static final String XOP_NS_PREFIX = "xop";
    
    public static final String XOP_INCLUDE_LOCAL_PART = "Include";
    
    /**
     * This element name is qualified by XOP_NS, while the href attribute name below has no
     * namespace, matching the empty namespace that writeXopInluclude and getXopIncludeHref use.
     */
    public static final QName XOP_INCLUDE_ELEMENT = new QName(XOP_NS, XOP_INCLUDE_LOCAL_PART);
    
    public static final String XOP_HREF_LOCAL_PART = "href";
    
    public static final QName XOP_INCLUDE_HREF_ATTR = new QName(XOP_HREF_LOCAL_PART);
    
    public static final String XOP_XML_CONTENT_TYPE = "application/xop+xml";
    
    /**
     * These are the four recognized configuration values; parseUseMtomXop maps null and anything
     * else to AUTO.
     */
    public static final class UseMtomXopValue {
        
        public static final String AUTO = "auto";
        public static final String ALWAYS = "always";
        public static final String FAULTS = "always-including-faults";
        public static final String NEVER = "never";
    }
    
    /**
     * Key of object stored in Call context under which is stored, 
     * if MTOM is in action for current call or not.
     */
    public static final String DOING_MTOM = "MtomXopHelper.doing.mtom";
    
    private static final String CID_SCHEME = "cid:";
    
    /**
     * Binds the inbound attachment registry in the call-context map for the set, get and clean
     * registry methods.
     */
    private static final String MTOM_ATTACHMENT_REGISTRY_KEY = "MtomXopHelper.mtom.attachment.registry.key";
    
    /**
     * Cache for classes already analyzed for MTOM
     */
    private static final Map ANALYZED_CLASSES_CACHE = Collections.synchronizedMap(new WeakHashMap());
    
    /**
     * Removes MTOM stuff from call context.
     * @param removeUseMtom specifies whether remove 'use.mtom' key
     */
    public static void clearCallContext(boolean removeUseMtom) {
        CallContext callContext = Current.getCallContext();
        Map callContextData = callContext != null ? callContext.getContextData() : null;
        // Without a call context or data map there is nothing to clear; otherwise DOING_MTOM is
        // always dropped, and use.mtom only on request.
        if (callContextData != null) {
            if (removeUseMtom) {
                callContextData.remove("use.mtom");
            }
            callContextData.remove(MtomXopHelper.DOING_MTOM);
        }
    }

    /**
     * Parses useMtomXop configuration element value
     */
    public static String parseUseMtomXop(String value) {
        // Matching is exact and case-sensitive: null gives AUTO silently, while "Always" matches
        // none of the constants, logs a warning and also yields AUTO.
        if(value == null) {
            return UseMtomXopValue.AUTO;
        }
        if(value.equals(UseMtomXopValue.AUTO)) {
            return UseMtomXopValue.AUTO;
        }
        if(value.equals(UseMtomXopValue.NEVER)) {
            return UseMtomXopValue.NEVER;
        }
        if(value.equals(UseMtomXopValue.ALWAYS)) {
            return UseMtomXopValue.ALWAYS;
        }
        if(value.equals(UseMtomXopValue.FAULTS)) {
            return UseMtomXopValue.FAULTS;
        }
        log.warn("Unrecognized useMtomXop configuration element value '" + value + "', using default");
        return UseMtomXopValue.AUTO;
    }
    
    /**
     * Gets value of use MTOM/XOP setting from call context. Value returned by this
     * method can be the default value.
     */
    public static String useMtom() {
        // first, try call context
        String useMtom = (String) getObjectFromCallContext("use.mtom");
        // Only a value found in the call context is normalized by parseUseMtomXop; the default is
        // returned as the helper supplies it.
        if (useMtom == null) {
            // nothing in call context, get default
            return DefaultValuesHelper.getInstance().getDefaultUseMtomXop();
        }

        return parseUseMtomXop(useMtom);
    }
    
    public static boolean mtomActive() {
        Boolean doingMtom = (Boolean) getObjectFromCallContext(DOING_MTOM);
        // A missing key counts as false, so MTOM stays off until Boolean.TRUE is stored under
        // DOING_MTOM.
        return doingMtom != null && doingMtom.booleanValue(); 
    }
    
    public static Object getObjectFromCallContext(String bindingKey) {
        // Null is returned for no call context, no data map or a missing key alike, so callers
        // cannot tell these apart.
        if (Current.getCallContext() == null) {
            return null;
        }
        if (Current.getCallContext().getContextData() == null) {
            return null;
        }
        return Current.getCallContext().getContextData().get(bindingKey);
    }

    public static String inputStreamToBase64(java.io.InputStream is) throws java.io.IOException {
        return new String(Base64.encode(inputStreamToByteArray(is), false));
    }

    public static byte[] inputStreamToByteArray(java.io.InputStream is) throws java.io.IOException {
        // Null input yields an empty array, so inputStreamToBase64 returns an empty string for it.
        if (is == null) {
            return "".getBytes();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int count;

        // Copies in 2048-byte chunks until read returns -1; a 5000-byte stream takes reads of
        // 2048, 2048 and 904 bytes. The stream is not closed here.
        while ((count = is.read(buffer)) != -1) {
            baos.write(buffer, 0, count);
        }        
        return baos.toByteArray();        
    }

    public static InputStream base64StringToInputStream(String base64) {
        byte[] byteData = Base64.decode(base64);            
        return new ByteArrayInputStream(byteData);
    }
    
    /**
     * Cycle-safe algorithm to find if there is any attribute or associated type in given data
     * structure which needs MTOM for its serialization.
     */
    public static boolean containsMtom(Class struct) {
        if (struct == null) {
            return false;
        }
        // try to fetch value from cache
        Boolean cachedValue = (Boolean) ANALYZED_CLASSES_CACHE.get(struct);
        // On a miss the class is analyzed and the result stored; two threads missing together both
        // analyze and store the same answer. Weak keys let entries go when the class is otherwise
        // unreachable.
        if (cachedValue == null) {
            // analyze the structure and place result to cache
            Boolean newCacheValue = _containsMtom(struct, new LinkedList() {{ add(struct); }}) ? Boolean.TRUE : Boolean.FALSE;
            ANALYZED_CLASSES_CACHE.put(struct, newCacheValue);
            return newCacheValue.booleanValue();
        }
        return cachedValue.booleanValue();
    }
    
    /**
     * Depth-first search over the array component type, the public fields including inherited
     * ones, and the return types of public methods. Each class is added to alreadyAnalyzed on
     * entry, and every branch checks that list first, so a cycle such as a class with a field of
     * its own type ends. The list is shared across branches, so a type visited anywhere is skipped
     * later.
     */
    private static boolean _containsMtom(Class struct, List alreadyAnalyzed) {
        if (struct == null) {
            return false;
        }
        alreadyAnalyzed.add(struct);
        if (struct.isPrimitive()) {
            return false;
        }
        if (Void.TYPE.equals(struct) ||
            Void.class.equals(struct)) {
            return false;
        }
        // Any subtype of MtomMessageAttachment ends the search with true, which then propagates up
        // through each caller.
        if (MtomMessageAttachment.class.isAssignableFrom(struct)) {
            return true;
        }
        if (struct.isArray()) {
           if ((!alreadyAnalyzed.contains(struct.getComponentType())) &&
                _containsMtom(struct.getComponentType(), alreadyAnalyzed)) { 
               alreadyAnalyzed.clear();
               return true;
           }     
        }
        Field[] structFields = struct.getFields();
        if (structFields != null && structFields.length > 0) {
            for (int i = 0; i < structFields.length; i++) {
                if ((!alreadyAnalyzed.contains(structFields[i].getType())) && 
                    _containsMtom(structFields[i].getType(), alreadyAnalyzed)) {
                    alreadyAnalyzed.clear();
                    return true;
                }
            }
        }
        // getMethods includes methods inherited from Object, so types reached through them are
        // explored too.
        Method[] structMethods = struct.getMethods();
        if (structMethods != null && structMethods.length > 0) {
            // analyze return types
            for (int i = 0; i < structMethods.length; i++) {
                Method structMethod = structMethods[i];
                if ((!alreadyAnalyzed.contains(structMethod.getReturnType())) && 
                    _containsMtom(structMethod.getReturnType(), alreadyAnalyzed)) {
                    alreadyAnalyzed.clear();
                    return true;
                }
            }
        }    
        return false;
    }
    
    public static boolean isXopInclude(Token token) {
        // Only the namespace and the local name are compared, so any prefix bound to XOP_NS
        // matches.
        return XOP_NS.equals(token.getNamespace()) && XOP_INCLUDE_LOCAL_PART.equals(token.getLocalName());
    }
    
    public static String getXopIncludeHref(Token token) {
        // Reads the unqualified href as written, including its cid: prefix.
        return token.getAttributeValue("", XOP_HREF_LOCAL_PART);
    }
    
    public static void writeXopInluclude(TokenWriter tokenWriter, String href) throws IOException {
        tokenWriter.enter(XOP_NS, XOP_INCLUDE_LOCAL_PART);
        // The cid: scheme is prepended here, so callers pass a bare content id; "part1" becomes
        // "cid:part1".
        tokenWriter.writeAttribute("", XOP_HREF_LOCAL_PART, CID_SCHEME + href);
        tokenWriter.leave();
    }
    
    public static void setMtomAttachmentRegistryToCallContext(SOAPMessage message) {
        // Only internal messages carry an input registry; another SOAPMessage type, a missing
        // registry or a missing call context leaves the context unchanged.
        if (!(message instanceof WaspInternalSOAPMessage)) {
            return;
        }
        WaspInternalSOAPMessage internMsg = (WaspInternalSOAPMessage) message;
        InputMtomAttachmentRegistry reg = internMsg.getInputMtomAttachmentRegistry();
        if (reg == null) {
            return; // nothing to do
        }
        CallContext callContext = Current.getCallContext();
        if (callContext == null) {
            return; // nothing to do
        }
        callContext.getContextData().put(MTOM_ATTACHMENT_REGISTRY_KEY, reg);
    }
    
    public static MtomAttachmentRegistry getMtomAttachmentRegistryFromCallContext() {
        // Assumes a current call context with a data map; a missing registry raises
        // IllegalStateException instead of returning null.
        Object o = Current.getCallContext().getContextData().get(MTOM_ATTACHMENT_REGISTRY_KEY);
        if (o == null) {
            throw new IllegalStateException("No MTOM attachment registry in call context");
        }
        return (MtomAttachmentRegistry) o;
    }
    
    public static void cleanMtomAttachmentRegistryFromCallContext() {
        CallContext callContext = Current.getCallContext();
        if (callContext == null) {
            return; // nothing to do
        }
        callContext.getContextData().remove(MTOM_ATTACHMENT_REGISTRY_KEY);
    }
    
    public static boolean isXopContentType(String contentType) {
        // This is a prefix test, so a value with parameters such as "application/xop+xml;
        // charset=UTF-8" matches. The comparison is case-sensitive, and null gives false.
        return contentType != null && contentType.startsWith(XOP_XML_CONTENT_TYPE);
    }
}
