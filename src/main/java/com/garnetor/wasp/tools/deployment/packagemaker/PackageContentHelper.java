/*
 * Declares the overloads through which deployment tooling turns a description of a web service
 * into a PackageContent, failing with PackageContentException when the input cannot be processed.
 * The description can arrive as a ServiceInfoHolder bean, a raw Map, one or more service class
 * names with an optional endpoint, service name, WSP version QName and style codes, or an existing
 * PackageContent plus an information map. ServiceInfoHolder is the nested mutable carrier that
 * callers fill before handing it to the first overload. The interface fixes no call order; every
 * overload stands alone and each takes the ClassLoader used to resolve the named classes.
 */
package com.garnetor.wasp.tools.deployment.packagemaker;

import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;

import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

/**
 * The interface spawns few different types of methods used for package
 * content preparation using different type of arguments. All of them
 * returns PackageContent object which holds all generated data needed
 * for proceeding with deployment.
 *
 */
public interface PackageContentHelper {

    /**
     * Plain mutable bean with no validation: every setter overwrites its field and every getter
     * returns the stored value, so null or empty strings pass through untouched to whichever
     * implementation reads the holder.
     */
    public class ServiceInfoHolder {
        private String serviceName;
        private String serviceClass;
        private String endpoint;
        private QName serviceInstance;
        private QName serviceProcessing;
        private Definition wsdl;
        private QName wsdlServiceName;
        private String wsdlURI;
        /**
         * Stays true under the no-argument constructor; the full constructor replaces it with its
         * createWSDL argument.
         */
        private boolean createWSDL = true;
        private int protocol = 0;
        /**
         * Neither constructor assigns these two, so they hold -1 until setEncodingStyle or
         * setBindingStyle is called.
         */
        private int encStyle = -1, bidStyle = -1;
        private String attachmentType = null;
        /**
         * Only setValidateMessages writes this field; no constructor takes it, so it stays null
         * unless set.
         */
        private String validateMessages = null;

        public ServiceInfoHolder() {}

        /**
         * Copies its eleven arguments into the matching fields but leaves encStyle, bidStyle and
         * validateMessages at their defaults, so a caller that needs those must call the setters
         * after construction.
         */
        public ServiceInfoHolder(String serviceName,
                                 String serviceClass,
                                 String endpoint,
                                 QName serviceInstance,
                                 QName serviceProcessing,
                                 Definition wsdl,
                                 QName wsdlServiceName,
                                 String wsdlURI,
                                 boolean createWSDL,
                                 int protocol,
                                 String attachmentType) {
            this.serviceName = serviceName;
            this.serviceClass = serviceClass;
            this.endpoint = endpoint;
            this.wsdl = wsdl;
            this.wsdlServiceName = wsdlServiceName;
            this.wsdlURI = wsdlURI;
            this.createWSDL = createWSDL;
            this.serviceInstance = serviceInstance;
            this.serviceProcessing = serviceProcessing;
            this.protocol = protocol;
            this.attachmentType = attachmentType;
        }


        public int getProtocol() {
            return protocol;
        }

        public void setProtocol(int protocol) {
            this.protocol = protocol;
        }

        /**
         * Writes bidStyle; the field name differs from the accessor pair
         * getBindingStyle/setBindingStyle, so search by field when tracing uses.
         */
        public void setBindingStyle(int style) {
            this.bidStyle = style;
        }

        public void setEncodingStyle(int style) {
            this.encStyle = style;
        }

        public int getBindingStyle() {
            return bidStyle;
        }

        public int getEncodingStyle() {
            return encStyle;
        }

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String aServiceName) {
            serviceName = aServiceName;
        }

        /**
         * Returns false only after setCreateWSDL(false) or when the full constructor was given
         * false.
         */
        public boolean isCreateWSDL() {
            return createWSDL;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getServiceClass() {
            return serviceClass;
        }

        public QName getServiceInstance() {
            return serviceInstance;
        }

        public QName getServiceProcessing() {
            return serviceProcessing;
        }

        public Definition getWsdl() {
            return wsdl;
        }

        public QName getWsdlServiceName() {
            return wsdlServiceName;
        }

        public String getWsdlURI() {
            return wsdlURI;
        }


        public void setWsdlServiceName(QName wsdlServiceName) {
            this.wsdlServiceName = wsdlServiceName;
        }

        public void setWsdlURI(String wsdlURI) {
            this.wsdlURI = wsdlURI;
        }

        /**
         * Stores the Definition reference alone; wsdlURI and wsdlServiceName are independent
         * fields and are not derived from or checked against it.
         */
        public void setWsdl(Definition wsdl) {
            this.wsdl = wsdl;
        }

        public void setCreateWSDL(boolean createWSDL) {
            this.createWSDL = createWSDL;
        }

        public void setEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        public void setServiceClass(String serviceClass) {
            this.serviceClass = serviceClass;
        }

        public void setServiceInstance(QName serviceInstance) {
            this.serviceInstance = serviceInstance;
        }

        public void setServiceProcessing(QName serviceProcessing) {
            this.serviceProcessing = serviceProcessing;
        }

        public String getAttachmentType() {
            return attachmentType;
        }

        public void setAttachmentType(String attachmentType) {
            this.attachmentType = attachmentType;
        }

        public String getValidateMessages() {
            return validateMessages;
        }

        /**
         * The value is stored exactly as passed, without checking which strings are accepted.
         */
        public void setValidateMessages(String direction) {
            this.validateMessages = direction;
        }
    }

