package com.garnetor.wasp.tools.deployment.jarpackager;

import javax.wsdl.Definition;

/**
 * Represents source content of a <code><font face="Courier">PackageContent</font></code>:
 * a WSDL definition.
 *
 *
 * @see com.garnetor.wasp.tools.deployment.jarpackager.PackageContent
 * @see com.garnetor.wasp.tools.deployment.jarpackager.PackageCreator
 */
public interface DefinitionContentItem extends ContentItem
{
    /**
     * Returns WSDL Definition that will be included in package.
     * @return definition
     */
    public Definition getDefinition();
}
