/*
 * A command-line tool, with an optional settings window, that edits security provider settings. It
 * works either globally, on the security module's provider list and its accepting and initiating
 * providers, or per service endpoint, on the accepting and initiating providers, the authorization
 * flag and identity associations. It can edit a local XML config file or a remote server through
 * its admin service. main parses options into an InputArgsHolder, then either opens the window or
 * calls doItAll, which picks one of four do* paths by -t, --file and -b. The remote paths must set
 * credentials, held in the secProvider field, before the admin service stub is looked up.
 */
package com.garnetor.wasp.tools.security;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.config.SecurityModuleConfig;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.garnetor.wasp.tools.ToolStyle;
import com.garnetor.wasp.tools.security.ui.JSecuritySettings;
import com.ixretia.wasp.bc.SysServices;
import com.ixretia.wasp.mgmt.preferences.PreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.IdentityAssociationImpl;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.w3c.dom.Element;

/**
 * Tool for changing security providers.
 * Can work either on remote server or local config file. 
 * 
 */

public class ProvidersManager {

    /**
     * Passed to Getopt as the program name and printed in the usage lines of help.
     */
    private final static String TOOLNAME = "ProvidersManager";
    /**
     * Configurable type used with the endpoint path as the second key to fetch one endpoint's
     * binding config from the local file.
     */
    private final static String SBID_CONF = "ServiceBinding";
    /**
     * Keys of the map handed to XMLConfigurator.init; initConfigProperties fills both of them from
     * the --file path or from the JVM system properties.
     */
    private final static String WASP_LOCATION_PROP="wasp.location";
    private final static String WASP_CONF_LOCATION_PROP="wasp.config.location";

    /**
     * Name of the security provider chosen by setCredentials and applied to the admin stub by
     * getAdminService; while it is null the stub gets no initiating provider.
     */
    private String secProvider;

    /**
     * Prints usage only; the caller picks the exit status, 1 through helpAndExit when no arguments
     * are given and 0 for --help.
     */
    private void help() {
        System.out.println("Command line tool for managing security providers" +
                " on client and server");
        System.out.println();
        System.out.println("Global settings:");
        System.out.println();
        System.out.println(TOOLNAME + " [-t target_server | --file config_file]+ [option]* ");
        System.out.println();
        System.out.println("Per endpoint settings:");
        System.out.println();
        System.out.println(TOOLNAME + " -t target_server -b endpoint_name [option]* ");
        System.out.println();
        System.out.println("GUI version");
        System.out.println();
        System.out.println(TOOLNAME + " --gui");
        System.out.println();
        System.out.println(" -t - modify remote config on target server");
        System.out.println(" --file - local config file");
        System.out.println(" -b - endpoint_name ");
        System.out.println();
        System.out.println("Options:");
        System.out.println();
        System.out.println("Add new security provider");
        System.out.println();
        System.out.println("[--add provider_name -c provider_class]*");
        System.out.println();
        System.out.println(" --add - add new provider to config");
        System.out.println(" -c - provider class");
        System.out.println();
        System.out.println("Remove security provider");
        System.out.println();
        System.out.println("[--rem provider_name]*");
        System.out.println();
        System.out.println(" --rem - remove provider from config");
        System.out.println();
        System.out.println("Initiating provider settings");
        System.out.println();
        System.out.println(" [-i provider_name] [--no-initiating]");
        System.out.println();
        System.out.println(" -i - setting of initiating provider");
        System.out.println(" --no-initiating - unset initiating provider");
        System.out.println();
        System.out.println("Accepting providers setting");
        System.out.println();
        System.out.println("[-a provider_name] [--ra provider_name]");
        System.out.println();
        System.out.println(" -a - add provider to accepting providers");
        System.out.println(" --ra - remove provider from accepting providers");
        System.out.println();
        System.out.println("Authorization per endpoint");
        System.out.println();
        System.out.println("[-b endpoint_name [--az-on|--az-off]+] [--get]");
        System.out.println();
        System.out.println(" -b - endpoint_name ");
        System.out.println(" --az-on  - authorization required for this endpoint");
        System.out.println(" --az-off - authorization is not required for this endpoint");
        System.out.println(" --get - use GET transport method(POST is used by default)");
        System.out.println();
        System.out.println("Endpoint identity association");
        System.out.println();
        System.out.println("[-b endpoint_name [--iadd|--irem]+ -p provider_name --iname identity_name");
        System.out.println("--ipass password [--get]");
        System.out.println();
        System.out.println(" -b - endpoint_name ");
        System.out.println(" --iadd  - add identity association");
        System.out.println(" --irem  - remove identity association");
        System.out.println(" -p      - provider name");
        System.out.println(" --iname - identity name");
        System.out.println(" --ipass - identity password");
        System.out.println(" --get - use GET transport method(POST is used by default)");
        System.out.println();
        System.out.println("Listing providers setting");
        System.out.println();
        System.out.println("--list");
        System.out.println();
        System.out.println(" --list - list providers settings");
        System.out.println();
        System.out.println("User authentication");
        System.out.println();
        System.out.println("[--username username --password  password [--secprovider name]]");
        System.out.println();
        System.out.println(" --username - user name");
        System.out.println(" --password - password");
        System.out.println(" --secprovider - security provider");
        System.out.println();
        System.out.println("Other");
        System.out.println();
        System.out.println(" --help - this help screen");
        System.out.println(" --version - version of this tool");        
    }

