package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.JavaFileContentItem;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents one java class: its class file (*.class), the class files of its inner
 * classes and optionally its java source (*.java) from the same directory.
**/
public class JavaFileContentItemImpl implements JavaFileContentItem, ContentItem
{
    private String path;
    private String pathPrefix;
    private String pathToRoot;
    private String className;
    private boolean addSource;

    /**
     * Default constructor.
     **/
    public JavaFileContentItemImpl()
    {
    }

    public JavaFileContentItemImpl(String prefix, String rootPath)
    {
        this.pathPrefix = prefix;
        pathToRoot = rootPath;
    }

    /**
     * Constructor.
     *
     * @param rootPath             Root path to sources, if used as relative.
     * @param prefix               Destination path in package for all contents.
     * @param clsname              Java class name (e.g. java.lang.Object).
     * @param src                  If add also *.java file.
     **/
    public JavaFileContentItemImpl(String prefix,
                                   String rootPath,
                                   String clsname,
                                   boolean src)
    {
        pathPrefix = prefix;
        pathToRoot = rootPath;
        className = clsname;
        addSource = src;
    }

    /**
     * Force to expand its content to real content. E.g., for FileContentItem there can be wildcard
     * and set all matched files, for class path, set all files from classpath;..
     *
     * @param resourcesToPackage is content to add.
     * @param foundPathsToAdd is Set of Strings, where keys are all paths which have ClassResourceContentItem.
    **/
    public void expand(java.util.Vector resourcesToPackage,
                       java.util.Set foundPathsToAdd) throws java.io.IOException
    {
        String classDirToRoot;
        String classFileToRoot;

        String packagePath;
        String classNameOfClass;

        // The split is at the last dot. For example, "a.b.C" gives package "a.b" and class "C",
        // while a name without a dot gives an empty package.
        int pos = className.lastIndexOf('.');
        if (pos != -1)
        {
            // there is some package
            packagePath = className.substring(0,pos);
            classNameOfClass = className.substring(pos+1);
        }
        else
        {
            // no package;
            packagePath = "";
            classNameOfClass = className;
        }

        // form path to root for this class
        if (pathToRoot.endsWith("/")) // normalize path to root
            pathToRoot = pathToRoot.substring(0,pathToRoot.length()-1);

        // With root "src/" and class a.b.C, this gives "src" + sep + "a" + sep + "b". With an
        // empty package, it ends in the separator, which the next branch handles.
        classDirToRoot  = pathToRoot.replace('/',File.separatorChar)+File.separatorChar+packagePath.replace('.',File.separatorChar);

        // This value is computed but not used further on.
        classFileToRoot = packagePath.replace('.',File.separatorChar);

        // create path to classes in filesystem
        String pathToClass;

        // get full path to class
        if (!classDirToRoot.endsWith(File.separator))
        {
            pathToClass = classDirToRoot+File.separatorChar+classNameOfClass+".class";
        }
        else
        {
            pathToClass = classDirToRoot+classNameOfClass+".class";
        }

        // Fails early if the main class file is absent, even when inclusions would match only
        // inner classes or the source.
        if (!(new File(pathToClass).exists()))
        {
            throw new IOException("Cannot find class file: "+pathToClass);
        }

        // Excludes editor backup files that end in a tilde.
        String exclusions = "*~";
        String inclusions;

        // The pattern "C$*" picks up the inner and anonymous class files compiled next to C.
        if (addSource)
            inclusions = classNameOfClass+".class,"+classNameOfClass+".java,"+classNameOfClass+"$*";
        else
            inclusions = classNameOfClass+".class,"+classNameOfClass+"$*";


        // The package path is passed with forward slashes because it names the location inside the
        // archive, not on disk.
        FileContentItemImpl file = new FileContentItemImpl(classDirToRoot,
                                                           pathPrefix,
                                                           packagePath.replace('.','/'),
                                                           exclusions,
                                                           inclusions,
                                                           false);
        // Resets the prefix after construction so only the prefix is applied, with no suffix
        // appended to it.
        file.setPathPrefixInPackage(pathPrefix); // set path prefix only, no add suffix
        file.expand(resourcesToPackage,foundPathsToAdd);
    }

    public boolean getAddSource(){return addSource;}
    public String getClassName(){return className;}
    public String getPathInPackage() { return path;}
    public String getPathPrefixInPackage() { return pathPrefix;}
    public String getPathToRoot(){return pathToRoot;}
    /**
     * This type string is returned as written here, with its exact capitalization.
     */
    public String getType(){return "JavaFileCOntentItem";}
    public void setPathPrefixInPackage(String pathPrefix){this.pathPrefix = pathPrefix;}

    /**
     * This writes its content to XML element.
     *
     * @param doc XML document where create element.
     * @return created element.
     **/
    public Element writeToXML(Document doc)
    {
        Element elem = doc.createElement("javaFileContentItem");

        // path is never set by any constructor, so this passes null unless a subclass assigns it.
        elem.setAttribute("path",path);
        elem.setAttribute("pathPrefix",pathPrefix);
        elem.setAttribute("pathToRoot",pathToRoot);
        elem.setAttribute("className",className);
        // addSource is always written explicitly, so readXML never has to rely on its default.
        if (addSource)
        {
            elem.setAttribute("addSource","true");
        }
        else
        {
            elem.setAttribute("addSource","false");
        }

        return elem;
    }
}
