package org.ixretia.wasp.rpc;

import javax.xml.namespace.QName;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * WaspCall object creation factory.
 *
 */
public abstract class WaspCallFactory
{

    /**
     * Created once at class load; every newInstance call returns this same shared factory.
     */
    private static WaspCallFactory instance;

    static  {
        // The implementation is loaded by name, so it must be on the classpath with a public
        // no-argument constructor.
        try {
            instance = (WaspCallFactory) Class.forName(
                    "com.ixretia.wasp.rpc.WaspCallFactoryImpl").newInstance();
        }
        catch (Exception e) {
            // Any load failure aborts class initialization; later use of this class then fails
            // with NoClassDefFoundError.
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Return an instance of WaspCallFactory
     *
     */
    public static WaspCallFactory newInstance()
    {
        // Never null once the class has initialized, since the initializer throws on failure.
        return instance;
    }

    /**
     * Create a call for ServiceClient
     *
     * @param serviceCient service client
     *
     * @return WaspCall
     */
    public abstract WaspCall createWaspCall(ServiceClient serviceCient);

    /**
     * Create a call for ServiceClient and SOAPMethodInfo
     *
     * @param serviceCient service client
     * @param method contains operation info
     *
     * @return WaspCall
     */
    public abstract WaspCall createWaspCall(ServiceClient serviceCient,
                                            SOAPMethodInfo method);

    /**
     * Create a call for ServiceClient and operation
     *
     * @param serviceCient service client
     * @param operation operation QName
     *
     * @return WaspCall
     */
    public abstract WaspCall createWaspCall(ServiceClient serviceCient,
                                            QName operation);

}