    /**
     * Getopt short options, where a colon after a letter means the option needs an argument.
     * Following GNU getopt, the leading '-' makes bare non-option words come back as code 1, which
     * main rejects as out-of-order arguments.
     */
    private String createShortOpts() {
        return "-:t:n:c:i:a:b:p:";
    }

    /**
     * Every long option maps to a single-character code that main's switch handles alongside the
     * short options, so the codes must not clash with the short letters: --ra uses 'C' while -c
     * stays the provider class, and --az-on and --az-off differ only by case.
     */
    private LongOpt[] createLongOpts() {
        LongOpt[] longopts = {
            new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
            new LongOpt("version", LongOpt.NO_ARGUMENT, null, 'v'),
            new LongOpt("add", LongOpt.OPTIONAL_ARGUMENT, null, 'A'),
            new LongOpt("rem", LongOpt.OPTIONAL_ARGUMENT, null, 'R'),
            new LongOpt("ra", LongOpt.OPTIONAL_ARGUMENT, null, 'C'),
            new LongOpt("file", LongOpt.OPTIONAL_ARGUMENT, null, 'F'),
            new LongOpt("password", LongOpt.OPTIONAL_ARGUMENT, null, 'P'),
            new LongOpt("username", LongOpt.OPTIONAL_ARGUMENT, null, 'U'),
            new LongOpt("secprovider", LongOpt.OPTIONAL_ARGUMENT, null, 'S'),
            new LongOpt("gui", LongOpt.NO_ARGUMENT, null, 'G'),
            new LongOpt("list", LongOpt.NO_ARGUMENT, null, 'L'),
            new LongOpt("no-initiating", LongOpt.NO_ARGUMENT, null, 'I'),
            new LongOpt("az-on", LongOpt.NO_ARGUMENT, null, 'Z'),
            new LongOpt("az-off", LongOpt.NO_ARGUMENT, null, 'z'),
            new LongOpt("iadd", LongOpt.NO_ARGUMENT, null, 'D'),
            new LongOpt("irem", LongOpt.NO_ARGUMENT, null, 'E'),
            new LongOpt("iname", LongOpt.OPTIONAL_ARGUMENT, null, 'N'),
            new LongOpt("ipass", LongOpt.OPTIONAL_ARGUMENT, null, 's'),
            new LongOpt("get", LongOpt.NO_ARGUMENT, null, 'g')
        };
        return longopts;
    }

    /**
     * Used when the command line is empty and ends the JVM with status 1.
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
     * A target URL takes precedence: when both -t and --file are given, the file is ignored. The
     * local per-endpoint path is chosen only when -b is set, while the remote split is made inside
     * doItRemotely. "Done." is printed only when no SecurityToolException escaped the chosen path.
     */
    private void doItAll(InputArgsHolder iah) throws SecurityToolException {
        if (iah.targetURL != null) {
            doItRemotely(iah);
        } else if (iah.cfgFile != null) {
            if (iah.endpointPath == null) {
                doItLocallyGlobally(iah);
            } else {
                doItLocallyPerBid(iah);
            }
        } else {
            throw new SecurityToolException("--file or -t has to be specified");
        }
        System.out.println("");        
        System.out.println("Done.");
    }

    /**
     * Adds one identity association to an endpoint config and rejects a second association for the
     * same provider name. The new entry is created by the config's own factory and filled by
     * copying from the admin-side object. The array grows by one: with 2 existing entries, a
     * 3-element array is set with the new entry at index 2.
     */
    public static void addIdentityAssToConfig(IdentityAssociationImpl identityAssociation, ServiceBindingConfig sbc) throws SecurityToolException {



        ServiceBindingConfig.IdentityAssociation[] ias = sbc.getIdentityAssociations();

        // A null or empty list is handled apart, because the duplicate scan and arraycopy below
        // need an existing array.
        if (ias == null || ias.length == 0) {
            ServiceBindingConfig.IdentityAssociation asoc = sbc.newIdentityAssociation();
            identityAssociation.copy(asoc, true);

            ServiceBindingConfig.IdentityAssociation[] toSet = new ServiceBindingConfig.IdentityAssociation[1];
            toSet[0] = asoc;
            sbc.setIdentityAssociations(toSet);            
            return;
        } 
        String providerName = identityAssociation.getProviderName();
        for (int i = 0; i < ias.length ; i++) {
            // Duplicates are found by provider name alone; a different identity name for the same
            // provider is still refused.
            if (ias[i].getProviderName().equals(providerName)) {
                throw new SecurityToolException("Association for the \""+providerName+"\" already exists. Remove the association first!");
            }
        }
        ServiceBindingConfig.IdentityAssociation asoc = sbc.newIdentityAssociation();
        identityAssociation.copy(asoc, true);
        ServiceBindingConfig.IdentityAssociation[] toSet = new ServiceBindingConfig.IdentityAssociation[ias.length+1];
        System.arraycopy(ias, 0, toSet, 0, ias.length);
        toSet[ias.length] = asoc;
        sbc.setIdentityAssociations(toSet);           
    }

