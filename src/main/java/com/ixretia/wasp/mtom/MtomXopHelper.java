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

/**
 * Utility class for mtom/xop support.
 */
public final class MtomXopHelper {

    private static final Category log = Category.getCategory(MtomXopHelper.class.getName());

    /**
     * Namespace uri used for XOP processing.
     */
    public static final String XOP_NS = "http://www.w3.org/2004/08/xop/include";

    /**
     * Prefix of the namespace defined in {@link #XOP_NS}.
     */
    public static final String XOP_NS_PREFIX = "xop";

    /**
     * Local part of xop element defined in {@link #XOP_NS} namespace.
     */
    public static final String XOP_INCLUDE_LOCAL_PART = "Include";

    /**
     * Qualified name of xop:Include element. Namespace is defined in
     * {@link #XOP_NS}.
     */
    public static final QName XOP_INCLUDE_ELEMENT = new QName(XOP_NS, XOP_INCLUDE_LOCAL_PART);

    /**
     * Local part of xop:Include element href attribute.
     */
    public static final String XOP_HREF_LOCAL_PART = "href";

    /**
     * Qualified name of xop:Include element href attribute.
     */
    public static final QName XOP_INCLUDE_HREF_ATTR = new QName(XOP_HREF_LOCAL_PART);

    /**
     * Xop content type.
     */
    public static final String XOP_XML_CONTENT_TYPE = "application/xop+xml";

    /**
     * Call context key of a <code>Boolean</code> flag which is <code>true</code>
     * if mtom/xop is being sent.
     */
    public static final String DOING_MTOM = "MtomXopHelper.doing.mtom";

    /**
     * Protocol prefix for reference by Content-ID header in MIME headers.
     */
    private static final String CID_SCHEME = "cid:";

    /**
     * Key for input MTOM attachment registry saved to call context.
     */
    private static final String MTOM_ATTACHMENT_REGISTRY_KEY = "MtomXopHelper.mtom.attachment.registry.key";

    /**
     * Cache for analyzed classes in method {@link #containsMtom(Class)}. Because this method
     * is hot point, it's good to cache it's result.
     */
    private static final Map ANALYZED_CLASSES_CACHE = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Constructor of {@link MtomXopHelper}.
     */
    private MtomXopHelper() {
    }

    /**
     * Removes mtom related values from current call context.
     * @param removeUseMtom If <code>true</code>, the <code>use.mtom</code> value is removed too.
     */
    public static void clearCallContext(boolean removeUseMtom) {
        CallContext callContext = Current.getCallContext();
        // With no call context or no data map there is nothing to remove, and the call does
        // nothing.
        Map callContextData = callContext != null ? callContext.getContextData() : null;
        if (callContextData != null) {
            if (removeUseMtom) {
                // This is the same key that useMtom reads.
                callContextData.remove("use.mtom");
            }
            callContextData.remove(DOING_MTOM);
        }
    }

    /**
     * Parse {@link com.ixretia.wasp.mtom.MtomXopHelper.UseMtomXopValue} variable.
     * @param use Value of {@link com.ixretia.wasp.mtom.MtomXopHelper.UseMtomXopValue} variable.
     * @return Parsed {@link com.ixretia.wasp.mtom.MtomXopHelper.UseMtomXopValue} variable.
     *                  If value is <code>null</code> or unrecognized
     *                  then value {@link com.ixretia.wasp.mtom.MtomXopHelper.UseMtomXopValue#AUTO}
     *                  is returned.
     */
    public static String parseUseMtomXop(String use) {
        if (use == null) {
            return UseMtomXopValue.AUTO;
        }
        if (use.equals(UseMtomXopValue.AUTO)) {
            return UseMtomXopValue.AUTO;
        }
        if (use.equals(UseMtomXopValue.NEVER)) {
            return UseMtomXopValue.NEVER;
        }
        if (use.equals(UseMtomXopValue.ALWAYS)) {
            return UseMtomXopValue.ALWAYS;
        }
        if (use.equals(UseMtomXopValue.FAULTS)) {
            return UseMtomXopValue.FAULTS;
        }

        // Matching is exact and case-sensitive, so for example "Always" ends up here and becomes
        // AUTO.
        log.warn("Unrecognized useMtomXop configuration element value '" + use + "', using default");
        return UseMtomXopValue.AUTO;
    }

