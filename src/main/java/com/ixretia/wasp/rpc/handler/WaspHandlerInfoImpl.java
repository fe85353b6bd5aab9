/*
 * Extends WaspHandlerInfo with per-handler metadata: an instance name, a direction, whether the
 * message body is needed, an optional handler instance, and header descriptors keyed by QName
 * along with their schemas. Every constructor ends in the (Class, QName[]) one, which creates the
 * property-change support and a default instance name. The HeaderProcessor constructor also wraps
 * the processor in an HPAdaptor. Only setDirection, setHandlerClass and setHeaders notify
 * registered listeners. A Configurable is kept in the inherited handler config map under a private
 * key.
 */
package com.ixretia.wasp.rpc.handler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.header.Header;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.garnetor.xmlrpc.header.Schema;
import org.ixretia.wasp.handler.WaspHandlerInfo;

public class WaspHandlerInfoImpl extends WaspHandlerInfo {

    /**
     * Property name carried by the event that setDirection fires; listeners compare against it.
     */
    public static final String PROPERTY_DIRECTION = "direction.property";
    
    /**
     * Property name carried by the event that setHandlerClass fires.
     */
    public static final String PROPERTY_CLASS = "class.property";

    /**
     * Property name carried by the event that setHeaders fires.
     */
    public static final String PROPERTY_HEADERS = "headers.property";

    /**
     * name of this handler instance
     */
    private String instanceName;
    
    /**
     * property change support for this handler
     */
    private PropertyChangeSupport propChangeSupport;
    
    /**
     * flag to set whether the handler needs a body of the message.
     */
    private boolean needsBody = false;
     
    /**
     * map of the headers for the information about headers
     */
    private Map qNameToHeader = new HashMap();   
    
    /**
     * set of schemas needed by headers used by this handler
     */
    private Set waspSchemas = new HashSet();    
    
    /**
     * Name of HandlerConfig's property holding Configurable instance.
     *
     */
    private static final String HANDLER_CONFIGURABLE = "handler.configurable";

    
    /**
     * Direction of handler. Default is DIRECTION_ALL.
     */
    private int direction = WaspHandlerInfo.DIRECTION_ALL;
    
    /**
     * Instance of handler implementation.
     */
    private javax.xml.rpc.handler.Handler handlerInstance = null;
  
    /**
     * Only the instance's class is used, so getHandlerInstance still returns null after this
     * constructor.
     */
    public WaspHandlerInfoImpl(Handler instance) {
        this(instance.getClass());
    }
    
    public WaspHandlerInfoImpl(Class handlerClass) {
        this(handlerClass, new QName[0]);
    }
    
    public WaspHandlerInfoImpl(Handler instance, QName[] headers) {
        this(instance.getClass(), headers);
    }
    
    public WaspHandlerInfoImpl(HeaderProcessor hpInstance, boolean needsBody) {
        // Looks up the HPAdaptor class on first use and caches it in the static field, so later
        // calls skip the lookup; a missing class surfaces as NoClassDefFoundError.
        this(hpAdaptorClass == null ? (hpAdaptorClass = classForName("com.ixretia.wasp.rpc.handler.HPAdaptor")): hpAdaptorClass);
        this.needsBody = needsBody;
        // The adaptor gets both the processor and this info object, so it can read settings such
        // as needsBody and the headers.
        this.handlerInstance = new HPAdaptor(hpInstance, this);
    }

    public WaspHandlerInfoImpl(HandlerInfo info) {
        // The handler config is set after the chained constructor returns, so the map from info
        // replaces the one the superclass set up.
        this(info.getHandlerClass(), info.getHeaders());        
        this.setHandlerConfig(info.getHandlerConfig());
    }
    
    public WaspHandlerInfoImpl(Class handlerClass, QName[] headers) {
        super(handlerClass, headers);  
        this.propChangeSupport = new PropertyChangeSupport(this);
        // Keeps any name already present, otherwise uses the class's toString; for a class
        // com.x.MyHandler the name becomes "class com.x.MyHandler".
        this.instanceName = (this.instanceName != null) ? this.instanceName : handlerClass.toString();
    }
    
    public org.garnetor.xmlrpc.header.Header[] getWASPHeaders() {
        // Entries come back in HashMap order, not in the order they were added.
        return (org.garnetor.xmlrpc.header.Header[])qNameToHeader.values().toArray(new Header[0]);
    }
    
