/*
 * Factory building DefinitionContentItem objects from a package path, WSDL Definition and path
 * prefix.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

import javax.wsdl.Definition;

public interface DefinitionContentItemFactory  extends ContentItemFactory
{
    public DefinitionContentItem create(String pathInPackage, Definition def, String pathPrefix);

}