    /**
     * Get <code>use-mtom</code> variable from current call context.
     * @return Get <code>use-mtom</code> variable from current call context.
     *          If value doesn't exists then
     *          {@link com.garnetor.wasp.tools.common.DefaultValuesHelper#getDefaultUseMtomXop()} returned.
     *          Otherwise the value is parsed by {@link #parseUseMtomXop(String)}.
     */
    public static String useMtom() {
        // The stored value must be a String, or the cast throws ClassCastException. The default
        // from DefaultValuesHelper is returned as is, without parsing.
        String ret = (String) getObjectFromCallContext("use.mtom");
        return ret == null ? DefaultValuesHelper.getInstance().getDefaultUseMtomXop() : parseUseMtomXop(ret);
    }

    /**
     * Returns true if xop/mtom shall be done.
     */
    public static boolean mtomActive() {
        // A missing flag counts as false, the same as Boolean.FALSE.
        Boolean doingMtom = (Boolean) getObjectFromCallContext(DOING_MTOM);
        return doingMtom != null && doingMtom.booleanValue();
    }

    /**
     * Returns value from bind map.
     * @param bindingKey Bind map key.
     * @return Value from bind map. If object doesn't exists then <code>null</code> is
     *         returned.
     */
    public static Object getObjectFromCallContext(String bindingKey) {
        // A missing call context or missing context data gives the same null result as an absent
        // key.
        if (Current.getCallContext() == null) {
            return null;
        }
        if (Current.getCallContext().getContextData() == null) {
            return null;
        }
        return Current.getCallContext().getContextData().get(bindingKey);
    }

    /**
     * Convert <code>java.io.InputStream</code> to <code>java.lang.String</code>
     * encoded by <code>base64</code>.
     * @param is <code>java.io.InputStream</code> to convert.
     * @return <code>java.lang.String</code> encoded by <code>base64</code>.
     * @exception IOException Thrown if some error occured while converting.
     */
    public static String inputStreamToBase64(InputStream is)
            throws IOException {
        return new String(Base64.encode(inputStreamToByteArray(is), false));
    }

