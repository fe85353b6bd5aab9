/*
 * Command-line tool that edits and lists users in a user store, either remotely through a PStore
 * web service or locally through a store file named by a system property. main parses the options
 * into an InputArgsHolder, collecting per-user properties to add or remove, then either opens the
 * GUI or calls doItAll. doItAll picks doItRemotely when a target URL was given and doItLocally
 * otherwise. Both paths apply changes in the same order: set properties, remove properties, delete
 * users, then list. Two instance fields carry state between steps: secProvider is written by
 * setCredentials and read by getUserStoreProxy, and us is opened by doItLocally and read by
 * decodeProperty, so each must be set before it is read.
 */
package com.garnetor.wasp.tools.security;

import com.garnetor.security.pstore.X509certchainPropertySerializer;
import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.tools.ToolStyle;
import com.garnetor.wasp.tools.security.userstoretool.UserStoreTool;
import com.ixretia.wasp.bc.SysServices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.garnetor.security.Config;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.UserProperty;
import org.ixretia.wasp.admin.security.UserStoreProxy;

/**
 * UserstoreTool command line.
 */
public class IdentitiesManager {

    /**
     * Program name handed to Getopt together with the option tables.
     */
    private static final String   TOOLNAME    = "IdentitiesManager";

    /**
     * Error prefix used when -p, -v or -f comes before the option it depends on.
     */
    private static final String   INV_ORDER   = "Invalid order of arguments";

    /**
     * When this system property is already set, setPStoreFile leaves the security configuration as
     * it is.
     */
    private static final String   SEC_CFG_PROP = "garnetor.security.config";

    /**
     * System property that names the local store file; setPStoreFile sets it from --file.
     */
    private static final String   PSTORE_FILE_PROP = "pstore.source.config.file";

    private static final String   PSTORE_SRC_PROP = "pstore.source";

    private static final String   PSTORE_SRC_VAL = "com.garnetor.wasp.security.pstore.ConfigPStoreSource";

    private static final String   PSTORE_PROV_PROP = "pstore.provider";

    private static final String   PSTORE_PROV_VAL = "com.garnetor.security.pstore.PStoreImpl";

    /**
     * One user and a map from property name to value. For additions the values are encoded bytes
     * from -v or -f; for removals only the keys are used and the values are null.
     */
    static class UserHolder {
        String          userId;

        Map             properties = new HashMap();

    }

    /**
     * Everything main collects from the command line. newProperties and remProperties map a user
     * id to its UserHolder, so a second -a or -r for the same user replaces the first holder.
     */
    static class InputArgsHolder {
        Set             remUsers        = new HashSet();

        Map             remProperties   = new HashMap();

        Map             newProperties   = new HashMap();

        /**
         * When set, the remote path is used and --file is ignored, both in doItAll and in runGUI.
         */
        String          targetURL;

        boolean         list            = false;

        /**
         * User ids from --ulist; when it is not empty, only these users are listed.
         */
        Set             listUsers       = new HashSet();

        String          pstoreFile;

        String          username        = null;

        String          password        = null;

        String          provider        = null;

    }

    /**
     * Parsing mode set by the most recent -a or -r. It decides whether a -p names a property to
     * add or a property to remove; in UNK mode a -p is ignored.
     */
    private static int UNK = 0;

    private static int ADD_PROP = 1;

    private static int REM_PROP = 2;

    /**
     * Local store opened by doItLocally; decodeProperty reads it, so it is only usable after that
     * call.
     */
    private UserStore               us;

    /**
     * Provider chosen by setCredentials; stays null when none was given and the endpoint reports
     * no requirements.
     */
    private String                  secProvider;

