/*
 * Command-line tool that gets X.509 certificates from a certification authority web service and
 * stores them, with their private keys, in the PStore key store. In create mode a distinguished
 * name is parsed, a key pair and certificate request are generated, the request goes to the CA,
 * and the returned certificate is stored with the new private key under an alias. In renew mode an
 * existing key entry is read and a new request is built for the same subject. That request is
 * signed with the old private key as proof of possession and sent to the CA's key-update call, and
 * the result is stored under the same alias. main parses the arguments, can point configuration at
 * a given file, runs one mode, and then flushes the configuration. The CA proxy is looked up on
 * first use and kept in a field.
 */
package com.garnetor.wasp.security.tools;

import com.garnetor.security.util.CertReqGenerator;
import com.garnetor.security.util.Random;
import com.garnetor.security.x509.X500Name;
import com.garnetor.wasp.security.ca.CAIface;
import com.garnetor.wasp.security.ca.SignaturePOP;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.garnetor.config.Configurator;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.client.WebServiceLookup;
import org.garnetor.webservice.client.WebServiceLookupException;

/**
 * tool to request or update certificate from Certification
 * Authority
 *
 */
public class CertTool {
    
    /**
     * Default CA endpoint, replaced only when the two-argument constructor receives a non-null
     * URL.
     */
    private String caURL = "http://ca.example/CA/";
    /**
     * Passed to PStore.getInstance each time a method opens the store; it may be null.
     */
    private String pstorePassword;
    /**
     * CA proxy cached by getCA, so the lookup happens once per instance.
     */
    private CAIface ca;
    
    
    public CertTool() {
        
    }
    
    
    /**
     * A null caURL keeps the default endpoint, while pstorePassword is stored as given, including
     * null.
     */
    public CertTool(String caURL, String pstorePassword) {
        if (caURL != null) {
            this.caURL = caURL;
        }
        
        this.pstorePassword = pstorePassword;
    }
    
    
    public void requestCert(String alias, String dn, String password, boolean force)
    throws CertToolException {
        
        // alias may be null because it later defaults to the DN; dn and password are required, and
        // password protects the stored private key.
        if (dn == null || password == null) {
            throw new CertToolException("missing required parameter");
        }
        
        // try to create X500Name from string, throw if not valid
        X500Name name = null;
        try {
            name = new X500Name(dn);
        } catch (Exception e) {
            throw new CertToolException("Invalid distinguished name supplied");
        }
        
        // normalize distinguished name
        dn = name.getName();
        
        // Without an alias, the entry is named by the DN string exactly as X500Name.getName
        // returns it.
        if (alias == null) {
            alias = dn;
        }
        
        PStore pstore = null;
        try {
            pstore  = PStore.getInstance(pstorePassword);
        } catch (BadPasswordException e) {
            throw new CertToolException(e.getMessage());
        }
        
        KeyStore keyStore = pstore.getKeyStore();
        
        CertReqGenerator generator = null;
        
        // This is checked before any key generation or CA contact, so a taken alias without force
        // fails cheaply; with force the existing entry is overwritten by setKeyEntry at the end.
        if (keyStore.containsAlias(alias) && !force) {
            throw new CertToolException("Alias already used (try -f parameter to overwrite it).");
        }
        
        X509Certificate cert = null;
        
        try {
            // generate() must run before getRequest and getPrivateKey, because both read the key
            // pair and request it produces.
            generator = new CertReqGenerator(name);
            generator.generate();
        } catch (Exception e) {
            throw new CertToolException("Unable to generate certificate request");
        }
        
        try {
            CAIface ca = getCA();
            
            byte[] encodedCert = null;
            
            // The CA returns the issued certificate in encoded form; lookup, network and parsing
            // failures all become a CertToolException carrying the cause's message.
            encodedCert = ca.requestCertificate( generator.getRequest() );
            
            ByteArrayInputStream bin = new ByteArrayInputStream(encodedCert);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cert = (X509Certificate) cf.generateCertificate(bin);
        } catch (Exception e) {
            throw new CertToolException(e.getMessage());
        }
        
        try {
            // Stores the new private key with a one-element chain holding the issued certificate;
            // the store is touched only if every earlier step succeeded.
            keyStore.setKeyEntry(
                    alias,
                    password,
                    generator.getPrivateKey(),
                    new Certificate[] {cert}
            );
        } catch (Exception e){
            throw new CertToolException(e.getMessage());
        }
        
    }
    
