/*
 * Loads a deployment descriptor from a file path and picks one Processing out of it. The
 * path-based overloads build the descriptor with a Builder from the package repository held in the
 * shared Context, or a new Builder when the repository has none. They then hand the descriptor to
 * the overload that picks by name. Each failure surfaces as DeploymentException.
 */
package com.garnetor.wasp.tools.common.util;

import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Map;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Processing;

/**
 * Util for working with Deployment Descriptors.
 */
public final class DDUtil {

    /**
     * With no name given, this succeeds only when the map holds exactly one Processing; zero or
     * two entries both throw, with msg placed in the message.
     */
    public static Processing parseDDFile(DeploymentDescriptor descriptor, String processingName, String msg) throws DeploymentException {
        Map processings = descriptor.getProcessings();
        if (processingName == null) {
            if (processings.size() == 1) return (Processing) processings.values().iterator().next();
            else throw new DeploymentException("Please, specify a Processing " + msg + ". There are many Processings in the Descriptor, " +
                                               "don't know which one to choose.");
        } else {
            // An unknown name throws rather than returning null.
            Processing processing = (Processing) processings.get(processingName);
            if (processing != null) return processing;
            else throw new DeploymentException("Processing \"" + processingName + "\" doesn't exist.");
        }
    }

    public static Processing parseDDFile(String ddFilePath, String processingName, String msg) throws DeploymentException {
        DeploymentDescriptor descriptor = parseDDFile(ddFilePath);
        return parseDDFile(descriptor, processingName, msg);
    }

    public static Processing parseDDFile(String ddFilePath, String processingName) throws DeploymentException {
        DeploymentDescriptor descriptor = parseDDFile(ddFilePath);
        // Passes an empty msg, so the error text has no added context.
        return parseDDFile(descriptor, processingName, "");
    }

    public static DeploymentDescriptor parseDDFile(String ddFilePath) throws DeploymentException {
        try {
            PackageRepositoryImpl manager = (PackageRepositoryImpl) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
            // The resolving mode set below also changes a Builder reused from the repository, not
            // only a newly created one.
            Builder builder = manager.getContextBuilder("");
            if (builder == null) {
                // create common Builder
                builder = Builder.createBuilder();
            }
            builder.setResolvingMode(Builder.RESOLVE_ACCESSIBLE);
            // Resolves a relative path against the working directory and gives the Builder the
            // file's URL string.
            return builder.read((new File(ddFilePath)).toURL().toExternalForm());
        } catch (MalformedURLException e) {
            throw new DeploymentException(e);
        }
    }
}
