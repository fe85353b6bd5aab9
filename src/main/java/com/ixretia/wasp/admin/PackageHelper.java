/*
 * Handles packages kept as folders or jars with a WASP-INF layout. It picks names that are free as
 * both folder and jar, packs a folder tree into a JarOutputStream, and unpacks a jar or copies a
 * folder into a target directory. In timestamp mode, unpack and copyDir record the target path of
 * every source file in a set while writing. updateDirectory then deletes anything under the target
 * that is not in that set, except paths ending in wasp.xml or wasp.cache. The class also renames
 * descriptors to their cache names, derives a package's context from descriptor URLs, resolves the
 * application directory from the configuration, and coordinates processes through numbered
 * "lock.<n>" files, taken with lock and released with unlock.
 */
package com.ixretia.wasp.admin;

import com.garnetor.debug.Category;
import com.ixretia.wasp.PreferencesConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.config.IConfigurator;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;

public class PackageHelper {

    private static final Category log = Category.getCategory(PackageHelper.class.getName());

    /**
     * File-system forms of the WASP-INF paths, joined with the platform separator for use with
     * java.io.File; the *_URL_PATH constants hold the same paths with '/' for jar entries and
     * URLs, and the *_FILE_NAME constants hold the bare names that renameToCache matches.
     */
    public static final String DD_FILE_PATH =
        new StringBuffer().append("WASP-INF").append(File.separator).append("package.xml").toString();

    public static final String DD_CACHE_FILE_PATH =
        new StringBuffer().append("WASP-INF").append(File.separator).append("package.cache").toString();

    public static final String DD_IGNORE_FILE_PATH =
        new StringBuffer().append("WASP-INF").append(File.separator).append("package.ignore").toString();

    public static final String DD_URL_PATH = "WASP-INF/package.xml";

    public static final String DD_CACHE_URL_PATH = "WASP-INF/package.cache";

    public static final String DD_FILE_NAME = "package.xml";

    public static final String DD_CACHE_FILE_NAME = "package.cache";

    public static final String WASP_CONFIG_FILE_PATH =
        new StringBuffer().append("WASP-INF").append(File.separator).append("wasp.xml").toString();

    public static final String WASP_CACHE_CONFIG_FILE_PATH =
        new StringBuffer().append("WASP-INF").append(File.separator).append("wasp.cache").toString();

    public static final String WASP_IGNORE_CONFIG_FILE_PATH =
        new StringBuffer().append("WASP-INF").append(File.separator).append("wasp.ignore").toString();

    public static final String WASP_CONFIG_URL_PATH = "WASP-INF/wasp.xml";

    public static final String WASP_CONFIG_FILE_NAME = "wasp.xml";

    public static final String WASP_CACHE_CONFIG_FILE_NAME = "wasp.cache";

    public static final String WASP_CLASSES_FILE_PATH =
        new StringBuffer().append("WASP-INF").append(File.separator).append("classes").toString();

    public static final String WASP_CLASSES_URL_PATH = "WASP-INF/classes";

    public static final String WASP_LIB_FILE_PATH =
        new StringBuffer().append("WASP-INF").append(File.separator).append("lib").toString();

    public static final String WASP_LIB_URL_PATH = "WASP-INF/lib";

    public static final String WASP_WSDL_FILE_PATH =
        new StringBuffer().append("WASP-INF").append(File.separator).append("wsdl").toString();

    public static final String WASP_WSDL_URL_PATH = "WASP-INF/wsdl";

    public static final String WASP_INF_URL_PATH = "WASP-INF/";

    public static final String POLICY_FILE_PATH =
        new StringBuffer().append("WASP-INF").append(File.separator).append("policy.xml").toString();

    public static final String POLICY_URL_PATH = "WASP-INF/policy.xml";

    public static final String PACKAGE_REPOSITORY_MODULE_NAME = "PackageRepository";

    public static final String CLIENT_LOCK_FILE_NAME = "lock";

    /**
     * Together with STEP_TIME_WAIT this bounds each polling loop to 60000 / 10 = 6000 sleeps of 10
     * ms.
     */
    private static final int MAX_TIME_WAIT = 60000; //1 min

    private static final int STEP_TIME_WAIT = 10; //10 ms

    public static final String CLIENT_CACHE_LOCK = "ClientCacheLock";

    public static String newName(String directory, String packageName) throws FileNotFoundException, IOException {
        return PackageHelper.newName(new File(directory), packageName);
    }

