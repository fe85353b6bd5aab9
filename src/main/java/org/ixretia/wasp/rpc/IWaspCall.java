/*
 * Extends the client call contract with setup hooks used before invocation: a pool, a service
 * client with an optional operation name or method info, a release flag and a schema.
 */
package org.ixretia.wasp.rpc;

import com.garnetor.util.Pool;

import javax.xml.namespace.QName;

import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.schema.Schema;
import org.ixretia.wasp.webservice.ServiceClient;

public interface IWaspCall extends WaspCall
{
    void setPool(Pool pool);

    void init(ServiceClient serviceClient);

    void init(ServiceClient serviceClient, QName operation);

    void init(ServiceClient serviceClient, SOAPMethodInfo method);

    void setServiceCient(ServiceClient serviceClient);

    void setRelease(boolean release);

    Schema getSchema();

    void setSchema(Schema schema);
}
