package com.ixretia.wasp.webservice;

/**
 * This class generates unique transient instance names because these names are used as the keys in maps.
 */
public class InstanceNameGenerator {
    
    public final static String INSTANCE_NAME_PREFIX = "WASP.transientInstanceName";
    /**
     * Shared counter, incremented only while locked on the prefix constant.
     */
    private static int instanceCount = 0;
    
    
    public static String generateName(Object object) {
        return generateName(object.getClass());
    }
    
    
    public static String generateName(Class clazz) {
        return generateName(clazz.getName());
    }
    
    
    public static String generateName(String objectName) {
        synchronized(INSTANCE_NAME_PREFIX) {
            // The counter makes each name unique within this class loader, for example
            // "WASP.transientInstanceName_Foo_0", then "_1".
            return INSTANCE_NAME_PREFIX + "_" + objectName + "_" + (instanceCount++);
        }
    }
}