    /**
     * Probes dir for both a subdirectory and a ".jar" file of the candidate name, since a package
     * may be stored either way. The counter is appended to the original name each time, not to the
     * last candidate: with "svc" and "svc1" taken, it tries "svc1", then "svc2", and returns
     * "svc2". Nothing is created, so the name is only free at the moment of the check.
     */
    public static String newName(File dir, String packageName) throws FileNotFoundException, IOException {

        if (dir.exists() == false) {
            throw new FileNotFoundException(new StringBuffer().append("").append(dir).append(" wasn't found").toString());
        }

        if (dir.isDirectory() == false) {
            throw new FileNotFoundException(new StringBuffer().append("").append(dir).append(" isn't directory").toString());
        }

        String itemName = packageName;
        File dirItem = new File(dir, itemName);
        File jarItem = new File(dir, new StringBuffer().append(itemName).append(".jar").toString());

        int counter = 1;
        while (dirItem.exists() || jarItem.exists()) {
            itemName = new StringBuffer().append(packageName).append(Integer.toString(counter)).toString();
            dirItem = new File(dir, itemName);
            jarItem = new File(dir, new StringBuffer().append(itemName).append(".jar").toString());
            counter++;
        }

        return itemName;
    }

    /**
     * Same search as the single-directory form, but a candidate must be free as both folder and
     * jar in both directories, so the result can be used in either.
     */
    public static String newName(File dir1, File dir2, String packageName) throws FileNotFoundException, IOException {

        if (dir1.exists() == false || dir2.exists() == false) {
            throw new FileNotFoundException(new StringBuffer().append("").append(dir1).append(" or ").append(dir2).append(" wasn't found").toString());
        }

        if (dir1.isDirectory() == false || dir2.isDirectory() == false) {
            throw new FileNotFoundException(new StringBuffer().append("").append(dir1).append(" or ").append(dir2).append(" isn't directory").toString());
        }

        String itemName = packageName;
        File dir1Item = new File(dir1, itemName);
        File jar1Item = new File(dir1, new StringBuffer().append(itemName).append(".jar").toString());
        File dir2Item = new File(dir2, itemName);
        File jar2Item = new File(dir2, new StringBuffer().append(itemName).append(".jar").toString());

        int counter = 1;
        while (dir1Item.exists()
            || jar1Item.exists()
            || dir2Item.exists()
            || jar2Item.exists()) {
            itemName = new StringBuffer().append(packageName).append(Integer.toString(counter)).toString();
            dir1Item = new File(dir1, itemName);
            jar1Item = new File(dir1, new StringBuffer().append(itemName).append(".jar").toString());
            dir2Item = new File(dir2, itemName);
            jar2Item = new File(dir2, new StringBuffer().append(itemName).append(".jar").toString());
            counter++;
        }

        return itemName;
    }

    public static void pack(String fromDirectory, JarOutputStream toStream, String[] excludeEntries) throws FileNotFoundException, IOException {
        PackageHelper.pack(new File(fromDirectory), toStream, excludeEntries);
    }

    /**
     * Checks that the source is an existing directory, then starts the recursion with an empty
     * entry prefix and one 1000-byte buffer that every level reuses.
     */
    public static void pack(File fromDirectory, JarOutputStream toStream, String[] excludeEntries) throws FileNotFoundException, IOException {

        if (fromDirectory.exists() == false) {
            throw new FileNotFoundException(new StringBuffer().append(fromDirectory).append(" wasn't found").toString());
        }

        if (fromDirectory.isDirectory() == false) {
            throw new FileNotFoundException(new StringBuffer().append(fromDirectory).append(" isn't directory").toString());
        }

        PackageHelper.pack(fromDirectory, toStream, excludeEntries, "", new byte[1000]);
    }