    /**
     * Removes every association whose provider name matches; the identity name and password are
     * not compared. For example, with entries for providers [A, B, A], removing A gives cnt 1 and
     * the new array [B]. A null or empty list returns quietly, but a non-empty list with no match
     * throws.
     */
    public static void removeIdentityFromConfig(IdentityAssociationImpl identityAssociation, ServiceBindingConfig sbc) throws SecurityToolException {        

        if (identityAssociation == null) {
            throw new SecurityToolException("Null identity association parameter!");
        }
        ServiceBindingConfig.IdentityAssociation[] ias = sbc.getIdentityAssociations();        
        if (ias == null || ias.length == 0) {
            return;
        }
        int cnt = 0;
        // Sized for the case where nothing matches, then trimmed to cnt entries below.
        ServiceBindingConfig.IdentityAssociation[] toSet = new ServiceBindingConfig.IdentityAssociation[ias.length];
        String providerName = identityAssociation.getProviderName();        
        for (int i = 0; i < ias.length ; i++) {
            if (!ias[i].getProviderName().equals(providerName)) {
                toSet[cnt] = ias[i];
                cnt++;
            }
        }
        // When cnt equals the full length, nothing was filtered out, which falls through to the
        // exception.
        if (cnt != toSet.length) {
            ServiceBindingConfig.IdentityAssociation[] newSet = new ServiceBindingConfig.IdentityAssociation[cnt];
            System.arraycopy(toSet, 0, newSet, 0, cnt);
            sbc.setIdentityAssociations(newSet);
            return;        
        }
        throw new SecurityToolException("Association for " + identityAssociation.getProviderName() + " provider doesn't exist for specified endpoint.");            
    }

    /**
     * Edits a single endpoint in the local file. It loads the endpoint's binding config, merges
     * the accepting, initiating, authorization and identity changes into it, then flushes the
     * configurator, and optionally lists the result together with the global module settings.
     */
    private void doItLocallyPerBid(InputArgsHolder iah) throws SecurityToolException {
        IConfigurator configurator = initConfigurator(iah);
        Configurable cf = configurator.getConfigurable(SBID_CONF, iah.endpointPath);
        // narrow is given the config class, which is loaded once and cached in the static field on
        // the first call.
        ServiceBindingConfig sb = (ServiceBindingConfig) cf.narrow(
            serviceBindingConfigClass == null ?
                serviceBindingConfigClass = loadClass("com.garnetor.wasp.server.config.ServiceBindingConfig") :
            serviceBindingConfigClass);
        if (sb == null) {
            throw new SecurityToolException("Service endpoint " + iah.endpointPath + " not found in supplied config file");
        }           
        // The merge is existing ∪ -a names, minus --ra names, so a name given to both -a and --ra
        // ends up removed. The HashSet also drops duplicates and does not keep the original order.
        Set acc = new HashSet();
        acc.addAll(Arrays.asList(sb.getAcceptingSecurityProviders()));
        acc.addAll(iah.accProviders);
        acc.removeAll(iah.raccProviders);
        sb.setAcceptingSecurityProviders((String[]) acc.toArray(new String[acc.size()]));
        String iniProvider = sb.getInitiatingSecurityProvider();
        // --no-initiating wins over -i. Without either option, the current value is written back
        // unchanged.
        if (iah.removeInProvider) {
            sb.setInitiatingSecurityProvider(null);
        } else {
            if (iah.inProvider == null) {
                sb.setInitiatingSecurityProvider(iniProvider);
            } else {
                sb.setInitiatingSecurityProvider(iah.inProvider);
            }
        }
        // null means neither --az-on nor --az-off was given, so the endpoint's flag is left as it
        // is.
        if (iah.azRequired != null) {
            sb.setAuthorizationRequired(iah.azRequired.booleanValue());
        }

        // Name and provider come straight from --iname and -p and stay null if those options are
        // absent. A missing --ipass becomes an empty byte array, and a given one is encoded with
        // the platform default charset.
        if (iah.iAssop != InputArgsHolder.IASSOP_NOTH) {
            IdentityAssociationImpl ias = new IdentityAssociationImpl();
            ias.setIdentityName(iah.iName);
            ias.setProviderName(iah.iProvider);
            if (iah.iPass == null) {
                ias.setPassword(new byte[] {});
            } else {                  
                ias.setPassword(iah.iPass.getBytes());
            }
            if (iah.iAssop ==  InputArgsHolder.IASSOP_ADD) {
                addIdentityAssToConfig(ias, sb);
            }

            if (iah.iAssop == InputArgsHolder.IASSOP_REM) {
                removeIdentityFromConfig(ias,sb);
            }
        }
        // flush runs once, after every change has been applied to the in-memory config. The
        // listing below then reads those same objects.
        configurator.flush();
        if (iah.list) {
            // The global module is loaded only to show inherited values when the endpoint sets
            // none of its own.
            Configurable conf2 = configurator.getConfigurable("securityPreferences","main");
            SecurityModuleConfig secMod = (SecurityModuleConfig)conf2.narrow(
                securityModuleConfigClass == null ?
                    securityModuleConfigClass = loadClass("com.garnetor.wasp.config.SecurityModuleConfig") :
                securityModuleConfigClass);
            doBindingConfigListing(sb, secMod);
        }        
    }

