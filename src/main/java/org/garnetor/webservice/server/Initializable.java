package org.garnetor.webservice.server;

/**
 * A service implementation told of its context when its instance is created
 * and of its end when the instance is destroyed.
 */
public interface Initializable {

    /**
     * Receives the context of the newly created service instance.
     */
    public void init(WebServiceContext context);

    /**
     * Called when that service instance is destroyed.
     */
    public void destroy();
}
