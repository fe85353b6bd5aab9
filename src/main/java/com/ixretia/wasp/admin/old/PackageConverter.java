package com.ixretia.wasp.admin.old;

import com.ixretia.wasp.admin.PackageHelper;
import com.ixretia.wasp.dd.old.ConfigConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Writer;

/**
 * This class converts deployment packages in the old format of
 * Wasp to deployment packages in the new format.
 */
public class PackageConverter {
    public static final String PACKAGE_NAME = "package.xml";
    public static final String CONFIG_NAME = "config.xml";

    /**
     * Creates package in the new format from package stored in the specified
     * directory. Resulting package is written into specified stream.
     *
     * Method does not close specified stream.
     *
     * @param fromDirectory directory of old deployment package.
     * @param toStream output stream where new package will be written.
     * @throws PackageException
     */
    public static void convertPackageFromDirectory(File fromDirectory, JarOutputStream toStream) throws PackageException {
        try {
            if (fromDirectory == null || !fromDirectory.exists()) {
                throw new PackageException("Package's directory doesn't exist");
            }
            if (toStream == null) {
                throw new PackageException("Can't write to null stream");
            }
            File ddFile = new File(fromDirectory, PackageHelper.DD_FILE_PATH);
            if (!ddFile.exists()) {
                throw new PackageException("Package's descriptor file doesn't exist");
            }
            File configFile = new File(fromDirectory, PackageHelper.WASP_CONFIG_FILE_PATH);
            if (!configFile.exists()) {
                throw new PackageException("Package's configuration file doesn't exist");
            }
            // Both files are parsed before anything is written, so a bad descriptor or
            // configuration fails without putting partial entries into the caller's stream.
            DeploymentDescriptor dd = ConfigConverter.configToDd(Builder.createBuilder(), new FileInputStream(configFile), new FileInputStream(ddFile));

            String exludeEntries[] = {
                "WASP-INF/package.xml",
                "WASP-INF/wasp.xml"
            };
            // Every other file under the directory is copied as is; the two excluded entries must
            // not be written here, since a second WASP-INF/package.xml entry would be a duplicate
            // in the output jar.
            PackageHelper.pack(fromDirectory, toStream, exludeEntries);

            // The converted descriptor replaces the old one under the same entry name that the
            // exclude list kept out of the copy.
            toStream.putNextEntry(new JarEntry("WASP-INF/package.xml"));
            Writer writer = Writer.createWriter();
            writer.write(dd, toStream);
            toStream.closeEntry();
        } catch (DeploymentException e) {
            throw new PackageException("Can't convert package: " + fromDirectory.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new PackageException("Can't convert package: " + fromDirectory.getAbsolutePath(), e);
        }
    }

    /**
     * Creates package in the new format from package stored in the specified
     * jar file. Resulting package is written into specified stream.
     *
     * Method does not close specified stream.
     *
     * @param fromJarFile jar file containing old deployment package.
     * @param toStream output stream where new package will be written.
     * @throws PackageException
     */
    public static void convertPackageFromJar(File fromJarFile, JarOutputStream toStream) throws PackageException {
        JarFile oldJarFile = null;
        try {
            if (fromJarFile == null || !fromJarFile.exists()) {
                throw new PackageException("Package's JAR file doesn't exist");
            }

            oldJarFile = new JarFile(fromJarFile);

            // The old format keeps package.xml and config.xml at the jar root; if either entry is
            // absent, getJarEntry yields null and the conversion fails before any output is
            // written.
            DeploymentDescriptor dd = ConfigConverter.configToDd(Builder.createBuilder(), oldJarFile.getInputStream(oldJarFile.getJarEntry(PackageConverter.CONFIG_NAME)), oldJarFile.getInputStream(oldJarFile.getJarEntry(PackageConverter.PACKAGE_NAME)));

            createNewPackage(oldJarFile, toStream, dd);

        } catch (DeploymentException e) {
            throw new PackageException("Cannot convert package: " + fromJarFile.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new PackageException("Cannot convert package: " + fromJarFile.getAbsolutePath(), e);
        } finally {
            // The jar is closed on every path, but a failure while closing throws a new exception
            // that replaces any exception already in flight from the try block.
            try {
                if (oldJarFile != null)
                    oldJarFile.close();
            } catch (IOException e) {
                throw new PackageException("Cannot convert package", e);
            }
        }
    }

    /**
     * Copies every entry of the old jar except the two old descriptor files, then appends the
     * converted descriptor as WASP-INF/package.xml; the caller closes both the jar and the stream.
     */
    private static void createNewPackage(JarFile oldJarFile, JarOutputStream jarOutputStream, DeploymentDescriptor dd) throws IOException, DeploymentException {

        final byte[] buffer = new byte[1024];
        int length;

        try {
            for (Enumeration entries = oldJarFile.entries(); entries.hasMoreElements();) {

                ZipEntry entry = (ZipEntry) entries.nextElement();

                // The old descriptor files are dropped because their content is already carried by
                // the converted descriptor.
                if (PackageConverter.PACKAGE_NAME.equals(entry.getName()) || PackageConverter.CONFIG_NAME.equals(entry.getName())) {
                    continue;
                } else if (entry.getName().startsWith("classes") || entry.getName().startsWith("wsdl") || entry.getName().startsWith("lib")) {
                    // move the old top-level directories under WASP-INF
                    jarOutputStream.putNextEntry(new JarEntry("WASP-INF/" + entry.getName().replace('\\', '/')));
                } else {
                    // Backslashes are turned into forward slashes so entries written with Windows
                    // separators get standard jar paths.
                    jarOutputStream.putNextEntry(new JarEntry(entry.getName().replace('\\', '/')));
                }

                InputStream is = oldJarFile.getInputStream(entry);

                // An entry opened without a stream is left open here and is only finished when the
                // next putNextEntry call closes it.
                if (is == null) {
                    continue;
                }

                // A read of 0 bytes also ends the copy; with a 1024-byte buffer a stream returns 0
                // only at its end.
                while ((length = is.read(buffer)) > 0) {
                    jarOutputStream.write(buffer, 0, length);
                }

                jarOutputStream.closeEntry();
            }

            jarOutputStream.putNextEntry(new JarEntry("WASP-INF/package.xml"));

            Writer writer = Writer.createWriter();
            writer.write(dd, jarOutputStream);

            jarOutputStream.closeEntry();

        } catch (IOException e) {
            throw e;
        }
    }
}
