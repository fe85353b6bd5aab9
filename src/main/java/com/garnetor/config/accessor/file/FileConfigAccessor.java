/*
 * Finds configuration files under a local application directory and notifies listeners as they
 * appear or vanish. init accepts only file: URLs, records the directory and its canonical path,
 * and by default runs a first scan. A scan walks the directory tree depth-first, records each
 * newly matched file with its modification time and fires CONFIG_ADDED, then drops tracked files
 * that no longer exist and fires CONFIG_REMOVED. Listeners registered with a null URL get every
 * event; those registered with a file URL get only events for that File. init must run before any
 * scan, which relies on the root and patterns it stores.
 */
package com.garnetor.config.accessor.file;

import com.garnetor.config.accessor.ConfigAccessor;
import com.garnetor.config.accessor.ConfigAccessorEvent;
import com.garnetor.config.accessor.ConfigAccessorListener;
import com.garnetor.debug.Category;
import com.garnetor.debug.IndentCategory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.util.RuntimeWrappedException;

public class FileConfigAccessor implements ConfigAccessor {
    private static final IndentCategory cat = 
            new IndentCategory(
                    Category.getCategory("com.garnetor.config.accessor.file.FileConfigAccessor"));

    File applicationDirectory;
    String waspAppDirectoryCanonicalPath;
    /**
     * Maps each tracked File to its last-modified time as a Long; a key's presence is what stops a
     * second CONFIG_ADDED for the same file while it stays tracked.
     */
    HashMap configFiles = new HashMap();
    ArrayList globalListeners = new ArrayList();
    /**
     * Maps a File to its listener list by File.equals, which compares path strings, so a listener
     * only fires if its URL yields the same path the scan builds from the directory and pattern.
     */
    HashMap localListeners = new HashMap();
    String[] configFilePatterns;

    public void init(URL applicationURL, String[] configFilePatterns) throws IOException {
        init(applicationURL, configFilePatterns, true);
    }

    /**
     * With updateConfig false the first scan is left for a later update call; a non-file protocol
     * throws RuntimeException before any field is set.
     */
    public void init(URL applicationURL, String[] configFilePatterns, boolean updateConfig) throws IOException {
        if(!applicationURL.getProtocol().equals("file")) {
            throw new RuntimeException("Trying to use FileAccessor to access general URLs");
        }
        applicationDirectory = new File(applicationURL.getFile());
        waspAppDirectoryCanonicalPath = applicationDirectory.getCanonicalPath();
        this.configFilePatterns = configFilePatterns;
        for(int i = 0; i < configFilePatterns.length; i++) {
        }

        if(updateConfig) {
            update();
        }
    }

    /**
     * A null config registers a global listener; ArrayList keeps duplicates, so adding the same
     * listener twice means it is called twice per event.
     */
    public synchronized void addConfigAccessorListener(ConfigAccessorListener listener, URL config) {
        File configFile = null;
        if(config != null) {
            if(!config.getProtocol().equals("file")) {
                throw new RuntimeException("Trying to use FileAccessor to access general URLs");
            }
            configFile = new File(config.getFile());
        }

        if(configFile == null) {
            globalListeners.add(listener);
        } else {
            ArrayList l = (ArrayList)localListeners.get(configFile);

            if(l == null) {
                l = new ArrayList();
                localListeners.put(configFile, l);
            }
            
            l.add(listener);
        }
    }

    /**
     * Removes only the first matching occurrence; an unknown file or URL is a silent no-op, and
     * emptied lists stay in the map.
     */
    public synchronized void removeConfigAccessorListener(ConfigAccessorListener listener, URL config) {
        File configFile = null;
        if(config != null) {
            if(!config.getProtocol().equals("file")) {
                throw new RuntimeException("Trying to use FileAccessor to access general URLs");
            }
            configFile = new File(config.getFile());
        }

        if(configFile == null) {
            globalListeners.remove(listener);
        } else {
            ArrayList l = (ArrayList)localListeners.get(configFile);

            if(l == null) {
                return;
            }

            l.remove(listener);
        }
    }

    public Iterator getConfigFiles() {
        return configFiles.values().iterator();
    }

    public synchronized void update() throws IOException {
        processConfigFiles();
    }

    /**
     * Tracks a single file outside the pattern scan, firing CONFIG_ADDED only if it is a regular
     * file not already known, with its canonical parent as application directory.
     */
    public synchronized void update(File config) throws IOException {
        processConfigFileInternal(config);
    }

    private HashMap changedMap = new HashMap();

    /**
     * The scan runs first, so the removal pass also sees files added moments ago; removal goes
     * through the iterator so the map can shrink while being walked.
     */
    public synchronized void processConfigFiles() throws IOException {
        processConfigFilesInternal(applicationDirectory);

        for(Iterator i = configFiles.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            File f = (File)entry.getKey();
            long t = ((Long)entry.getValue()).longValue();

            if(!f.exists()) {
                i.remove();
                // A vanished file has no directory to inspect, so its application directory is
                // rebuilt from the path by guessAppDir.
                fireConfigAccessorEvent(ConfigAccessorEvent.CONFIG_REMOVED, f, guessAppDir(f));
            } else {
                if(t != f.lastModified()) {
                }
            }
        }
    }