    /**
     * Asks the "Administration" service at serverURL which authentication providers it requires. A
     * lookup failure is printed and rethrown as SecurityToolException.
     */
    private String[] checkAnRequirements(String serverURL) throws SecurityToolException {
        Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        try {
            return SysServices.getAnRequirementsForEndpoint(serverURL,"Administration");
        } catch (WebServiceLookupException e) {
            e.printStackTrace();   
            throw new SecurityToolException("Unable to get security requirements for admin service:"+e.getMessage());
        }
    }

    /**
     * An explicit --secprovider is passed as a one-element candidate list. Otherwise the
     * requirements are fetched from the server, and credentials are set only when at least one is
     * returned. ToolsSetup returns the chosen provider name, which getAdminService later applies
     * to the stub, so this must run first.
     */
    private void setCredentials(InputArgsHolder iah) throws SecurityToolException {
        if(iah.secprovider != null) {            
            secProvider = ToolsSetup.setCredentials(new String[] {iah.secprovider},iah.username,iah.password);
        } else {
            System.out.println("Autodetecting security requirements");
            String[] reqs = checkAnRequirements(iah.targetURL);
            if (reqs.length > 0) {
                secProvider = ToolsSetup.setCredentials(reqs,iah.username,iah.password);
            }
        }
        if (secProvider != null) {
            System.out.println("  using security provider:"+ secProvider);
        }
    }

    /**
     * Each call builds a new XMLConfigurator and initializes it with the location properties.
     */
    private IConfigurator initConfigurator(InputArgsHolder iah) throws SecurityToolException {
        Map props = initConfigProperties(iah);
        IConfigurator configurator = new XMLConfigurator();                     
        configurator.init(props);
        return configurator;
    }

    /**
     * Edits the global security module ("securityPreferences"/"main") in the local file. Providers
     * are held in a map keyed by name, so an --add replaces an existing provider of the same name.
     * Removals are applied after additions, so "--add X -c C --rem X" leaves no X.
     */
    private void doItLocallyGlobally(InputArgsHolder iah) throws SecurityToolException {
        IConfigurator configurator = initConfigurator(iah);
        Configurable conf = configurator.getConfigurable("securityPreferences","main");
        SecurityModuleConfig module = (SecurityModuleConfig)conf.narrow(
                securityModuleConfigClass == null ?
                    securityModuleConfigClass = loadClass("com.garnetor.wasp.config.SecurityModuleConfig") :
                securityModuleConfigClass);       
        Map mproviders = getProvidersFromModule(module);        
        Map providers = createNewSecurityProviders(iah.newProviders, module);
        mproviders.putAll(providers);
        mproviders.keySet().removeAll(iah.remProviders);
        SecurityModuleConfig.SecurityProvider[] provs = (SecurityModuleConfig.SecurityProvider[]) mproviders.values().toArray(
            new SecurityModuleConfig.SecurityProvider[mproviders.values().size()]);
        module.setSecurityProviders(provs);
        // -a names are added first and then both --rem and --ra names are taken out, so a provider
        // removed from the list can never stay accepting.
        Set exacc = getAllAccepting(module);
        exacc.addAll(iah.accProviders);
        exacc.removeAll(iah.remProviders);
        exacc.removeAll(iah.raccProviders);
        String[] accProviders = (String[]) exacc.toArray(new String[exacc.size()]);
        module.setAcceptingSecurityProviders(accProviders);
        
        // --no-initiating forces null. Otherwise -i, or else the current value, is kept unless it
        // names a provider dropped by --rem. For example, with initiating X and --rem X, the
        // result is null.
        if (!iah.removeInProvider) {
            String inProvider;
            if (iah.inProvider != null) {
                inProvider = iah.inProvider;
            } else {
                inProvider = module.getInitiatingSecurityProvider();
            }
            
            if (inProvider == null || (iah.remProviders.contains(inProvider))) {
                //there is something wrong with input data
                module.setInitiatingSecurityProvider(null);
            } else {
                module.setInitiatingSecurityProvider(inProvider);
            }
        } else {
            module.setInitiatingSecurityProvider(null);
        }
        configurator.flush();
        if(iah.list) {
            doListing(module);
        }                
    }

    /**
     * For a canonical path /srv/conf/config.xml this puts wasp.location=/srv/conf and
     * wasp.config.location=config.xml. Without a file both values come from system properties and
     * may be null. An IOException from canonicalization is wrapped in SecurityToolException.
     */
    private Map initConfigProperties(InputArgsHolder iah) throws SecurityToolException {
        Map properties = new HashMap();
        try {
            if(iah.cfgFile !=null) {
                //XMLConfigurator need wasp.location & wasp.config.location properties
                File file = new File(iah.cfgFile).getCanonicalFile();
                String waspLocation = file.getParentFile().getAbsolutePath();
                String confLocation = file.getName();
                properties.put(WASP_LOCATION_PROP,waspLocation);
                properties.put(WASP_CONF_LOCATION_PROP,confLocation);
            } else {
               properties.put(WASP_LOCATION_PROP, System.getProperty(WASP_LOCATION_PROP,null));
               properties.put(WASP_CONF_LOCATION_PROP, System.getProperty(WASP_CONF_LOCATION_PROP,null));
            }
        } catch (IOException e) {
            e.printStackTrace();   
            throw new SecurityToolException("Unable to initialize Configurator:"+e.getMessage());
        }
        return properties;                
    }