    /**
     * Prints usage only; main calls it for -h without exiting, so parsing and the requested work
     * continue afterwards.
     */
    private void help() {
        System.out
                .println("Command line tool for managing userstore on client and server");
        System.out.println("");
        System.out
                .println("UserStoreTool [-t target_server |--file user_store_file]+ [option]*");
        System.out.println("");
        System.out.println(" -t - modify remote config on target server");
        System.out.println(" --file - local config file");
        System.out.println();
        System.out.println("Options:");
        System.out.println();
        System.out.println("GUI version");
        System.out.println();
        System.out.println("--gui");
        System.out.println();
        System.out
                .println("Add properties to existing user. Create new user, when doesn't exist.");
        System.out.println();
        System.out
                .println("[-a user_name [-p property_name [-v property_value|-f property_source_file]+]*]*");
        System.out.println();
        System.out.println(" -a - username");
        System.out
                .println(" -p - property name(f.e.\"password\",\"X509Certificate\",\"X509CertificateChain\")");
        System.out.println(" -v - property value");
        System.out.println(" -f - property file source");
        System.out.println();
        System.out.println("Remove user from userstore");
        System.out.println();
        System.out.println("[--rem username]*");
        System.out.println();
        System.out.println("--rem - username");
        System.out.println();
        System.out.println("Remove properties from existing user");
        System.out.println();
        System.out.println("[-r user_name [-p property_name]+]*");
        System.out.println();
        System.out.println(" -r - username");
        System.out
                .println(" -p - property name(f.e.\"password\",\"X509Certificate\",\"X509CertificateChain\")");
        System.out.println();
        System.out.println("User authentication");
        System.out.println();
        System.out
                .println("[--username username --password  password [--secprovider name]]");
        System.out.println();
        System.out.println(" --username - username");
        System.out.println(" --password - password");
        System.out.println(" --secprovider - security provider");
        System.out.println();
        System.out.println("User store list");
        System.out.println();
        System.out.println(" --list");
        System.out.println();
        System.out.println(" --list - list of all users in database");
        System.out.println("User store specific user list");
        System.out.println();
        System.out.println(" --ulist username");
        System.out.println();
        System.out.println(" --ulist - list of user properties");
        System.out.println();
        System.out.println("Other");
        System.out.println();
        System.out.println(" --help - this help screen");
        System.out.println(" --version - version of this tool");

    }

    private String createShortOpts() {
        // A letter followed by ':' takes an argument; 'h' takes none.
        StringBuffer sb = new StringBuffer("-:t:r:p:v:a:f:h");
        return sb.toString();
    }

    private LongOpt[] createLongOpts() {

        // Each long option maps to a single-character code that main's switch handles; the digits
        // '1' to '3' carry the credential options.
        LongOpt[] longopts = { new LongOpt("help", LongOpt.NO_ARGUMENT, null,
                'h'), new LongOpt("version", LongOpt.NO_ARGUMENT, null, 'V'),
                new LongOpt("rem", LongOpt.OPTIONAL_ARGUMENT, null, 'R'),
                new LongOpt("list", LongOpt.NO_ARGUMENT, null, 'L'),
                new LongOpt("gui", LongOpt.NO_ARGUMENT, null, 'G'),
                new LongOpt("ulist", LongOpt.OPTIONAL_ARGUMENT, null, 'U'),
                new LongOpt("file", LongOpt.OPTIONAL_ARGUMENT, null, 'F'),
                new LongOpt("username", LongOpt.OPTIONAL_ARGUMENT, null, '1'),
                new LongOpt("password", LongOpt.OPTIONAL_ARGUMENT, null, '2'),
                new LongOpt("secprovider", LongOpt.OPTIONAL_ARGUMENT, null,
                        '3') };

        return longopts;
    }

    /**
     * Chooses the GUI mode the same way doItAll chooses a path: the target URL first, then the
     * store file, then the default. Credentials are passed only in remote mode.
     */
    public void runGUI(InputArgsHolder iah) {
        if(iah.targetURL != null) {
            UserStoreTool.startToolRemote(iah.targetURL,iah.username,iah.password,iah.provider);
        } else if(iah.pstoreFile != null) {
            UserStoreTool.startToolFile(iah.pstoreFile);
        } else {
            UserStoreTool.startTool();
        }
    }

    /**
     * Exits with status 1, also when main calls it because no arguments were given.
     */
    private void helpAndExit() {

        help();
        System.exit(1);
    }

    private static void printVersion() {
        System.out.println("");
        System.out.println(Version.getVersionDescription());
        System.out.println(Version.getCopyright());
    }