    /**
     * Records the file without firing any event, so the next scan treats it as known; for a
     * missing file lastModified is 0, and the next processConfigFiles removes it and fires
     * CONFIG_REMOVED.
     */
    public void addWatchedFile(URL watchedURL) {
        File watchedFile = new File(watchedURL.getFile());
        configFiles.put(watchedFile, new Long(watchedFile.lastModified()));
    }

    private void processConfigFileInternal(File file) throws IOException {
        if(file.isFile() && !configFiles.containsKey(file)) {
            configFiles.put(file, new Long(file.lastModified()));
            fireConfigAccessorEvent(ConfigAccessorEvent.CONFIG_ADDED, file, file.getCanonicalFile().getParent());        
        }
    }

    private synchronized void processConfigFilesInternal(File directory) throws IOException {
        for(int i = 0; i < configFilePatterns.length; i++) {
            // Patterns resolve relative to each visited directory, so a pattern with subfolders
            // such as conf/app.xml matches at any depth.
            File file = new File(directory, configFilePatterns[i]);
            if(file.isFile() && !configFiles.containsKey(file)) {
                configFiles.put(file, new Long(file.lastModified()));
                // The application directory reported is the one where the pattern matched, not
                // necessarily the file's parent.
                fireConfigAccessorEvent(ConfigAccessorEvent.CONFIG_ADDED, file, directory.getCanonicalPath());
            }
        }

        File subs[] = directory.listFiles();

        // listFiles returns null when the path is not a directory or cannot be read, so that case
        // just ends this branch.
        if(subs != null) {
            for(int i = 0; i < subs.length; i++) {
                if(subs[i].isDirectory()) {
                    processConfigFilesInternal(subs[i]);
                }
            }
        }
    }

    /**
     * Trims one trailing separator so the relative path lookup sees a bare directory path. Global
     * listeners are notified before per-file ones, and any exception, from a listener or from
     * building the URL, is wrapped and rethrown, which stops the remaining listeners and the
     * calling scan.
     */
    private void fireConfigAccessorEvent(int type, File f, String appDir) {
        try {
            if(appDir != null && (appDir.endsWith("/") || appDir.endsWith("\\"))) {
                appDir = appDir.substring(0, appDir.length() - 1);
            }

            ConfigAccessorEvent e = new ConfigAccessorEvent(type, f.toURL(), getConfigRelativePath(appDir));
            int s = globalListeners.size();

            for(int i = 0; i < s; i++) {
                switch(type) {
                    case ConfigAccessorEvent.CONFIG_ADDED:
                        ((ConfigAccessorListener)globalListeners.get(i)).configAdded(e);
                        break;
                    case ConfigAccessorEvent.CONFIG_CHANGED:
                        ((ConfigAccessorListener)globalListeners.get(i)).configChanged(e);
                        break;
                    case ConfigAccessorEvent.CONFIG_REMOVED:
                        ((ConfigAccessorListener)globalListeners.get(i)).configRemoved(e);
                        break;
                }
            }

            ArrayList l = (ArrayList)localListeners.get(f);

            if(l == null) {
                return ;
            }

            s = l.size();

            for(int i = 0; i < s; i++) {
                switch(type) {
                    case ConfigAccessorEvent.CONFIG_ADDED:
                        ((ConfigAccessorListener)l.get(i)).configAdded(e);
                        break;
                    case ConfigAccessorEvent.CONFIG_CHANGED:
                        ((ConfigAccessorListener)l.get(i)).configChanged(e);
                        break;
                    case ConfigAccessorEvent.CONFIG_REMOVED:
                        ((ConfigAccessorListener)l.get(i)).configRemoved(e);
                        break;
                }
            }
        } catch(Exception e) {
            throw new RuntimeWrappedException("Exception during parsing config file " + f, e);
        }
    }

    /**
     * For root /apps/x and directory /apps/x/svc the result is svc; a directory equal to the root
     * gives an empty string, while null or a path outside the root gives null.
     */
    private String getConfigRelativePath(String configCanonical) throws IOException {
        String relativePath = null;

        if(configCanonical == null) {
        } else {
            if(configCanonical.startsWith(waspAppDirectoryCanonicalPath)) {
                relativePath = configCanonical.substring(waspAppDirectoryCanonicalPath.length());
                if(relativePath.startsWith("/") || relativePath.startsWith("\\")) {
                relativePath = relativePath.substring(1);
            }
        }
        }
        
        return relativePath;
    }

    /**
     * The first pattern that ends the canonical path wins: /apps/x/svc/conf/app.xml with pattern
     * conf/app.xml yields /apps/x/svc/, whose trailing separator fireConfigAccessorEvent then
     * trims; no match returns null.
     */
    private String guessAppDir(File f) throws IOException
    {
        String canonicalPath = f.getCanonicalPath();
        for(int i = 0; i < configFilePatterns.length; i++)
            if(canonicalPath.endsWith(configFilePatterns[i]))
                return canonicalPath.substring(0, canonicalPath.length() - configFilePatterns[i].length());

        return null;
    }
}