    /**
     * Convert <code>java.io.InputStream</code> to <code>byte[]</code>.
     * @param is <code>java.io.InputStream</code> to convert.
     * @return <code>byte[]</code> filled by data from input stream.
     * @exception IOException Thrown if some error occured while converting.
     */
    public static byte[] inputStreamToByteArray(InputStream is)
            throws IOException {
        if (is == null) {
            // A null stream gives a zero-length array rather than an exception.
            return "".getBytes();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int count;
        byte[] buffer = new byte[2048];
        // The whole stream is buffered in memory. The stream is read to its end but never closed
        // here; closing it is the caller's job.
        while ((count = is.read(buffer)) != -1) {
            baos.write(buffer, 0, count);
        }
        return baos.toByteArray();
    }

    /**
     * Convert <code>java.lang.String</code> encoded by <code>base64</code> to
     * raw <code>java.io.InputStream</code>.
     * @param base64 <code>java.lang.String</code> encoded by <code>base64</code>.
     * @return Decoded <code>java.io.InputStream</code>.
     */
    public static InputStream base64StringToInputStream(String base64) {
        byte[] byteData = Base64.decode(base64);
        return new ByteArrayInputStream(byteData);
    }

    /**
     * Return <code>true</code> if structure <code>struct</code> contains
     * object implementing {@link org.garnetor.wasp.types.MtomMessageAttachment}.
     * Method is searching recursively to all returning types, class variables, ...
     * <p>
     * This method uses cache for storing analyzed classes.
     * @param struct Structure to analyze.
     * @return <code>true</code> if structure <code>struct</code> contains
     * object implementing {@link org.garnetor.wasp.types.MtomMessageAttachment}.
     */
    public static boolean containsMtom(final Class struct) {
        if (struct == null) {
            return false;
        }
        // Results are cached per Class object. The WeakHashMap keys let an unloaded class drop its
        // entry, and a Boolean value keeps no reference back to its key.
        Boolean cachedValue = (Boolean) ANALYZED_CLASSES_CACHE.get(struct);
        if (cachedValue == null) {
            // The seed list already holds struct, and _containsMtom adds it again. The duplicate
            // only affects contains checks, which it does not change.
            final Boolean newCacheValue = _containsMtom(struct, new LinkedList() {{
                add(struct);
            }}) ? Boolean.TRUE : Boolean.FALSE;
            ANALYZED_CLASSES_CACHE.put(struct, newCacheValue);
            return newCacheValue.booleanValue();
        }
        return cachedValue.booleanValue();
    }

    /**
     * Return <code>true</code> if structure <code>struct</code> contains
     * object implementing {@link org.garnetor.wasp.types.MtomMessageAttachment}.
     * Method is searching recursively to all returning types, class variables, ...
     * @param struct Structure to analyze.
     * @param alreadyAnalyzed Already analyzed classes.
     * @return <code>true</code> if structure <code>struct</code> contains
     * object implementing {@link org.garnetor.wasp.types.MtomMessageAttachment}.
     */
    private static boolean _containsMtom(Class struct, List alreadyAnalyzed) {
        if (struct == null) {
            return false;
        }
        // Marking the class before any check stops recursion when a type refers to itself,
        // directly or through a cycle such as A.b -> B.a -> A.
        alreadyAnalyzed.add(struct);


        if (struct.isPrimitive()) {
            return false;
        }
        // Void.class is not primitive, so the wrapper needs its own check.
        if (void.class.equals(struct) || Void.class.equals(struct)) {
            return false;
        }
        // True for the attachment type itself and any subtype. A declared supertype such as Object
        // does not match, even if it could hold an attachment at runtime.
        if (MtomMessageAttachment.class.isAssignableFrom(struct)) {
            return true;
        }
        // For arrays only the component type is checked here. An array class has no public fields,
        // and its public methods come from Object.
        if(struct.isArray() && !alreadyAnalyzed.contains(struct.getComponentType()) && _containsMtom(struct.getComponentType(), alreadyAnalyzed)) {
            // Clearing is harmless because every enclosing level also returns true right away on
            // this result.
            alreadyAnalyzed.clear();
            return true;
        }

        // getFields returns only public fields, including inherited ones. Non-public fields are
        // never examined.
        Field[] structFields = struct.getFields();

        if (structFields != null && structFields.length > 0) {
            for (int i = 0; i < structFields.length; i++) {
                if (!alreadyAnalyzed.contains(structFields[i].getType()) && _containsMtom(structFields[i].getType(), alreadyAnalyzed)) {
                    alreadyAnalyzed.clear();
                    return true;
                }
            }
        }

        // getMethods includes inherited public methods such as Object.getClass, so the walk also
        // goes into java.lang.Class and the types its methods return. The cache keeps this cost to
        // one walk per class. Only return types are inspected, never parameter types.
        Method[] structMethods = struct.getMethods();
        if (structMethods != null && structMethods.length > 0) {
            for (int i = 0; i < structMethods.length; i++) {
                Method structMethod = structMethods[i];
                if (!alreadyAnalyzed.contains(structMethod.getReturnType()) && _containsMtom(structMethod.getReturnType(), alreadyAnalyzed)) {
                    alreadyAnalyzed.clear();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if given token is xop inlcude element (namespace and local part are correct).
     * @param token Token to check.
     * @return <code>true</code> if given token is xop inlcude element.
     */
    public static boolean isXopInclude(Token token) {
        // Equals is called on the constants, so a token with a null namespace or local name gives
        // false instead of throwing.
        return XOP_NS.equals(token.getNamespace()) && XOP_INCLUDE_LOCAL_PART.equals(token.getLocalName());
    }

    /**
     * Get href attribute value from xop inlcude element. Method assumes that given token
     * is xop include element.
     * @param token Token to use for xop href get.
     * @return Href attribute value from xop inlcude element.
     */
    public static String getXopIncludeHref(Token token) {
        // The empty namespace selects the unprefixed href attribute, which matches
        // XOP_INCLUDE_HREF_ATTR.
        return token.getAttributeValue("", XOP_HREF_LOCAL_PART);
    }

    /**
     * Write xop element to xml stream.
     * @param tokenWriter {@link TokenWriter} used for writting.
     * @param contentId Content id used for xop href. It is prefixed by <code>cid:</code>.
     * @exception IOException Thrown if some error occured while writting to stream.
     */
    public static void writeXopInluclude(TokenWriter tokenWriter, String contentId) throws IOException {
        tokenWriter.enter(XOP_NS, XOP_INCLUDE_LOCAL_PART);
        // The content id is written as given after the scheme. For example, contentId "part1"
        // gives href "cid:part1".
        tokenWriter.writeAttribute("", XOP_HREF_LOCAL_PART, CID_SCHEME + contentId);
        tokenWriter.leave();
    }

    /**
     * Stores the input MTOM attachment registry of the message to current call context.
     * @param message SOAP Message holding the registry.
     */
    public static void setMtomAttachmentRegistryToCallContext(SOAPMessage message) {
        // A message of another type, a missing registry or a missing call context all skip
        // storing, with no error.
        if (!(message instanceof WaspInternalSOAPMessage)) {
            return;
        }
        final WaspInternalSOAPMessage internMsg = (WaspInternalSOAPMessage) message;
        final InputMtomAttachmentRegistry reg = internMsg.getInputMtomAttachmentRegistry();
        if (reg == null) {
            return;
        }

        final CallContext callContext = Current.getCallContext();
        if (callContext == null) {
            return;
        }

        // This assumes the context data map is non-null whenever a call context exists.
        callContext.getContextData().put(MTOM_ATTACHMENT_REGISTRY_KEY, reg);
        // A received MIME package is read as XOP: its xop:Include elements refer to its parts.
        if (message.countAttachments() > 0) {
            callContext.getContextData().put(DOING_MTOM, Boolean.TRUE);
        }
    }

    /**
     * Get {@link MtomAttachmentRegistry} from call context and leave them there.
     * @return {@link MtomAttachmentRegistry} from call context.
     * @throws IllegalStateException if {@link MtomAttachmentRegistry}
     *         has not been inserted to call context.
     */
    public static MtomAttachmentRegistry getMtomAttachmentRegistryFromCallContext() {
        // Unlike the other accessors, this one does not check for a null call context first.
        Object o = Current.getCallContext().getContextData().get(MTOM_ATTACHMENT_REGISTRY_KEY);
        if (o == null) {
            throw new IllegalStateException("No MTOM attachment registry in call context");
        }
        return (MtomAttachmentRegistry) o;
    }

    /**
     * Clean mtom attachment registry from call context.
     */
    public static void cleanMtomAttachmentRegistryFromCallContext() {
        final CallContext callContext = Current.getCallContext();
        if (callContext == null) {
            return;
        }
        callContext.getContextData().remove(MTOM_ATTACHMENT_REGISTRY_KEY);
    }

    /**
     * Check if content type is XOP content type.
     * @param contentType The content type.
     * @return True if content type is XOP content type otherwise false.
     */
    public static boolean isXopContentType(String contentType)
    {
        // The prefix match accepts parameters after the media type, for example
        // "application/xop+xml; charset=UTF-8". The match is case-sensitive.
        return contentType != null && contentType.startsWith(XOP_XML_CONTENT_TYPE);
    }

    /**
     * Possible values of the useMtomXop setting.
     */
    public final static class UseMtomXopValue {
        /**
         * Automatic MTOM mode.
         */
        public static final String AUTO = "auto";

        /**
         * MTOM is always used.
         */
        public static final String ALWAYS = "always";

        /**
         * MTOM is always used, including faults.
         */
        public static final String FAULTS = "always-including-faults";

        /**
         * MTOM is never used.
         */
        public static final String NEVER = "never";
    }
}