    /**
     * Credentials are set before the lookup, so getAdminService can attach the chosen provider to
     * the stub.
     */
    private void doItRemotely(InputArgsHolder iah) throws SecurityToolException {
        Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        setCredentials(iah);
        AdminService as = getAdminService(iah.targetURL);
        if (iah.endpointPath==null) {
            doItRemotelyGlobally(iah,as);
        } else {
            doItRemotelyPerBid(iah,as);
        }        
    }

    /**
     * Edits the global security module on the server through its preferences. The preferences are
     * fetched as a DOM element and turned into a config bean. Unlike the local path, --rem is
     * applied before --add here, so re-adding a removed name keeps the new provider. For accepting
     * providers, the removals also come first, so a name given to both -a and --ra stays
     * accepting.
     */
    private void doItRemotelyGlobally(InputArgsHolder iah, AdminService service) throws SecurityToolException {
        try {
            PrefsMetadata prefs =new PrefsMetadata();
            prefs.name ="SecurityPreferences";            
            prefs.configurationIface = "com.garnetor.wasp.config.SecurityModuleConfig";
            prefs.type = "securityPreferences";
            prefs.typeSpecific = "main";
            Element elm = service.getPreferences(prefs);
            SecurityModuleConfig module =(SecurityModuleConfig)PreferencesHelper.DOM2Bean(elm,prefs);
            Map mproviders = getProvidersFromModule(module);
            mproviders.keySet().removeAll(iah.remProviders);
            Map providers = createNewSecurityProviders(iah.newProviders, module);
            mproviders.putAll(providers);
            SecurityModuleConfig.SecurityProvider[] provs = (SecurityModuleConfig.SecurityProvider[]) mproviders.values().toArray(
                new SecurityModuleConfig.SecurityProvider[mproviders.values().size()]);
            module.setSecurityProviders(provs);
            Set exacc = getAllAccepting(module);
            exacc.removeAll(iah.remProviders);
            exacc.removeAll(iah.raccProviders);
            exacc.addAll(iah.accProviders);
            String[] accProviders = (String[]) exacc.toArray(new String[exacc.size()]);
            module.setAcceptingSecurityProviders(accProviders);
            if (!iah.removeInProvider) {
                String inProvider;
                if (iah.inProvider != null) {
                    inProvider = iah.inProvider;
                } else {
                    inProvider = module.getInitiatingSecurityProvider();
                }
                if (inProvider == null || (iah.remProviders.contains(inProvider))) {
                    //there is something wrong with input data
                    module.setInitiatingSecurityProvider(null);
                } else {
                    module.setInitiatingSecurityProvider(inProvider);
                }
            } else {
                module.setInitiatingSecurityProvider(null);
            }
            // The same metadata and the element fetched above are passed back to the server.
            service.setPreferences(prefs,elm);
            if(iah.list) {
                doListing(module);
            }
        } catch (AdminServiceException ase) {
            ase.printStackTrace();  
            throw new SecurityToolException("Exception while manipulating with security preferences:"+ase.getMessage());
        }        
    }

    /**
     * Each change is a separate admin-service call on a ServiceEndpoint built from the -b path.
     * The first call that throws AdminServiceException stops the rest, and changes already sent
     * are not undone.
     */
    private void doItRemotelyPerBid(InputArgsHolder iah, AdminService service) throws SecurityToolException {
        Set acc= new HashSet();
        try {                       
            ServiceEndpoint sb = new ServiceEndpoint(iah.endpointPath,null);
            // With --get, the endpoint descriptor's transportMethod field is set to 4.
            if (iah.get) {
                // GET transport method
                sb.transportMethod = 4;
            }
            // A null accepting list from the server is treated as empty.
            String[] acproviders = service.getAcceptingSecurityProviders(sb);            
            if (acproviders != null) {
                acc.addAll(Arrays.asList(acproviders));
            }
            acc.addAll(iah.accProviders);
            acc.removeAll(iah.raccProviders);
            service.setAcceptingSecurityProviders(sb,
                (String[]) acc.toArray(new String[acc.size()]));
            // setIniProvider records the value written, so the listing needs no extra call to read
            // it back.
            String iniProvider = service.getInitiatingSecurityProvider(sb);
            String setIniProvider;
            if (iah.removeInProvider) {
                service.setInitiatingSecurityProvider(sb,null);
                setIniProvider = null;
            } else {
                if (iah.inProvider == null) {
                    service.setInitiatingSecurityProvider(sb,iniProvider);
                    setIniProvider = iniProvider;
                } else {
                    service.setInitiatingSecurityProvider(sb,iah.inProvider);                
                    setIniProvider = iah.inProvider;
                }
            }
            // The association is built the same way as in the local path, but adding and removing
            // are left to the service.
            if (iah.iAssop != InputArgsHolder.IASSOP_NOTH) {                
                IdentityAssociationImpl ias = new IdentityAssociationImpl();
                ias.setIdentityName(iah.iName);
                ias.setProviderName(iah.iProvider);
                if (iah.iPass == null) {
                    ias.setPassword(new byte[] {});
                } else {                  
                    ias.setPassword(iah.iPass.getBytes());
                }                
                if (iah.iAssop ==  InputArgsHolder.IASSOP_ADD) {
                    service.addIdentityAssociation(sb,ias);
                }

                if (iah.iAssop == InputArgsHolder.IASSOP_REM) {
                    service.removeIdentityAssociation(sb,ias);
                }
            }
            if (iah.azRequired != null) {
                service.setAuthorizationRequired(sb,iah.azRequired.booleanValue());
            }
            // The accepting providers are shown from the locally merged set, while the
            // authorization flag and associations are read back from the server.
            if (iah.list) {
                doBindingListing(acc, setIniProvider, iah.endpointPath,
                                 service.isAuthorizationRequired(sb),
                                 service.getIdentityAssociations(sb));
            }                
        } catch (AdminServiceException ase) {            
            ase.printStackTrace();
            throw new SecurityToolException("Unable to manipulate with security providers on specified endpoint: "+ase.getMessage());
        }
    }