    /**
     * Asks SysServices which requirements the "PStore" service at serverURL has; a failed lookup
     * prints its trace and becomes a SecurityToolException.
     */
    private String[] checkAnRequirements(String serverURL)
            throws SecurityToolException {
        try {
            return SysServices.getAnRequirementsForEndpoint(serverURL,
                    "PStore");
        } catch (WebServiceLookupException e) {
            e.printStackTrace();
            throw new SecurityToolException(
                    "Unable to get security requirements for secure service:"
                            + e.getMessage());
        }

    }

    /**
     * An explicit --secprovider wins. Otherwise the endpoint is asked for its requirements, and
     * when it returns none, no credentials are installed and secProvider keeps its previous value.
     */
    private void setCredentials(InputArgsHolder iah) throws SecurityToolException {
        if(iah.provider != null) {
            secProvider = ToolsSetup.setCredentials(new String[] {iah.provider}, iah.username, iah.password);
        } else {
             String[] reqs = checkAnRequirements(iah.targetURL);
             if(reqs.length > 0) {
                 secProvider = ToolsSetup.setCredentials(reqs,iah.username, iah.password);
             }
        }
        if(secProvider != null) {
            System.out.println("  using security provider:"+secProvider);
        }

    }

    /**
     * With no target URL the local path runs even when --file was not given; setPStoreFile then
     * fails unless the file property is already set.
     */
    private void doItAll(InputArgsHolder iah) throws SecurityToolException {

        if(iah.targetURL != null) {
            doItRemotely(iah);
        } else {
            doItLocally(iah);
        }
        System.out.println("Done.");
    }

    /**
     * setCredentials must run before getUserStoreProxy, because the lookup reads secProvider.
     * Unlike the local path, values are sent as the raw bytes from the command line, converted by
     * UserProperty.mapToArray without being decoded.
     */
    private void doItRemotely(InputArgsHolder iah) throws SecurityToolException {
        Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        setCredentials(iah);
        UserStoreProxy usp = getUserStoreProxy(iah.targetURL);

        try {
            Iterator it = iah.newProperties.keySet().iterator();
            while (it.hasNext()) {
                String user = (String) it.next();
                UserHolder props = (UserHolder) iah.newProperties.get(user);

                usp.setUserProperties(user, UserProperty.mapToArray(props.properties));

            }

            // The keys of each removal holder are the property names to remove; their values are
            // null and unused.
            it = iah.remProperties.keySet().iterator();
            while (it.hasNext()) {
                String user = (String) it.next();

                UserHolder props = (UserHolder) iah.remProperties.get(user);

                Iterator it2 = props.properties.keySet().iterator();
                while (it2.hasNext()) {
                    String property = (String) it2.next();

                    usp.removeUserProperty(user, property);
                }
            }

            it = iah.remUsers.iterator();

            while (it.hasNext()) {
                String user = (String) it.next();
                usp.deleteUser(user);
            }

            // --list and --ulist can both be given, and each prints its own listing in this order.
            if(iah.list == true) {
                listUsers(usp,null);
            }

            if(iah.listUsers.size()>0) {
                listUsers(usp,iah.listUsers);
            }

        } catch(RuntimeException bpe) {
            throw new SecurityToolException("Bad password, unable to contact secure service:"+bpe.getMessage());
        }
    }

