/*
 * Turns targets into endpoint URL strings, resolving relative targets against a parent
 * descriptor's location, and opens targets for reading through an Endpoint GET connection.
 * Resolving by QName always yields null.
 */
package com.ixretia.wasp.dd;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.xml.namespace.QName;

import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Loader;

public class UriLoader implements Loader {

    public String resolve(DeploymentDescriptor parentDD, QName name) {
        return null;
    }

    /**
     * Returns null instead of throwing when the target is malformed or Endpoint reports no handler
     * for the resulting address.
     */
    public String resolve(DeploymentDescriptor parentDD, String relativeTarget) {
        try {
            Endpoint ep;
            if (parentDD == null || parentDD.getLocation() == null) {
                ep = new Endpoint(relativeTarget);
            } else {
                // The parent's location becomes the base endpoint that the relative target is
                // combined with.
                ep = new Endpoint(new Endpoint(parentDD.getLocation()), relativeTarget);
            }
            if (ep.hasHandler()) {
                return ep.toExternalForm();
            }
        } catch (MalformedURLException exception) {
            // pass through
        }
        return null;
    }

    public InputStream load(DeploymentDescriptor parentDD, String target) throws DeploymentException {
        try {
            // parentDD is not used here; the target is handed to Endpoint exactly as given.
            Endpoint ep = new Endpoint(target);
            return ep.newConnection(TransportMethod.GET).getInputMessage();
        } catch (IOException e) {
            throw new DeploymentException(e);
        }
    }
}
