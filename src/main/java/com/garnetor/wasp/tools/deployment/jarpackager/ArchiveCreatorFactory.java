/*
 * Factory interface whose create method supplies an ArchiveCreator for building jar archives.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface ArchiveCreatorFactory
{
    ArchiveCreator create();
}
