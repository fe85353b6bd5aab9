package com.garnetor.transport.mime;

public class MimeUtils {

    private static long boundaryCounter = 0;
    
    static Class mimeUtilsClass; // for synchronization

    /**
     * Generates a boundary string for MIME multipart.
     * 
     * @return a boundary string, unique in the current JVM
     */
    public static String generateMultipartBoundary()
    {
        StringBuffer boundary = new StringBuffer(70);
        boundary.append("----------MULTIPART_BOUNDARY_");
        
        // Millisecond time separates boundaries across JVM runs; the counter below separates calls
        // made within the same millisecond.
        boundary.append(Long.toHexString(System.currentTimeMillis()));
        
        // The class object is fetched lazily by name and cached, so every caller locks the same
        // monitor around the shared counter.
        synchronized (
            (mimeUtilsClass == null)
            ? (mimeUtilsClass = loadClass("com.garnetor.transport.mime.MimeUtils"))
            : mimeUtilsClass
        ) {
            boundaryCounter++;
            // The counter wraps to zero before reaching Long.MAX_VALUE, so its hex form never
            // grows past 16 digits.
            if (boundaryCounter == Long.MAX_VALUE)
                boundaryCounter = 0;
            boundary.append(Long.toHexString(boundaryCounter));
        }
        boundary.append("----------");
        return boundary.toString();
    }
    
    /**
     * Loads a class.
     * 
     * @param name the class name
     * 
     * @return the class loaded
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