    public void setWASPHeaders(Header[] headers, Schema[] schemas) {
        for (int i = 0; i < headers.length; i++) {
            // Headers are keyed by name, so a later header with the same QName replaces the
            // earlier one.
            qNameToHeader.put(headers[i].getName(), headers[i]);
        }
        // Adds to the existing schemas rather than replacing them, and the HashSet drops schemas
        // that are equal to ones already held.
        waspSchemas.addAll(Arrays.asList(schemas));
    }   
    
    public Schema[] getSchemas() {
        return (Schema[])waspSchemas.toArray(new Schema[0]);
    }
    
    public String getInstanceName() {
        return this.instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }
    
    /**
     * API method that returns true when the handler needs the body of the message.
     * @return true if the body is needed.
     */
    public boolean isNeedsBody() {
        return this.needsBody;
    }
    
    /**
     * API to set body necessity.
     * @param needsBody body is needed when true
     */
    public void setNeedsBody(boolean needsBody) {
        this.needsBody = needsBody;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propChangeSupport.addPropertyChangeListener(listener);
    }    
    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propChangeSupport.removePropertyChangeListener(listener);
    }

    public void setDirection(int direction) {
        this.direction = direction;
        // PropertyChangeSupport skips events whose old and new values are equal and non-null, and
        // the old value is always 0, so setting a direction of 0 notifies no one.
        propChangeSupport.firePropertyChange(
            new PropertyChangeEvent(
                this, PROPERTY_DIRECTION, new Integer(0), new Integer(direction)));        
    }
    
    public void setHandlerClass(Class handlerClass) {
        super.setHandlerClass(handlerClass);
        // The old value is null, so this event is fired on every call.
        propChangeSupport.firePropertyChange(
            new PropertyChangeEvent(this, PROPERTY_CLASS, null, handlerClass));
    }
    
    public void setHeaders(QName[] headers) {
        super.setHeaders(headers);
        propChangeSupport.firePropertyChange(
            new PropertyChangeEvent(this, PROPERTY_HEADERS, null, headers));
    }

    public void setHeaderSchema(QName header, Class headerClass) {
        // The header direction is fixed from the current handler direction, so a later
        // setDirection does not change headers that are already stored.
        org.garnetor.xmlrpc.header.Header waspHeader = new org.garnetor.xmlrpc.header.Header(header, headerClass, toHeaderDirection(this.direction));
        qNameToHeader.put(header, waspHeader);
    }    

    public Class getHeaderSchema(QName header) {
        org.garnetor.xmlrpc.header.Header waspHeader = (org.garnetor.xmlrpc.header.Header)qNameToHeader.get(header);
        Class clazz = null;
        if (waspHeader != null) {
            clazz = waspHeader.getClazz();
        } 
        // Null both when no header is stored under that QName and when the stored header has no
        // class.
        return clazz;
    }
    
    public int getDirection() {
        return this.direction;
    }   

    public Configurable getConfiguration() {
        // Returns null if no Configurable has been stored; the cast fails if something else was
        // put under the same key.
        return (Configurable)getHandlerConfig().get(HANDLER_CONFIGURABLE);
    }
    
    public void setConfiguration(Configurable config) {
        getHandlerConfig().put(HANDLER_CONFIGURABLE, config);
    }   
    
    public Handler getHandlerInstance() {
        return this.handlerInstance;
    }
    
    public void setHandlerInstance(Handler handlerInstance) {
        this.handlerInstance = handlerInstance;
    }
   
    /**
     * Maps handler direction DIRECTION_ALL to header direction DIRECTION_INOUT, and DIRECTION_IN
     * and DIRECTION_OUT to their header counterparts; any other value gives 0.
     */
    private int toHeaderDirection(int handlerDirection) {
        int ret = 0;
        if (handlerDirection == WaspHandlerInfo.DIRECTION_ALL) {
            ret = Header.DIRECTION_INOUT;
        } else if (handlerDirection == WaspHandlerInfo.DIRECTION_IN) {
            ret = Header.DIRECTION_IN;
        } else if (handlerDirection == WaspHandlerInfo.DIRECTION_OUT) {
            ret = Header.DIRECTION_OUT;
        }
        return ret;
    }    
    
    /**
     * cached HPAdaptor class
     */
    static Class hpAdaptorClass;
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error, so callers such as the HeaderProcessor
            // constructor need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
    
}