    /**
     * Entry names are relative to the root passed to the public pack and use '/', so
     * root/WASP-INF/package.xml becomes "WASP-INF/package.xml". Entry order follows listFiles,
     * which guarantees no order.
     */
    private static void pack(File dir, JarOutputStream toStream, String[] excludeEntries, String context, byte[] buffer) throws IOException {

        File[] entries = dir.listFiles();

        for (int i = 0; i < entries.length; i++) {

            if (entries[i].isDirectory()) {

                // A directory gets its own empty entry ending in '/', written before its contents.
                String newEntry = new StringBuffer().append(context).append(entries[i].getName()).append('/').toString();

                // Exclusion compares the full relative entry name, ignoring case. Excluding a
                // folder therefore needs its trailing slash, as in "WASP-INF/lib/", and then skips
                // the whole subtree because the recursion is never entered.
                if (PackageHelper.testExclude(excludeEntries, newEntry) == false) {
                    toStream.putNextEntry(new JarEntry(newEntry));
                    toStream.closeEntry();
                    PackageHelper.pack(entries[i], toStream, excludeEntries, newEntry, buffer);
                }

            } else {

                String newEntry = new StringBuffer().append(context).append(entries[i].getName()).toString();

                if (PackageHelper.testExclude(excludeEntries, newEntry) == false) {

                    toStream.putNextEntry(new JarEntry(newEntry));
                    FileInputStream fromStream = new FileInputStream(entries[i]);
                    int length;
                    while ((length = fromStream.read(buffer)) > 0) {
                        toStream.write(buffer, 0, length);
                    }
                    fromStream.close();

                    toStream.closeEntry();
                }
            }
        }
    }

    /**
     * True only on an exact, case-insensitive match of the whole entry name; a null array or null
     * entry excludes nothing.
     */
    private static boolean testExclude(String[] excludeEntries, String entry) {

        if (excludeEntries == null || entry == null) {
            return false;
        }

        for (int i = 0; i < excludeEntries.length; i++) {
            if (entry.equalsIgnoreCase(excludeEntries[i])) {
                return true;
            }
        }
        return false;
    }

    public static void unpack(JarInputStream fromStream, String toDirectory) throws FileNotFoundException, IOException {
        PackageHelper.unpack(fromStream, new File(toDirectory));
    }

    public static void unpack(JarInputStream fromStream, File toDirectory) throws FileNotFoundException, IOException {
        PackageHelper.unpack(fromStream, toDirectory, false, null);
    }

    /**
     * Writes each jar entry under toDirectory, creating missing parent folders. With
     * checkTimeStamps, an existing file newer than its entry is kept as is. After extraction,
     * every file or folder under toDirectory that the jar did not name is deleted, so the
     * directory mirrors the jar. Names matching an excludeSuffix are skipped.
     */
    public static void unpack(JarInputStream fromStream, File toDirectory, boolean checkTimeStamps, String[] excludeSuffix) throws FileNotFoundException, IOException {

        if (toDirectory.exists() == false) {
            // Only the last level is created; if a parent is missing, mkdir fails and the next
            // check throws.
            toDirectory.mkdir();
        }

        if (toDirectory.isDirectory() == false) {
            throw new FileNotFoundException(new StringBuffer().append(toDirectory).append(" isn't directory or can't be created").toString());
        }
        Set fromStreamFiles = new HashSet();
        HashMap directories = new HashMap();

        JarEntry entry;
        byte[] buffer = new byte[1000];

        while ((entry = fromStream.getNextJarEntry()) != null) {
            // Every entry, directory or not, is checked before anything is written for it.
            checkEntryInside(toDirectory, entry.getName());
            if (entry.isDirectory()) {
                File dir = new File(toDirectory, entry.getName());
                // An entry time of -1 means the jar records none. Directory times are only
                // collected here and applied after the loop, because writing files into a
                // directory afterwards would change its modification time again.
                if (entry.getTime() != -1) {
                    directories.put(dir, new Long(entry.getTime()));
                }
                continue;
            }

            // An excluded entry is not added to fromStreamFiles. In timestamp mode, an existing
            // file of that name is therefore removed by the sweep below, unless its path ends in
            // wasp.xml or wasp.cache.
            if (testExcludeForUnpack(excludeSuffix, entry.getName())) {
                continue;
            }
            if (checkTimeStamps) {
                File oldFile = new File(toDirectory, entry.getName().replace('/', File.separatorChar));
                // Recorded before the age check, so a file kept for being newer still counts as
                // belonging to the jar and survives the sweep.
                fromStreamFiles.add(oldFile.getAbsolutePath());
                if (oldFile.exists() && oldFile.lastModified() > entry.getTime()) {
                    continue;
                }
            }
            // Jar names use '/', so they are converted to the platform separator before
            // createFileWithDirectories splits them at the last separator.
            File newFile = PackageHelper.createFileWithDirectories(entry.getName().replace('/', File.separatorChar), toDirectory);
            FileOutputStream toStream = new FileOutputStream(newFile);
            int length;
            // JarInputStream.read returns data of the current entry only and reports the end at
            // the entry boundary, so this loop copies exactly one entry.
            while ((length = fromStream.read(buffer)) > 0) {
                toStream.write(buffer, 0, length);
            }
            toStream.close();
            if (entry.getTime() != -1) {
                newFile.setLastModified(entry.getTime());
            }
        }

        for (Iterator iterator = directories.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry dir = (Map.Entry)iterator.next();
            ((File)dir.getKey()).setLastModified(((Long)dir.getValue()).longValue());
        }

        // Each top-level item under toDirectory is swept separately; toDirectory itself is never
        // deleted.
        if (checkTimeStamps) {
            File[] entries = toDirectory.listFiles();
            for (int i = 0, n = entries.length - 1; i <= n; i++) {
                updateDirectory(entries[i], fromStreamFiles);
            }
        }
    }

