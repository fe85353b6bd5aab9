/*
 * Static helpers turn a HeaderInstanceConfig into header and schema descriptors and convert those
 * into other forms. getHPHeaders maps each header's direction text to a constant and loads its
 * class through the ClassSpace loader. getHPSchemas resolves "resource" locations against the same
 * loader, logs each schema it cannot resolve, and drops it. toQNames pulls out header names, and
 * toBCheaders and toBCschemas copy each descriptor, field by field, into the matching HPInstance
 * type in the same order.
 */
package com.ixretia.wasp.rpc.handler.config;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.xmlrpc.config.HeaderInstanceConfig;
import com.garnetor.xmlrpc.header.HPInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;

public class HandlerConfigHelper {

    /**
     * Shared logger for errors while resolving schemas; the class holds no other state.
     */
    private static Category cat = Category.getCategory("com.ixretia.wasp.rpc.handler.config.HandlerConfigHelper"); 
    
    public static org.garnetor.xmlrpc.header.Header[] getHPHeaders(HeaderInstanceConfig config, ClassSpace classSpace) {
        List ret = new ArrayList();

        HeaderInstanceConfig.Header[] headers = config.getHeaders(); 
        // A null header array gives an empty result rather than an error.
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                
                // Default direction is DIRECTION_INOUT when no direction is given; an empty string
                // gives DIRECTION_NONE, "in" DIRECTION_IN, "out" DIRECTION_OUT, and any other text
                // keeps DIRECTION_INOUT.
                int direction = org.garnetor.xmlrpc.header.Header.DIRECTION_INOUT;
                if (headers[i].getDirection() != null) {
                    if ("".equals(headers[i].getDirection())) {
                        direction = org.garnetor.xmlrpc.header.Header.DIRECTION_NONE;
                    } else if (headers[i].getDirection().equals("in")) {
                        direction = org.garnetor.xmlrpc.header.Header.DIRECTION_IN;
                    } else if (headers[i].getDirection().equals("out")) {
                        direction = org.garnetor.xmlrpc.header.Header.DIRECTION_OUT;
                    }
                } 
                Class clazz = null;
                if (headers[i].getClazz() != null) {
                    try {
                        // Passing true runs the class's static initialisation; if the class is not
                        // found, the stack trace is printed, clazz stays null and the header is
                        // still created.
                        clazz =  Class.forName(headers[i].getClazz(), true , classSpace.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                org.garnetor.xmlrpc.header.Header header = new org.garnetor.xmlrpc.header.Header(headers[i].getQname(), headers[i].getType(), clazz, direction);
                ret.add(header);
            }
        }
        // Result order matches the configured header order.
        return (org.garnetor.xmlrpc.header.Header[]) ret.toArray(new org.garnetor.xmlrpc.header.Header[ret.size()]);
    }

    public static org.garnetor.xmlrpc.header.Schema[] getHPSchemas(HeaderInstanceConfig config, ClassSpace classSpace) {
        // The loader is fetched before the null check on schemas, so classSpace must be non-null
        // even when no schemas are configured.
        ClassLoader cl = classSpace.getClassLoader();
        // locate schema resources in the classpath
        HeaderInstanceConfig.Schema[] schemas = config.getSchemas();
        List ret = new ArrayList();
        if (schemas != null) {
            for (int i = 0; i < schemas.length; i++) {
                String locationURL = schemas[i].getSchemaLocation();
                Endpoint endpoint = null;
                URL url = null;

                try {
                    // A malformed location stops only this schema.
                    endpoint = new Endpoint(locationURL);
                } catch (MalformedURLException e) {
                    // A malformed location skips only this schema; later ones are still processed.
                    cat.error("Invalid schema location: " + locationURL);
                    continue;
                }
                if ("resource".equals(endpoint.getScheme())) {
                    String path = endpoint.getPath();

                    // handle extra (invalid) leading '/'
                    while (path.startsWith("/")) {
                        // ClassLoader resource names take no leading slash, so "/x/y.xsd" becomes
                        // "x/y.xsd" before the lookup.
                        path = path.substring(1);
                    }
                    // getResource returns null when the resource is missing, and the check below
                    // then skips that schema.
                    url = cl.getResource(path);
                }
                // Non-resource schemes never set url, so they also end up here and are skipped.
                if (url == null) {
                    cat.error("Cannot load schema: " + endpoint);
                    continue;
                }

                // The schema keeps the resolved URL in external form, not the configured
                // "resource" location.
                org.garnetor.xmlrpc.header.Schema schema = new org.garnetor.xmlrpc.header.Schema(url.toExternalForm(), schemas[i].getNamespaceURI());
                ret.add(schema);
            }
        }
        return (org.garnetor.xmlrpc.header.Schema[]) ret.toArray(new org.garnetor.xmlrpc.header.Schema[ret.size()]);
    }

    public static QName[] toQNames(org.garnetor.xmlrpc.header.Header[] headers) {
        List ret = new ArrayList();
        for (int i = 0; i < headers.length; i++) {
            ret.add(headers[i].getName());
        }
        // Names keep the order of the input headers.
        return (QName[]) ret.toArray(new QName[0]);
    }

    public static HPInstance.Header[] toBCheaders(org.garnetor.xmlrpc.header.Header[] headers) {

        // The output array has the same length and order as the input.
        HPInstance.Header[] oldHeaders = new HPInstance.Header[headers.length];
        for (int i = 0; i < headers.length; i++) {
            org.garnetor.xmlrpc.header.Header header = headers[i];
            oldHeaders[i] = new HPInstance.Header(header.getName(),
                                                  header.getType(),
                                                  header.getClazz(),
                                                  header.getDirection());
        } 

        return oldHeaders;
    }
    
    public static HPInstance.Schema[] toBCschemas(org.garnetor.xmlrpc.header.Schema[] schemas) {
        // The output array has the same length and order as the input, copying each location and
        // namespace.
        HPInstance.Schema[] oldSchemas = new HPInstance.Schema[schemas.length];
        for (int i = 0; i < schemas.length; i++) {
            org.garnetor.xmlrpc.header.Schema schema = schemas[i];
            oldSchemas[i] = new HPInstance.Schema(schema.getLocation(),
                                                  schema.getNamespace());
        } 
        
        return oldSchemas;
    }    
}