    public void renewCert(String alias, String password)
    throws CertToolException {
        
        if (alias == null || password == null) {
            throw new CertToolException("missing required parameter");
        }
        
        PStore pstore = null;
        try {
            pstore  = PStore.getInstance(pstorePassword);
        } catch (BadPasswordException e) {
            throw new CertToolException(e.getMessage());
        }
        
        KeyStore keyStore = pstore.getKeyStore();
        
        CertReqGenerator generator = null;
        
        PrivateKey oldPrivKey = null;
        
        // Both checks ensure that getCertificateChain and getKey below operate on an existing key
        // entry.
        if (!keyStore.containsAlias(alias)) {
            throw new CertToolException("Alias does not exist.");
        }
        if (!keyStore.isKeyEntry(alias)) {
            throw new CertToolException("Alias is not a key entry type.");
        }

        X509Certificate cert = null;
        
        try {
            // Element 0 of the chain is the entity certificate; re-parsing it gives access to the
            // subject in its to-be-signed part.
            X509Certificate oldCert = (X509Certificate) keyStore.getCertificateChain(alias)[0];
            
            com.garnetor.security.x509.Certificate c = new com.garnetor.security.x509.Certificate(oldCert.getEncoded());
            
            // The caller's password must unlock the old key, and the new entry is later stored
            // under the same password.
            oldPrivKey = (PrivateKey) keyStore.getKey(alias, password);
        
            // The new request keeps the old certificate's subject but carries a freshly generated
            // key pair.
            generator = new CertReqGenerator(c.getTBSCertificate().getSubject());
            generator.generate();
        } catch (Exception e) {
            throw new CertToolException(e.getMessage());
        }
        
        try {
            CAIface ca = getCA(); 
            byte[] encodedCert = null;
        
            // Proof of possession: the request bytes are signed with the old private key, and the
            // same algorithm name is recorded in SignaturePOP so the CA knows how to verify it.
            Signature signature = Signature.getInstance("MD5WithRSA");
            signature.initSign(oldPrivKey, Random.getRandom());
            signature.update(generator.getRequest());
    
            SignaturePOP signaturePOP = new SignaturePOP("MD5WithRSA", signature.sign());
            
            // updateKey receives both the new request and the encoded proof, so the CA can tie the
            // new key to the old certificate.
            encodedCert = ca.updateKey( generator.getRequest(), signaturePOP.encode() );
            
            ByteArrayInputStream bin = new ByteArrayInputStream(encodedCert);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cert = (X509Certificate) cf.generateCertificate(bin);
        } catch (Exception e) {
            throw new CertToolException(e.getMessage());
        }
        
        try {
            // Writes the new private key and certificate under the old alias, using the caller's
            // password.
            keyStore.setKeyEntry(
                alias,
                password,
                generator.getPrivateKey(), 
                new Certificate[] {cert}
            );
        } catch (Exception e) {
            throw new CertToolException(e.getMessage());
        }
    }
    
    
    /**
     * Gets a WebServiceLookup from Context and asks it for a CAIface proxy bound to caURL; the
     * result is cached in the ca field, so later calls skip the lookup.
     */
    private CAIface getCA() throws WebServiceLookupException {
        if (ca == null) {

            WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
    
            ca = (CAIface) lookup.lookup(
                caURL,
                caIfaceClass == null ? (caIfaceClass = classForName("com.garnetor.wasp.security.ca.CAIface")) : caIfaceClass
            );

        }
        return ca;
    }
    
    
    /**
     * main method
     * @param args Command line arguments
     */
    public static void main(String[] args) {
        
        String alias = null;
        String dn = null;
        String password = null;
        boolean force = false;
        // 1 means create, 2 means renew, and -1 means unset until the first argument is checked.
        int mode = -1;
        String caURL = null;
        String pstorePassword = null;
        String regPath = null;
        
        // Fewer than three arguments prints usage; for example, "renew -alias x" has only three
        // tokens and passes, but "renew -alias" has two and stops here.
        if (args.length < 3) {
            System.err.println("Usage is: certtool create [-alias <alias>] <Subject DN> [-caURL <url>]");
            System.err.println("                          [-f] -password <password> [-d config_path] ");
            System.err.println("      or");
            System.err.println("          certtool renew -alias <alias> -password <password> [-caURL <url>]");
            System.err.println("                         [-d config_path]\n");
            System.err.println("options:");
            System.err.println("\t-alias\t\tAlias of the local identity");
            System.err.println("\tSubject DN\tSubject name to be used in certificate request");
            System.err.println("\t-password\tPassword used for the private key encryption/decryption");
            System.err.println("\t-caURL\t\tURL of the Certification Authority");
            System.err.println("\t-f\t\tOverwrite exisiting identity");
            System.err.println("\t-d\t\tPath to config to work with");
            return;
        }
        
        if (args[0].equals("create")) {
            mode = 1;
        } else if (args[0].equals("renew")) {
            mode = 2;
        } else {
            System.err.println("Invalid command: " + args[0]);
            return;
        }
        
        // Options that take a value advance i and stop if no value follows; for example, "create
        // CN=a -password" ends with "Missing password."
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("-caURL")) {
                i++;
                if (i >= args.length) {
                    System.err.println("Missing CA URL parameter.");
                    return;
                }
                caURL = args[i];
            } else if (args[i].equals("-alias")) {
                i++;
                if (i >= args.length) {
                    System.err.println("Missing alias name.");
                    return;
                }
                alias = args[i];
            } else if (args[i].equals("-password")) {
                i++;
                if (i >= args.length) {
                    System.err.println("Missing password.");
                    return;
                }
                password = args[i];
            } else if (args[i].equals("-f")) {
                // Overwriting applies only to create, so -f is rejected in renew mode.
                if (mode != 1) {
                    System.err.println("Invalid parameter: -f");
                    return;
                }
                force = true;
            } else if (args[i].equals("-d")) {
                i++;
                if (i >= args.length) {
                    System.err.println("Missing path to config.");
                    return;
                }
                regPath = args[i];
            } else {
                // In create mode any unrecognized token is taken as the DN, and a later one
                // replaces an earlier one; in renew mode such a token is an error.
                if (mode != 1) {
                    System.err.println("Invalid parameter: " + args[i]);
                    return;
                }
                dn = args[i];
            }
        }
        
        CertTool tool = new CertTool(caURL, pstorePassword);
        
        // add custom config file if requested
        if (regPath != null) {
            // A missing or empty file is first filled with a minimal config element named main,
            // while a non-empty existing file is left unchanged.
            File f = new File(regPath);
            try {
                if (!f.exists() || f.length() == 0) {
                    FileWriter fw = new FileWriter(f);
                    fw.write("<config name=\"main\">");
                    fw.write("\n\n</config>");
                    fw.flush();
                    fw.close();
                }
                // The property is set before the Configurator is obtained and before either mode
                // opens the PStore.
                System.setProperty("pstore.source.config.file", f.getCanonicalPath());
            } catch (IOException e) {
                System.err.println("Cannot create config file: " + f.getAbsolutePath());
                e.printStackTrace(System.err);
                return;
            }
        }
        
        // The Configurator is used here only for the flush after the command runs.
        Configurator c = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        
        try {
            if (mode == 1) {
                tool.requestCert(alias, dn, password, force);
            } else if (mode == 2) {
                tool.renewCert(alias, password);
            }
        } catch (CertToolException e) {
            System.err.println(e.getMessage());
        }
        
        // The flush runs only when no custom config path was given.
        if (regPath == null) {
            // flush memory to disk
            c.flush();
        }
        
        System.out.println("Done.");
    }

	
    /**
     * Lazily filled by getCA through classForName.
     */
    static Class caIfaceClass;
    
    
    
    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so callers need no
     * checked handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