    /**
     * Returns PackageContent object
     *
     * @param info        - service information
     * @param classLoader current classloadre
     * @param wspversion  - version of many different things
     * @return PackageContent instance
     */
    public PackageContent preparePackageContent(ServiceInfoHolder info,
                                                ClassLoader classLoader,
                                                QName wspversion)
            throws PackageContentException;

    /**
     * Takes the service settings as an untyped Map; this interface defines no keys, so their
     * meaning rests entirely with the implementation.
     */
    public PackageContent preparePackageContent(Map map,
                                                ClassLoader classLoader,
                                                QName wspversion)
            throws PackageContentException;


    /**
     * Smallest overload: only the class name and loader, so endpoint, service name, WSDL and
     * styles are left for the implementation to decide.
     */
    public PackageContent preparePackageContent(
            String serviceClass,
            ClassLoader classLoader)
            throws PackageContentException;


    public PackageContent preparePackageContent(
            String serviceClass, String endpoint,
            ClassLoader classLoader)
            throws PackageContentException;

    /**
     * The two int codes are the same kind of value as ServiceInfoHolder's encoding and binding
     * style setters.
     */
    public PackageContent preparePackageContent(
            String serviceClass, String endpoint,
            ClassLoader classLoader, int encodingStyle, int bindingStyle)
            throws PackageContentException;

    public PackageContent preparePackageContent(
            String serviceClass, String endpoint,
            ClassLoader classLoader, QName wspversion)
            throws PackageContentException;


    public PackageContent preparePackageContent(
            String serviceClass, String endpoint,
            ClassLoader classLoader, QName wspversion,
            int encodingStyle, int bindingStyle)
            throws PackageContentException;


    /**
     * Accepts several service classes that share one endpoint, producing a single PackageContent
     * for all of them.
     */
    public PackageContent preparePackageContent(
            String[] serviceClasses, String endpoint,
            ClassLoader classLoader)
            throws PackageContentException;


    /**
     * Adds an explicit serviceName for the combined service built from the class array.
     */
    public PackageContent preparePackageContent(
            String[] serviceClasses, String endpoint, String serviceName,
            ClassLoader classLoader)
            throws PackageContentException;

    public PackageContent preparePackageContent(
            String[] serviceClasses, String endpoint, String serviceName,
            ClassLoader classLoader, int encodingStyle, int bindingStyle)
            throws PackageContentException;


    public PackageContent preparePackageContent(
            String[] serviceClasses, String endpoint, String serviceName,
            ClassLoader classLoader, QName wspversion)
            throws PackageContentException;


    public PackageContent preparePackageContent(
            String[] serviceClasses, String endpoint, String serviceName,
            ClassLoader classLoader, QName wspversion,
            int encodingStyle, int bindingStyle)
            throws PackageContentException;

    /**
     * From here on, each overload takes an existing PackageContent together with an information
     * map; the interface does not say whether pc itself is filled in and returned or a new object
     * is built.
     */
    public PackageContent preparePackageContent(
            PackageContent pc,
            Map information,
            ClassLoader classLoader
    ) throws PackageContentException;

    /**
     * The createWSDL flag plays the same role as ServiceInfoHolder.isCreateWSDL.
     */
    public PackageContent preparePackageContent(
            PackageContent pc,
            Map information,
            ClassLoader classLoader,
            boolean createWSDL)
            throws PackageContentException;

    public PackageContent preparePackageContent(
            PackageContent pc,
            Map information,
            ClassLoader classLoader,
            QName wspversion,
            boolean createWSDL)
            throws PackageContentException;

    public PackageContent preparePackageContent(
            PackageContent pc,
            Map information,
            ClassLoader classLoader,
            QName wspversion, boolean createWSDL,
            int encodingStyle, int bindingStyle
    ) throws PackageContentException;


    /**
     * Widest overload of the pc-and-map family and the only one in it that also takes protocol and
     * attachmentStyle, matching ServiceInfoHolder's protocol and attachmentType.
     */
    public PackageContent preparePackageContent(
            PackageContent pc,
            Map information,
            ClassLoader classLoader,
            QName wspversion, boolean createWSDL,
            int encodingStyle, int bindingStyle,
            int protocol,
            String attachmentStyle
    ) throws PackageContentException;

    /**
     * Same inputs as the createWSDL variant above but without that flag, so whether a WSDL is
     * created is left to the implementation.
     */
    public PackageContent preparePackageContent(
            PackageContent pc,
            Map information,
            ClassLoader classLoader,
            QName wspversion
    ) throws PackageContentException;


}