    /**
     * Compares canonical paths, which resolve "..": an entry "../x" under base /data/app resolves
     * to /data/x and throws. The separator is appended to the base before the prefix test, so a
     * sibling such as /data/app2 does not pass as inside /data/app.
     */
    private static void checkEntryInside(File toDirectory, String entryName) throws IOException {
        String base = toDirectory.getCanonicalPath();
        String path = new File(toDirectory, entryName.replace('/', File.separatorChar)).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Entry " + entryName + " is outside of directory " + toDirectory);
        }
    }

    /**
     * Case-sensitive suffix test: with {".class"}, the entry "a/B.class" is skipped. A null array
     * or null entry excludes nothing.
     */
    private static boolean testExcludeForUnpack(String[] excludeEntries, String entry) {

        if (excludeEntries == null || entry == null) {
            return false;
        }

        for (int i = 0; i < excludeEntries.length; i++) {
            if (entry.endsWith(excludeEntries[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles children before the node itself, so when a directory is checked, every kept file
     * below it has already added its parent's path to the set. Each kept path marks its parent,
     * which then marks its own parent, keeping the whole chain of folders. Any path not in the set
     * is deleted with its contents, unless it ends in "wasp.xml" or "wasp.cache". A folder holding
     * no kept file is deleted too, since directory entries never enter the set.
     */
    private static void updateDirectory(File directory, Set fromJarFiles) {

        if (directory.isDirectory()) {
            File[] entries = directory.listFiles();
            for (int i = 0; i < entries.length; i++) {
                updateDirectory(entries[i], fromJarFiles);
            }
        }

        if (fromJarFiles.contains(directory.getAbsolutePath())) {
            if (!fromJarFiles.contains(directory.getParentFile().getAbsolutePath())) {
                fromJarFiles.add(directory.getParentFile().getAbsolutePath());
            }
        } else {
            if (!directory.getAbsolutePath().endsWith("wasp.xml")
                && !directory.getAbsolutePath().endsWith("wasp.cache")) {
                PackageHelper.deleteDir(directory);
            }
        }
    }

    /**
     * Splits filePath at its last platform separator. With '/' as separator, "a/b/c.txt" makes
     * folders a/b and then an empty file c.txt, "a/b/" only makes folders, and a bare name creates
     * just the file. An existing file is left untouched. A null directory makes the path relative
     * to the working directory, as java.io.File does with a null parent.
     */
    public static File createFileWithDirectories(String filePath, File directory) throws FileNotFoundException, IOException {
        if (directory != null && !directory.exists()) {
            throw new FileNotFoundException("Directory " + directory.getAbsolutePath() + " doesn't exist");
        }

        File file = directory;
        int index = filePath.lastIndexOf(File.separatorChar);

        if (index == -1) {
            file = new File(file, filePath);
            if (!file.exists() && !file.createNewFile()) {
                throw new IOException("File " + file.getAbsolutePath() + " can't be created");
            }
        } else if (index == filePath.length() - 1) {
            file = new File(file, filePath);
            if (!file.exists() && !file.mkdirs()) {
                throw new IOException("Directory " + file.getAbsolutePath() + " can't be created");
            }
        } else {
            String token = filePath.substring(0, index);
            file = new File(file, token);
            if (!file.exists() && !file.mkdirs()) {
                throw new IOException("Directory " + file.getAbsolutePath() + " can't be created");
            }

            token = filePath.substring(index + 1, filePath.length());
            file = new File(file, token);
            if (!file.exists() && !file.createNewFile()) {
                throw new IOException("File " + file.getAbsolutePath() + " can't be created");
            }
        }

        return file;
    }

    /**
     * Deletes children before the node because File.delete removes only empty directories.
     * Failures are ignored, so part of the tree may remain.
     */
    public static void deleteDir(File directory) {
        if (directory.isDirectory()) {
            File[] entries = directory.listFiles();
            for (int i = 0; i < entries.length; i++) {
                PackageHelper.deleteDir(entries[i]);
            }
        }
        directory.delete();
    }

    /**
     * Removes only directories, deepest first. A directory still holding a file stays, since
     * File.delete cannot remove a non-empty directory, and plain files are never touched.
     */
    public static void deleteEmptyDir(File directory) {
        if (directory.isDirectory()) {
            File[] entries = directory.listFiles();
            for (int i = 0; i < entries.length; i++) {
                PackageHelper.deleteEmptyDir(entries[i]);
            }
            directory.delete();
        }
    }


    /**
     * Folder counterpart of unpack with the same timestamp rules: files are recorded into
     * fromDirFiles during the copy, then every top-level item of toDir is swept by
     * updateDirectory.
     */
    public static void copyDir(File fromDir, File toDir, boolean checkTimeStamps, String[] excludeSuffix) throws IOException {
        Set fromDirFiles = new HashSet();
        copyDir(fromDir, toDir, fromDirFiles, checkTimeStamps, excludeSuffix);
        if (checkTimeStamps) {
            File[] entries = toDir.listFiles();
            for (int i = 0, n = entries.length - 1; i <= n; i++) {
                updateDirectory(entries[i], fromDirFiles);
            }

        }
    }

    /**
     * Recurses into subfolders first, computing their target path, and creates toDir only when a
     * file is about to be copied into it. excludeSuffix is tested against the bare file name. Each
     * copied file takes the source file's modification time. toDir takes fromDir's time at the
     * end, after its contents are written.
     */
    private static void copyDir(File fromDir, File toDir, Set fromDirFiles, boolean checkTimeStamps, String[] excludeSuffix) throws IOException {

        File[] entries = fromDir.listFiles();
        byte[] buffer = new byte[1000];
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].isDirectory()) {
                copyDir(entries[i], new File(toDir, entries[i].getName()), fromDirFiles, checkTimeStamps, excludeSuffix);
            } else {
                File entry = entries[i];
                if (PackageHelper.testExcludeForUnpack(excludeSuffix, entries[i].getName())) {
                    continue;
                }
                if (!toDir.exists()) {
                    toDir.mkdirs();
                }

                if (toDir.isDirectory() == false) {
                    throw new FileNotFoundException(new StringBuffer().append(toDir).append(" isn't directory or can't be created").toString());
                }
                if (checkTimeStamps) {
                    File oldFile = new File(toDir, entry.getName());
                    fromDirFiles.add(oldFile.getAbsolutePath());
                    // The existing copy is kept only when strictly newer; an equal time is copied
                    // again.
                    if (oldFile.exists() && oldFile.lastModified() > entry.lastModified()) {
                        continue;
                    }
                }
                FileInputStream fromStream = new FileInputStream(entry);

                // entry.getName() has no separator, so this only creates the file directly inside
                // toDir.
                File newFile = PackageHelper.createFileWithDirectories(entry.getName(), toDir);
                FileOutputStream toStream = new FileOutputStream(newFile);
                int length;
                while ((length = fromStream.read(buffer)) > 0) {
                    toStream.write(buffer, 0, length);
                }
                toStream.close();
                fromStream.close();

                newFile.setLastModified(entry.lastModified());
            }
        }
        toDir.setLastModified(fromDir.lastModified());
    }

    /**
     * Each wasp.xml in the application directory becomes wasp.cache and each package.xml becomes
     * package.cache, at any depth, with names matched ignoring case. Rename failures are ignored.
     */
    public static void cacheClientPackages(IConfigurator configurator) throws WaspInternalException {
        File appDir = PackageHelper.getApplicationDirectory(configurator);
        File[] entries = appDir.listFiles();
        for (int i = 0; i < entries.length; i++) {
            renameToCache(entries[i]);
        }
    }

    /**
     * Children are handled before the node; a rename whose target name already exists may fail
     * silently, leaving the original file.
     */
    private static void renameToCache(File directory) {
        if (directory.isDirectory()) {
            File[] entries = directory.listFiles();
            for (int i = 0; i < entries.length; i++) {
                renameToCache(entries[i]);
            }

        }
        if (directory.getName().equalsIgnoreCase(PackageHelper.WASP_CONFIG_FILE_NAME)) {
            directory.renameTo(new File(directory.getParentFile(), PackageHelper.WASP_CACHE_CONFIG_FILE_NAME));
        }
        if (directory.getName().equalsIgnoreCase(PackageHelper.DD_FILE_NAME)) {
            directory.renameTo(new File(directory.getParentFile(), PackageHelper.DD_CACHE_FILE_NAME));
        }
    }

    /**
     * Reads the descriptor from inside the archive through a jar URL of the form
     * "jar:file:/.../pkg.jar!/WASP-INF/package.xml".
     */
    public static DeploymentDescriptor getDeploymentDescriptorFromJar(Builder builder, File jar) throws DeploymentException {
        try {
            return builder.read("jar:" + jar.toURL() + "!/" + DD_URL_PATH);
        } catch (MalformedURLException e) {
            throw new DeploymentException(e);
        }
    }

    /**
     * Finds where the package at uriPackage lives, strips its own folder and its context to get
     * the application root, and returns the other package's parent folder relative to that root.
     * Example: uriPackage "file:/srv/app/ctx/pkg/WASP-INF/package.xml" with contextPackage "ctx"
     * gives root "file:/srv/app". An unknown package at
     * "file:/srv/app/a/b/pkg2/WASP-INF/package.xml" then yields "a/b". An unknown package directly
     * in the root, or outside it, yields "". A parsing failure returns contextPackage.
     */
    public static String getContextFromLocation(String uriPackage, String contextPackage, String uriUnknownPackage) {
        try {
            int index = uriPackage.indexOf(DD_URL_PATH);
            if (index == -1) return contextPackage;
            // index - 1 also drops the '/' before WASP-INF, or for "jar:...!/" the '/' after '!',
            // leaving the package location.
            String locationUriPackage = uriPackage.substring(0, index - 1);

            index = locationUriPackage.lastIndexOf("/");
            if (index == -1) return contextPackage;

            String appWithContext = locationUriPackage.substring(0, index);
            String app = appWithContext;
            // With a context, appWithContext must end in it, and the context plus the '/' before
            // it are cut off to reach the root.
            if (!"".equals(contextPackage)) {
                if (!appWithContext.endsWith(contextPackage)) return contextPackage;
                index = appWithContext.lastIndexOf(contextPackage);
                if (index == -1) return contextPackage;
                app = appWithContext.substring(0, index - 1);
            }

            index = uriUnknownPackage.indexOf(DD_URL_PATH);
            if (index == -1) return contextPackage;
            String locationUriUnknownPackage = uriUnknownPackage.substring(0, index - 1);

            index = locationUriUnknownPackage.lastIndexOf("/");
            if (index == -1) return contextPackage;

            String appUnknownWithContext = locationUriUnknownPackage.substring(0, index);
            // Trailing slashes on both sides keep "file:/srv/app2/" from counting as inside
            // "file:/srv/app/".
            appUnknownWithContext = appUnknownWithContext + "/";
            app = app + "/";
            if (!appUnknownWithContext.startsWith(app)) return "";
            if (appUnknownWithContext.length() == app.length()) return "";
            if (appUnknownWithContext.length() <= app.length()) return contextPackage;

            // Drops the root prefix and the added trailing slash.
            return appUnknownWithContext.substring(app.length(), appUnknownWithContext.length() - 1);

        } catch (IndexOutOfBoundsException e) {
            return contextPackage;
        }
    }

    /**
     * The module is looked up through the static Configurator.getConfigurable. True only when the
     * PackageRepository module exists, narrows to PackageRepositoryConfig, and isUseClasspath
     * returns true; an exception from that call counts as false.
     */
    public static boolean isClient(Configurator configurator) throws WaspInternalException {
        Configurable module = Configurator.getConfigurable("module", PackageHelper.PACKAGE_REPOSITORY_MODULE_NAME);
        if (module == null) {
            return false;
        }
        boolean isClient = false;
        PackageRepositoryConfig config = (PackageRepositoryConfig)module.narrow(PackageRepositoryConfig.class);
        if (config != null) {
            try {
                isClient = config.isUseClasspath();
            } catch (Exception e) {
                isClient = false;
            }
        }
        return isClient;
    }

    /**
     * wasp.location must be a file URL. The application directory is resolved under its path from
     * the preferences setting, falling back to "app_classpath", and is created if missing.
     */
    public static File getApplicationDirectory(IConfigurator configurator) throws WaspInternalException {
        URL waspUrl;
        try {
            waspUrl = new URL(configurator.getWaspLocation());
        } catch (MalformedURLException e) {
            throw new WaspInternalException(e);
        }
        if (!(waspUrl.getProtocol()).equalsIgnoreCase("file")) {
            throw new WaspInternalException("Ixretia Server location (wasp.location) is different than file path: " + waspUrl.toExternalForm());
        }

        PreferencesConfig preferencesConfig = (PreferencesConfig)configurator.getConfigurable("preferences", "main").narrow(PreferencesConfig.class);
        String waspLocation = waspUrl.getFile();
        String appLocation = preferencesConfig.getApplicationDirectory();
        if (appLocation == null) {
            appLocation = "app_classpath";
        }
        appLocation.replace('/', File.separatorChar);
        File appDir = new File(waspLocation, appLocation);
        if (!appDir.exists() && !appDir.mkdirs()) {
            throw new WaspInternalException("Ixretia Server application directory " + appDir + " doesn't exist or can't be created");
        }
        return appDir;
    }

    /**
     * Polls every 10 ms while the lock file exists, up to 60 s in total. An interrupt ends the
     * wait early; either way the lock is checked once more, and an exception is thrown if it is
     * still present.
     */
    public static void waitingForUnlock(File lock) throws WaspInternalException {
        long wait = 0;
        try {
            while (lock.exists() && wait < MAX_TIME_WAIT) {
                wait += STEP_TIME_WAIT;
                Thread.sleep(STEP_TIME_WAIT);
            }
        } catch (InterruptedException ie) {
        }
        if (lock.exists()) {
            throw new WaspInternalException("Read timed out. Another client application locks the cache. Delete lock file " + lock.getAbsolutePath() + " and try to run client again");
        }
    }

    /**
     * createNewFile is atomic, so only one caller can get true for a given name; false means the
     * file already exists or could not be created.
     */
    public static boolean createLock(File lock) {
        boolean isLock = false;
        try {
            isLock = lock.createNewFile();
        } catch (IOException e) {
        }
        return isLock;
    }

    /**
     * Queue-style lock: the caller takes a number one above the highest existing lock file (0 when
     * there is none), creates "lock.<n>", then waits while any lower-numbered lock remains. If the
     * waiting reaches 60 s of sleeps, the other lock files are deleted and the lock is returned
     * anyway. The returned file must be handed to unlock when done.
     */
    public static File lock(File directory) {
        // create normal lock
        long suffix = createSuffix(directory);
        File lock = new File(directory, "lock." + suffix);
        // Another process may have created the same number first; recompute and retry until
        // creation succeeds or the wait limit is reached.
        long createWait = 0;
        while (!createLock(lock)) {
            if (createWait >= MAX_TIME_WAIT) {
                throw new IllegalStateException("Lock file " + lock.getAbsolutePath() + " can't be created");
            }
            createWait += STEP_TIME_WAIT;
            try {
                Thread.sleep(STEP_TIME_WAIT);
            } catch (InterruptedException ie) {
            }
            suffix = createSuffix(directory);
            lock = new File(directory, "lock." + suffix);
        }
        // wait for older locks
        LockFilter filter = new LockFilter();
        String[] locks;
        boolean locked = true;
        long wait = 0;
        // wait grows only while a lower-numbered lock is seen.
        while (locked && wait < MAX_TIME_WAIT) {
            locks = directory.list(filter);
            String name;
            long lockSuffix;
            // One lower number is enough to sleep and scan again. locked becomes false only when a
            // full pass over the dotted names finds none below suffix; the caller's own lock has
            // an equal number and does not count as lower.
            for (int i = 0; i < locks.length; i++) {
                name = locks[i];
                if (name.indexOf(".") == -1) {
                    continue;
                }
                lockSuffix = Long.valueOf(name.substring(name.indexOf(".") + 1, name.length())).longValue();
                if (lockSuffix < suffix) {
                    try {
                        wait += STEP_TIME_WAIT;
                        Thread.sleep(STEP_TIME_WAIT);
                    } catch (InterruptedException ie) {
                    }
                    locked = true;
                    break;
                } else {
                    locked = false;
                }
            }
        }
        // After the timeout, lock files whose names do not end with this caller's number are
        // treated as stale and removed.
        if (wait >= MAX_TIME_WAIT) {
            File[] locks2 = directory.listFiles(new LockFilter());
            for (int i = 0; i < locks2.length; i++) {
                File lockFile = locks2[i];
                if (!lockFile.getName().endsWith(String.valueOf(suffix))) {
                    lockFile.delete();
                }
            }
        }
        return lock;
    }

    /**
     * Example: with "lock", "lock.3" and "lock.5" in the directory, the undotted "lock" is skipped
     * and the result is 5 + 1 = 6.
     */
    private static long createSuffix(File directory) {
        long suffix = 0;
        String[] locks = directory.list(new LockFilter());
        ArrayList list = new ArrayList();
        String name;
        for (int i = 0; i < locks.length; i++) {
            name = locks[i];
            if (name.indexOf(".") == -1) {
                continue;
            }
            list.add(Long.valueOf(name.substring(name.indexOf(".") + 1, name.length())));
        }
        if (list.size() > 0) {
            Long maxSuffix = (Long)Collections.max(list);
            suffix = maxSuffix.longValue();
            suffix += 1;
        }
        return suffix;
    }

    /**
     * Deleting the file lets waiting holders of higher numbers, and waitingForUnlock, proceed; a
     * null lock is ignored.
     */
    public static void unlock(File lock) {
        if (lock != null) {
            lock.delete();
        }
    }

    /**
     * Removes every name LockFilter accepts, including the plain "lock" file and all numbered
     * ones.
     */
    public static void removeAllLocks(File directory) {
        File[] locks = directory.listFiles(new LockFilter());
        for (int i = 0; i < locks.length; i++) {
            File lock = locks[i];
            lock.delete();
        }
    }

    /**
     * Tries rename first. If that fails, a file is copied and the source is deleted; the delete
     * runs only after the copy succeeds. A directory is copied recursively and
     * then deleted. No-op for null arguments or identical paths.
     */
    public static void moveTo(File source, File dest) throws IOException {
        if (dest == null || source == null) return;
        if (source.getAbsolutePath().equals(dest.getAbsolutePath())) return;
        // A successful rename finishes the move. Rename can fail, for example across file systems,
        // and the content is then copied instead.
        if (source.renameTo(dest)) return;
        else {
            if (source.isFile()) {
                // An existing dest is overwritten, since FileOutputStream truncates it before the
                // copy.
                if (dest.exists() || dest.createNewFile()) {
                    FileInputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        inputStream = new FileInputStream(source);
                        outputStream = new FileOutputStream(dest);
                        int length;
                        byte[] buffer = new byte[1024];
                        while ((length = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, length);
                        }
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                    // Reached only when the copy loop and both closes finished without an
                    // exception.
                    source.delete();
                } else {
                    throw new IOException("File " + dest.getAbsolutePath() + " can't be created");
                }
            } else {
                if (source.isDirectory()) {
                    // Copies without timestamp checks or exclusions, so every file is written,
                    // then removes the whole source tree.
                    PackageHelper.copyDir(source, dest, false, null);
                    PackageHelper.deleteDir(source);
                } else {
                    // Reached when source is neither a regular file nor a directory, for example
                    // when it does not exist.
                    throw new IOException("Can't move file to directory or vice versa " + source + " " + dest);
                }
            }
        }
    }

    /**
     * Builds a file URL from the absolute path with '/' separators, a leading '/' and, for
     * directories, a trailing '/'. Example on Windows: C:\a\dir becomes "file:/C:/a/dir/". A path
     * starting with "//", as a UNC path \\srv\share does after slashify, gets two more slashes, so
     * the server name stays in the path and the URL's host stays empty.
     */
    public static URL toURL(File file) throws java.net.MalformedURLException {
        file = file.getAbsoluteFile();
        String sp = slashify(file.getPath(), file.isDirectory());
        if (sp.startsWith("//")) {
            sp = "//" + sp;
        }
        return new URL("file", "", sp);
    }

    /**
     * isDirectory comes from the file system, so a path that does not exist gets no trailing
     * slash.
     */
    private static String slashify(String path, boolean isDirectory) {
        String p = path;
        if (File.separatorChar != '/') {
            p = p.replace(File.separatorChar, '/');
        }
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        if (!p.endsWith("/") && isDirectory) {
            p = p + "/";
        }
        return p;
    }

    /**
     * Accepts any name starting with "lock": the bare lock file, numbered ones like "lock.7", and
     * any other name with that prefix. lock and createSuffix skip names without a dot before
     * parsing numbers.
     */
    static class LockFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            if (name.startsWith("lock")) {
                return true;
            }
            return false;
        }
    }

}