    /**
     * Looks up the "Administration" service stub at url and applies secProvider to it when one was
     * chosen. An unknown provider gives its own message. Every other failure is printed and
     * wrapped with a generic lookup message.
     */
    private AdminService getAdminService(String url) throws SecurityToolException {
        AdminService service = null;
        try {            
            Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");

            service = (AdminService) SysServices.lookup(url,"Administration","4.6");
            if (secProvider != null) {
                SysServices.setInitiatingProvider(service,secProvider);
            }
            return service;
        } catch (NoSuchProviderException e) {
            throw new SecurityToolException("Unable to set security provider on stub."+
                    "No such provider:"+e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new SecurityToolException("Unable to lookup admin service:"+e.getMessage());
        }                    
    }

    /**
     * Prints the module's initiating provider ("not set" when null), then its accepting names,
     * then each provider's name and class on one tab-separated line.
     */
    private void doListing(SecurityModuleConfig module) {
        System.out.println("Security module info");
        System.out.println("------------------------");
        StringBuffer sb = new StringBuffer();
        System.out.println("Initiating security provider:");
        String iniprovider = module.getInitiatingSecurityProvider();
        System.out.println("  Provider name:"+ (iniprovider != null ? iniprovider :"not set"));
        String[] aprovs = module.getAcceptingSecurityProviders();
        System.out.println("Accepting providers:");
        for (int i = 0; i < aprovs.length; i++) {
            System.out.println("  Provider name:"+aprovs[i]);            
        }
        SecurityModuleConfig.SecurityProvider[] provs = 
            module.getSecurityProviders();
        System.out.println("Security providers:");                
        for (int i = 0; i < provs.length; i++) {
            sb = new StringBuffer();
            sb.append("  Provider name:"+provs[i].getProviderName());
            sb.append("\t Provider class:"+provs[i].getProviderClass());
            System.out.println(sb);
        }                

    }

    /**
     * Prints remote endpoint settings from values already gathered by the caller. A null init
     * prints "not set", and a null association array prints only the heading.
     */
    private void doBindingListing(Set accepting, String init,String bidName, boolean azRequired,
                                  IdentityAssociationImpl[] ias) {
        System.out.println("Service endpoint security info");
        System.out.println("------------------------");
        System.out.println("Endpoint name: " + bidName);
        System.out.println("Authorization required: " + azRequired);
        System.out.println("Initiating security provider:");
        if (init == null) {
            System.out.println("  Provider name:not set");
        } else {
            System.out.println("  Provider name:"+init);
        }
        System.out.println("Accepting providers:");
        Iterator it = accepting.iterator();
        while (it.hasNext()) {
            System.out.println("  Provider name:"+it.next());
        }
        System.out.println("Identity associations:");
        if (ias != null) {
            for (int i = 0; i < ias.length ; i++) {
                System.out.println("  Provider name:"+ias[i].getProviderName()+"  Identity name:"+ias[i].getIdentityName());                
            }
        }                             
        
    }

    /**
     * Prints a local endpoint's settings. If reading the authorization flag throws, it is shown as
     * false.
     */
    private void doBindingConfigListing(ServiceBindingConfig sbc, SecurityModuleConfig module) {       
        boolean azRequired;
        try {
            azRequired = sbc.isAuthorizationRequired();
        } catch (Exception e) {
            azRequired = false;
        }
            
        System.out.println("Service endpoint security info");
        System.out.println("-------------------------");
        System.out.println("Endpoint name: " + sbc.getName());
        System.out.println("Authorization required: " + azRequired);
        // When the module is known and the endpoint has neither an initiating provider nor any
        // accepting provider, the module's values are shown and labelled inherited. Identity
        // associations always come from the endpoint itself.
        if (module != null && sbc.getInitiatingSecurityProvider() == null &&
                sbc.getAcceptingSecurityProviders().length <= 0) {
            System.out.println("Initiating security provider (inheritted):");
            System.out.println("  Provider name: "+module.getInitiatingSecurityProvider());
            System.out.println("Accepting providers (inheritted):");
            String[] provs = module.getAcceptingSecurityProviders();
            for (int i = 0; i < provs.length ; i++) {
                System.out.println("  Provider name:"+provs[i]);
            }
            System.out.println("Identity associations:");
            ServiceBindingConfig.IdentityAssociation[] ias =
                sbc.getIdentityAssociations();
            if (ias != null) {
                for (int i = 0; i < ias.length ; i++) {
                    System.out.println("  Provider name:"+ias[i].getProviderName()+
                        "  Identity name:"+ias[i].getIdentityName());
                }
            }
        } else {
            System.out.println("Initiating security provider:");
            String providerName = sbc.getInitiatingSecurityProvider();
            if (providerName == null) {
                System.out.println("  Provider name: not set");
            } else {
                System.out.println("  Provider name: "+providerName);
            }
            System.out.println("Accepting providers:");
            String[] provs = sbc.getAcceptingSecurityProviders();
            for (int i = 0; i < provs.length ; i++) {
                System.out.println("  Provider name:"+provs[i]);
            }
            System.out.println("Identity associations:");
            ServiceBindingConfig.IdentityAssociation[] ias =
                sbc.getIdentityAssociations();
            if (ias != null) {
                for (int i = 0; i < ias.length ; i++) {
                    System.out.println("  Provider name:"+ias[i].getProviderName()+
                        "  Identity name:"+ias[i].getIdentityName());
                }
            }
        }
    }
    /**
     * Returns a new mutable set, so callers can add and remove names without touching the module's
     * own array.
     */
    private Set getAllAccepting(SecurityModuleConfig module) {
        String[] prov = module.getAcceptingSecurityProviders();
        Set ret = new HashSet();
        ret.addAll(Arrays.asList(prov));
        return ret;
    }

    /**
     * Maps each provider name to its config object. A null array gives an empty map, and when
     * names repeat only the last entry is kept.
     */
    private Map getProvidersFromModule(SecurityModuleConfig module) {
        Map ret = new HashMap();
        SecurityModuleConfig.SecurityProvider[] arr = module.getSecurityProviders();
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                ret.put(arr[i].getProviderName(), arr[i]);
            }
        }
        return ret;        
    }

    /**
     * Creates a fresh module provider object for each --add/-c pair and keys it by name. The
     * module's provider list is not changed here; callers merge the result and set it themselves.
     */
    private Map createNewSecurityProviders(Map providers, SecurityModuleConfig module) {
        Iterator it = providers.values().iterator();
        Map ret = new HashMap();
        while(it.hasNext()) {
            SecurityProviderHolder sph = (SecurityProviderHolder) it.next();
            SecurityModuleConfig.SecurityProvider sp = module.newSecurityProvider();
            sp.setProviderClass(sph.providerClass);
            sp.setProviderName(sph.providerName);
            ret.put(sph.providerName,sp);           
        }
        return ret;
    }

    /**
     * The window's sections are selected by OR-ing the flag constants. A target URL, sent with the
     * username, password and --secprovider, takes precedence over --file. With neither option the
     * window opens with no source set.
     */
    public void runGUI(InputArgsHolder iah) {
        JSecuritySettings.standalone = true;
        JSecuritySettings js = new JSecuritySettings(JSecuritySettings.MAIN | JSecuritySettings.SECURITY | JSecuritySettings.ENDPOINT | JSecuritySettings.PSTORE);
        
        js.setTitle("Providers Manager");
        
        if (iah.targetURL != null) {
            js.setConfigService(iah.targetURL,iah.username, iah.password, iah.secprovider);
        } else if (iah.cfgFile != null) { 
            js.setConfigFile(iah.cfgFile);
        }
        js.show();                
    }

    /**
     * Parses options into an InputArgsHolder, then either opens the window or runs doItAll. --help
     * and --version exit with 0, parse and tool errors with 1, and a failure while opening the
     * window with -1.
     */
    public static void main(String[] args) {
        ToolStyle.setupLookAndFeel();
        try {            
            ProvidersManager tool = new ProvidersManager();
            if (args == null || args.length == 0) {
                tool.helpAndExit();
            }
            Getopt g = new Getopt(TOOLNAME,
                args,
                tool.createShortOpts(),
                tool.createLongOpts());

            args = g.includeArgFiles();

            int c;
            InputArgsHolder iah = new InputArgsHolder();
            SecurityProviderHolder sph = null;
            while ((c = g.getopt()) != -1) {
                switch (c) {
                    case 'h':
                        tool.help();
                        System.exit(0);
                    case 'v':
                        printVersion();
                        System.exit(0);
                    // --add pairs with the following -c. For "--add p1 -c C1 --add p2 -c C2": the
                    // first --add starts a holder for p1, -c fills C1, the second --add stores p1
                    // and starts p2, and p2 is stored after the loop. A second --add before any -c
                    // throws.
                    case 'A':
                        String name = g.getOptarg();
                        if (sph != null) {
                            if (sph.providerName == null) {
                                sph.providerName = name;
                            } else {
                                if (sph.providerClass == null) {                   
                                    throw new SecurityToolException("Incorrect order of " +
                                        "arguments on command line:" + name);
                                } else {
                                    iah.newProviders.put(sph.providerName, sph);
                                }
                            }
                        }
                        sph = new SecurityProviderHolder();
                        sph.providerName = name;                        
                        break;                    
                    // -c is accepted only after an --add and only once per provider; a leading -c
                    // or two in a row throws.
                    case 'c':                        
                        String clazz = g.getOptarg();
                        if (sph != null && sph.providerClass == null) {
                            sph.providerClass = clazz;                            
                        } else {
                            throw new SecurityToolException("Incorrect order of " +
                                "arguments on command line:" + clazz);
                        }
                        break;
                    case 'R':                        
                        iah.remProviders.add(g.getOptarg());
                        break;
                    case 'i':
                        iah.inProvider = g.getOptarg();
                        break;
                    case 'a':
                        iah.accProviders.add(g.getOptarg());
                        break;
                    case 'C':
                        iah.raccProviders.add(g.getOptarg());
                        break;
                    case 't':
                        iah.targetURL = g.getOptarg();
                        break;
                    case 'I':
                        iah.removeInProvider = true;
                        break;
                    case 'L':
                        iah.list = true;
                        break;
                    case 'F':
                        iah.cfgFile = g.getOptarg();
                        break;
                    case 'P':
                        iah.password = g.getOptarg();
                        break;
                    case 'U':
                        iah.username = g.getOptarg();
                        break;
                    case 'S':
                        iah.secprovider = g.getOptarg();
                        break;
                    case 'G':
                        iah.gui = true;
                        break;
                    case 'Z':
                        iah.azRequired = Boolean.TRUE;
                        break;
                    case 'z':
                        iah.azRequired = Boolean.FALSE;
                        break;
                    case 'b':
                        iah.endpointPath = g.getOptarg();
                        break;
                    case 'D':
                        iah.iAssop = InputArgsHolder.IASSOP_ADD;
                        break;
                    case 'E':
                        iah.iAssop = InputArgsHolder.IASSOP_REM;
                        break;
                    case 's':                        
                        iah.iPass = g.getOptarg();
                        break;
                    case 'N':
                        iah.iName = g.getOptarg();
                        break;
                    case 'p':
                        iah.iProvider = g.getOptarg();
                        break;
                    case 'g':
                        iah.get = true;
                        break;
                    case '?':
                        // invalid option
                        // or ambiguous longopt match
                        // getopt() has already emitted a diagnostic
                        System.exit(1);
                        break;
                    // Code 1 is returned for a bare word because of the leading '-' in the
                    // short-option string.
                    case 1:
                        System.err.println("Arguments are not in order.\n");
                        System.exit(1);
                        break;
                    default:
                        // impossible (invalid options always return '?')
                        System.exit(1);
                        break;
                }
            }

            // The window returns before the last pending --add is stored and before doItAll runs,
            // so provider edits given on the command line are not applied in this mode.
            if (iah.gui) {
                try {                    
                    tool.runGUI(iah);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();   
                    System.exit(-1);
                }
            }
            // The last --add is still pending after the loop and is stored here, keyed by its
            // provider name.
            if (sph != null) {
                iah.newProviders.put(sph.providerName,sph);
            }
            tool.doItAll(iah);
            return;
        } catch (SecurityToolException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Carries the parsed options from main to the do* paths. The default values mean "leave
     * unchanged": empty sets, null strings, a null azRequired and IASSOP_NOTH.
     */
    static class InputArgsHolder {
        /**
         * Identity association operation codes; when both --iadd and --irem are given, the last
         * one on the command line wins.
         */
        static final int IASSOP_NOTH = 0;
        static final int IASSOP_ADD = 1;
        static final int IASSOP_REM = 2;
        /**
         * Maps provider name to SecurityProviderHolder for each completed --add/-c pair, so a
         * repeated name keeps the last pair.
         */
        Map newProviders = new HashMap();
        Set remProviders = new HashSet();
        Set accProviders = new HashSet();
        Set raccProviders = new HashSet();
        String inProvider;
        boolean removeInProvider = false;
        String targetURL;
        boolean list = false;
        String cfgFile;
        String password;
        String username;
        String endpointPath;
        String secprovider;
        boolean gui;
        /**
         * Three states: TRUE from --az-on, FALSE from --az-off, and null when the flag is to be
         * left alone; the last of the two options wins.
         */
        Boolean azRequired = null;
        int iAssop = IASSOP_NOTH;
        String iProvider;
        String iName;
        String iPass;
        boolean get;        
    }

    /**
     * Holds one --add name and its -c class while main pairs the options; the class stays null
     * until -c is seen.
     */
    static class SecurityProviderHolder {
        String providerName;
        String providerClass;
    }

    /**
     * Lazily loaded by the first narrow call that needs it and reused afterwards.
     */
    static Class serviceBindingConfigClass;

    static Class securityModuleConfigClass;

    // Substitution for Class.forName(className)
    static Class loadClass(String className) {
        // The checked ClassNotFoundException is turned into NoClassDefFoundError, which carries
        // the same message and needs no catch at the call sites.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