    /**
     * Looks up the "PStore" service at url with version "4.6" and attaches secProvider when one
     * was chosen; any failure becomes a SecurityToolException.
     */
    private UserStoreProxy  getUserStoreProxy(String url) throws SecurityToolException {
        PStoreService pss = null;
        try {
            Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");

            pss = (PStoreService)SysServices.lookup(url, "PStore", "4.6");
            if(secProvider != null) {
                SysServices.setInitiatingProvider(pss,secProvider);
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new SecurityToolException("Unable to lookup  SecureService:"+e.getMessage());
        }

        return new UserStoreProxy(pss);
    }

    /**
     * Turns each name-to-bytes entry into the object its serializer decodes, for example the UTF-8
     * bytes of "-v secret" under "password". Every value must be a byte array, and an unknown
     * property name stops the whole call.
     */
    private Map decodeProperties(Map props) throws SecurityToolException {
        Map retMap = new HashMap();

        Iterator it = props.keySet().iterator();

        while(it.hasNext()) {
            String key = (String)it.next();
            Object property = decodeProperty(key,(byte[])props.get(key));
            retMap.put(key,property);
        }

        return retMap;
    }

    /**
     * The serializer comes from the local store, so us must already be open.
     */
    private Object decodeProperty(String property,byte[] encProp) throws SecurityToolException {
        PropertySerializer ps = us.getPropertySerializer(property);
        if(ps == null ) {
            throw new SecurityToolException("Serializer not found for property:"+property);
        }
        return ps.decode(encProp);
    }

    /**
     * setPStoreFile must run first, because PStore.getInstance reads the configuration it
     * installs. The same four steps as in the remote path then run on the local store.
     */
    private void doItLocally(InputArgsHolder iah) throws SecurityToolException {

        setPStoreFile(iah.pstoreFile);
        try {
            us  = PStore.getInstance(null).getUserStore();
        } catch(BadPasswordException e) {
            throw new SecurityToolException("Bad password supplied");
        }

        Iterator it = iah.newProperties.keySet().iterator();
        while (it.hasNext()) {
            String user = (String) it.next();

            UserHolder props = (UserHolder) iah.newProperties.get(user);

            // The local store receives decoded objects, unlike the remote path, which sends raw
            // bytes.
            Map encProps = decodeProperties(props.properties);
            us.setUserProperties(user, encProps);

        }

        it = iah.remProperties.keySet().iterator();
        while (it.hasNext()) {
            String user = (String) it.next();

            UserHolder props = (UserHolder) iah.remProperties.get(user);

            Iterator it2 = props.properties.keySet().iterator();
            while (it2.hasNext()) {
                String property = (String) it2.next();

                us.removeUserProperty(user, property);
            }
        }

        it = iah.remUsers.iterator();

        while (it.hasNext()) {
            String user = (String) it.next();
            us.deleteUser(user);
        }

        if(iah.list == true) {
            listUsers(us,null);
        }

         if(iah.listUsers.size()>0) {
            listUsers(us,iah.listUsers);
        }
    }

    /**
     * Needs either the file argument or an existing pstore.source.config.file property, and the
     * argument overrides the property. For example, --file users.pstore sets the property to
     * users.pstore.
     */
    private void setPStoreFile(String file) throws SecurityToolException {
        if(System.getProperty(PSTORE_FILE_PROP, null) == null && file == null) {
            throw new SecurityToolException("User store file isn't specified");
        }

        if(file != null){
            System.setProperty(PSTORE_FILE_PROP,file);
        }

        Properties properties = new Properties();

        // A default source and provider are installed only when no security config is already set,
        // so an existing garnetor.security.config is left alone.
        if(System.getProperty(SEC_CFG_PROP, null) == null) {
            properties.setProperty(PSTORE_SRC_PROP,PSTORE_SRC_VAL);
            properties.setProperty(PSTORE_PROV_PROP,PSTORE_PROV_VAL);
            Config.init(properties, getClass().getClassLoader());
        }
    }

    /**
     * A null filter lists every user. Otherwise only users whose id is in the filter are printed,
     * and ids with no matching user print nothing. Only property names are shown, never their
     * values.
     */
    private void listUsers(UserStoreProxy us,Set filter) throws SecurityToolException {
        try {
            UserIterator ui = us.getUsers();
            System.out.println("User store info");
            System.out.println("------------------------------");
            String property = null;
            while (ui.hasNext()) {
                UserEntry ue = ui.next();

                if (filter != null && !filter.contains(ue.getUserId())) {
                    continue;
                }

                System.out.println("\nuser ID: " + ue.getUserId() + "\n");

                Map props = ue.getProperties();

                Iterator it = props.keySet().iterator();
                System.out.println("  properties set:");

                while (it.hasNext()) {
                    property = (String) it.next();
                    System.out.println("    " + property);
                }
            }

            System.out.println("");

        } catch (RuntimeException bpe) {
            throw new SecurityToolException(
                    "Bad password, unable to contact secure service:"
                            + bpe.getMessage());
        }
    }

    /**
     * Same listing for a local store; failures are not translated here.
     */
    private void listUsers(UserStore us,Set filter) {
        UserIterator ui = us.getUsers();
        System.out.println("User store info");
        System.out.println("------------------------------");
        String property = null;
        while (ui.hasNext()) {
            UserEntry ue = ui.next();

            if (filter != null && !filter.contains(ue.getUserId())) {
                continue;
            }

            System.out.println("\nuser ID: " + ue.getUserId() + "\n");

            Iterator it = ue.getProperties().keySet().iterator();
            System.out.println("  properties set:");

            while (it.hasNext()) {
                property = (String) it.next();
                System.out.println("    " + property);
            }
        }
        System.out.println();
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks and returns the bytes unchanged; an
     * empty file gives an empty array. An exception during reading is printed and leaves the
     * result null.
     */
    private byte[] readProperty(File file) throws SecurityToolException {
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException fn) {
            fn.printStackTrace();
            throw new SecurityToolException("Unable to read property:" +fn.getMessage());
        }
        byte[] readArr = null;

        if (fis != null) {
            byte[] buff = new byte[1024];
            ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
            try {
                while (true) {

                    int readLen = fis.read(buff);
                    if (readLen <= 0) {
                        readArr = byteArr.toByteArray();
                        break;
                    } else {
                        byteArr.write(buff, 0, readLen);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return readArr;
    }

    /**
     * Parses the file as a sequence of certificates and re-encodes them with the chain serializer,
     * so the stored bytes are in serializer form rather than the file's own form.
     */
    private byte[] readCertChain(File file) throws SecurityToolException {
        byte[] ret = null;
        FileInputStream  fis;
        try {
            fis = new FileInputStream(file);
        } catch(FileNotFoundException fn) {
            fn.printStackTrace();
            throw new SecurityToolException("Unable to read property file:"+fn.getMessage());
        }
        try {
            PropertySerializer ps = new X509certchainPropertySerializer();
            X509Certificate[] certs = deserializeCertificateChain(fis);
            ret = ps.encode(certs);
        } catch (Exception e) {
          e.printStackTrace();
          throw new SecurityToolException("Unable to read property file:"+e.getMessage());
        }
        return ret;
    }


    /**
     * Reads as many bytes as available() reports, then parses certificates one after another until
     * the buffer is used up. For example, a file holding two concatenated certificates gives an
     * array of two in file order, and empty input gives an empty array.
     */
    public static X509Certificate[] deserializeCertificateChain(InputStream is)
            throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        Collection certs = new ArrayList();
        DataInputStream dis = new DataInputStream(is);
        byte[] bytes = null;

        try {
            bytes = new byte[dis.available()];
            dis.readFully(bytes);
        } catch (IOException e) {
            throw new CertificateException("Unable to read cert file:" + e.getMessage());
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        while (bais.available() > 0) {
            // Each call consumes one certificate from the shared buffer, which moves the loop
            // towards its end.
            X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
            certs.add(cert);
        }
        return (X509Certificate[]) certs
                .toArray(new X509Certificate[certs.size()]);
    }

    /**
     * Parses the options in order as a small state machine. newProp and propMap hold the user
     * currently being added, and prop holds the last property name. For example, "-a alice -p
     * password -v s -a bob -p X509Certificate -f bob.cer" gives alice password=UTF-8 bytes of "s"
     * and bob X509Certificate=the bytes of bob.cer.
     */
    public static void main(String[] args) {
        ToolStyle.setupLookAndFeel();
        try {
            IdentitiesManager tool = new IdentitiesManager();

            // With no arguments the tool prints help and exits with status 1.
            if (args == null || args.length == 0) {
                tool.helpAndExit();
            }
            Getopt g = new Getopt(TOOLNAME, args, tool.createShortOpts(), tool.createLongOpts());

            args = g.includeArgFiles();

            InputArgsHolder iah = new InputArgsHolder();
            UserHolder newProp = null;
            UserHolder remProp = null;
            String prop = null;
            Map propMap = new HashMap();
            
            int action = UNK;
            boolean rungui = false;

            int c;
            while ((c = g.getopt()) != -1) {
                switch (c) {
                case 'F':
                    iah.pstoreFile = g.getOptarg();
                    break;
                case 't':
                    iah.targetURL = g.getOptarg();
                    break;
                case 'h':
                    tool.help();
                    break;
                case 'V':
                    printVersion();
                    break;
                case 'R':
                    iah.remUsers.add(g.getOptarg());
                    break;
                case 'r':
                    action = REM_PROP;
                    // A holder is stored only when the next -r arrives or after the loop ends.
                    if (remProp != null) {
                        iah.remProperties.put(remProp.userId, remProp);
                    }
                    remProp = new UserHolder();
                    remProp.userId = g.getOptarg();
                    break;

                case 'a':
                    action = ADD_PROP;
                    // The finished user gets the collected map, and a fresh map is started so
                    // values do not carry over to the next user.
                    if(newProp != null){
                        newProp.properties = propMap;
                        iah.newProperties.put(newProp.userId, newProp);
                    }
                    newProp = new UserHolder();
                    propMap = new HashMap();
                    newProp.userId = g.getOptarg();
                    break;
                case 'p': {
                    String property = g.getOptarg();
                    // prop is set only in add mode and is not cleared by a new -a, so in "-a alice
                    // -p password -v x -a bob -v y" bob also gets password=y.
                    if (action == ADD_PROP) {

                        if (newProp == null) {
                            throw new SecurityToolException(INV_ORDER + ":" + property);
                        }
                        prop = property;
                    } else if (action == REM_PROP) {
                        if (remProp == null) {
                            throw new SecurityToolException(INV_ORDER + ":" + property);
                        }
                        // In remove mode -p only records the name, with a null value.
                        remProp.properties.put(property, null);
                    }
                }
                break;
                case 'f': {
                    File file = new File(g.getOptarg());

                    if (prop == null) {
                        throw new SecurityToolException(INV_ORDER + ":" + file);
                    }

                    byte[] serval = null;
                    // Only the exact name "X509CertificateChain" makes the file be parsed as
                    // certificates; any other property stores the file's raw bytes.
                    if (prop.equals("X509CertificateChain")) {
                        serval = tool.readCertChain(file);
                    } else {
                        serval = tool.readProperty(file);
                    }
                    // Outside add mode the file is still read, but its value is discarded.
                    if (action == ADD_PROP) {
                        propMap.put(prop, serval);
                    }
                }
                break;

                case '1':
                    iah.username = g.getOptarg();
                    break;
                case '2':
                    iah.password = g.getOptarg();
                    break;
                    
                case '3':
                    iah.provider  = g.getOptarg();
                    break;
                    
                case 'v': {
                    String val = g.getOptarg();
                    if (prop == null) {
                        throw new SecurityToolException(INV_ORDER + ":" + val);
                    }

                    try {
                        if (action == ADD_PROP) {
                            // Values given with -v are stored as their UTF-8 bytes.
                            propMap.put(prop, val.getBytes("UTF-8"));
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeWrappedException(e);
                    }
                    val = null;
                }
                break;
                case 'L':
                    iah.list = true;
                    break;
                    
                case 'G':
                    rungui = true;
                    break;

                case 'U':
                    iah.listUsers.add(g.getOptarg());
                    break;

                // '?' is what getopt returns for an unknown option or a missing required argument.
                case '?':
                    System.exit(1);
                    break;
                default:
                    System.exit(1);
                }

            }
            // The last -a and -r holders have no later option to flush them, so they are stored
            // here.
            if (newProp != null) {

                newProp.properties = propMap;

                iah.newProperties.put(newProp.userId, newProp);
            }

            if (remProp != null) {
                iah.remProperties.put(remProp.userId, remProp);
            }
            // In GUI mode the add, remove and list options are collected but not applied.
            if(rungui){
                tool.runGUI(iah);
                return;
            }

            tool.doItAll(iah);
        } catch (SecurityToolException ste) {
            ste.printStackTrace();
            System.exit(1);
        }
    }

}
