/*
 * Manages identities (a private key with its certificate chain) and trusted certificates, both in
 * a local protected store and in a remote store reached through a looked-up PStore service. main
 * reads a command word and options, opens the local PStore from a config file or the default one,
 * builds one IdentityTool, sets credentials when a server is involved, and dispatches on the
 * command's index. Every server-side method first calls getServerPStore, which looks up the remote
 * service once and caches both it and a user-store proxy over it, so setCredentials has to run
 * before that first call for a security provider to reach the stub. A trusted certificate is
 * stored under its subject DN string, and only when it is self-signed or its issuer's DN is not
 * already an alias. User bindings are kept in the user property "X509CertificateChain".
 */
package com.garnetor.wasp.security.tools;

import com.garnetor.security.pstore.PStoreImpl;
import com.garnetor.security.util.Base64;
import com.garnetor.security.util.IdentityGenerator;
import com.garnetor.security.x509.X500Name;
import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.security.pstore.ConfigPStoreSource;
import com.garnetor.wasp.tools.security.userstoretool.UserStoreTool;
import com.ixretia.wasp.bc.SysServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.garnetor.config.Configurator;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.UserStoreProxy;
import org.ixretia.wasp.webservice.LookupException;

/**
 * One instance serves a whole main run: it pairs the local PStore with a remote PStoreService and
 * a user-store proxy that are created lazily.
 */
public class IdentityTool {
  /**
   * Local protected store; its key store and user store are fetched from it each time they are
   * needed, and the field is never reassigned.
   */
  private PStore pstore;
  /**
   * Null means no server; getServerPStore then throws IllegalStateException. The value also
   * appears in error messages.
   */
  private String serverURL;
  /**
   * Null until the first getServerPStore call. importIdentity checks it to choose between the
   * server and the local key store.
   */
  private PStoreService serverPStore;
  /**
   * Set in the same lookup as serverPStore, so it is null until getServerPStore has run.
   */
  private UserStore userStoreProxy;
  /**
   * Written by setCredentials and read only during the first lookup, so a value set after the stub
   * exists is not applied to it.
   */
  private String secProvider;

  /**
   * Only stores the references; no lookup happens here, so local-only commands work with a null
   * server URL.
   */
  public IdentityTool(PStore pstore2, String serverURL2) {
    pstore = pstore2;
    serverURL = serverURL2;
  }

  /**
   * The trust entry is keyed by the certificate's subject DN. Example: subject "CN=a" issued by
   * "CN=ca" while the server already has alias "CN=ca": no entry is written for "CN=a", and only
   * the user binding is set when alias is non-null.
   */
  public void addTrustedToServer(String alias, X509Certificate cert) throws IdentityToolException {
    // The return value is ignored; the call is made so that serverPStore and userStoreProxy are
    // initialized before they are dereferenced below.
    getServerPStore();

    // self-signed, or issuer not yet in serverPStore: store the certificate itself as trusted
    String subjectName = cert.getSubjectDN().toString();
    String issuerName = cert.getIssuerDN().toString();
    // DNs are compared as toString() text, so the same name written differently counts as a
    // different issuer.
    if (subjectName.equals(issuerName) || !serverPStore.containsAlias(issuerName)) {
      try {
        serverPStore.setCertificateEntry(subjectName, new X509Certificate[]{cert});
      } catch (BadPasswordException e) {
        // Each exception is wrapped with its class name as a prefix directly followed by its
        // message; a null message leaves only the prefix. The same pattern recurs throughout this
        // class.
        throw new IdentityToolException("BadPasswordException" +
                ((e.getMessage() != null) ? e.getMessage() : ""), e);
      } catch (KeyStoreException e) {
        throw new IdentityToolException("KeyStoreException" +
                ((e.getMessage() != null) ? e.getMessage() : ""), e);
      }
    }

    // With a null alias only the trust entry is touched and the user store is left alone.
    if (alias != null) {
      try {
        // The stored value is a one-element array holding just this certificate, not a full chain.
        userStoreProxy.setUserProperty(alias, "X509CertificateChain",
                new X509Certificate[]{cert});
      } catch (UserStoreException e) {
        throw new IdentityToolException("UserStoreException" +
                ((e.getMessage() != null) ? e.getMessage() : ""), e);
      }
    }
  }

  /**
   * Copies a chain from the local key store to the server as a trusted entry. The server alias is
   * the leaf's subject DN rather than alias, and the user store is not changed.
   */
  public void addTrustedToServer(String alias) throws IdentityToolException {
    getServerPStore();
    KeyStore keyStore = pstore.getKeyStore();
    // Checked before reading the chain, so a missing alias produces a clear message instead of a
    // store error.
    if (!keyStore.containsAlias(alias)) {
      throw new IdentityToolException("Protected store does not contain alias " + alias);
    }
    Certificate[] certChain;
    try {
      certChain = keyStore.getCertificateChain(alias);
    } catch (KeyStoreException e) {
      throw new IdentityToolException("KeyStoreException" +
              ((e.getMessage() != null) ? e.getMessage() : ""), e);
    }
    // Element 0 is taken as the leaf; an empty chain or a non-X.509 certificate makes this line
    // throw.
    X509Certificate cert = (X509Certificate) certChain[0];
    String subjectName = cert.getSubjectDN().toString();
    String issuerName = cert.getIssuerDN().toString();
    if (subjectName.equals(issuerName) || !serverPStore.containsAlias(issuerName)) {
      // self-signed, or issuer not yet in serverPStore: store the whole chain as trusted
      X509Certificate[] certs = new X509Certificate[certChain.length];
      // Element-wise cast: a non-X.509 element throws ClassCastException before anything is
      // written to the server.
      for (int i = 0; i < certs.length; i++) {
        certs[i] = (X509Certificate) certChain[i];
      }
      try {
        serverPStore.setCertificateEntry(subjectName, certs);
      } catch (BadPasswordException e) {
        throw new IdentityToolException("BadPasswordException" +
                ((e.getMessage() != null) ? e.getMessage() : ""), e);
      } catch (KeyStoreException e) {
        throw new IdentityToolException("KeyStoreException" +
                ((e.getMessage() != null) ? e.getMessage() : ""), e);
      }
    }
  }

  /**
   * Shared by client and server removal. If alias is a key-store entry, the entry is deleted and,
   * when fromUserStore is set, the chain property is removed from every user matching its leaf
   * certificate. Otherwise alias is treated as a user id: the user's certificate entry is deleted
   * from the key store, then the user. If neither store has it, an exception is thrown.
   */
  private void removeAlias(String alias, boolean fromUserStore, KeyStore keyStore, UserStore userStore) throws IdentityToolException {
    if (keyStore.containsAlias(alias)) {
      Certificate[] certChain = null;
      try {
        // The chain has to be read before deleteEntry, because the entry is gone afterwards.
        certChain = keyStore.getCertificateChain(alias);
        keyStore.deleteEntry(alias);
      } catch (KeyStoreException e) {
        throw new IdentityToolException("KeyStoreException" +
                ((e.getMessage() != null) ? e.getMessage() : ""), e);
      }
      // With fromUserStore false, user properties stay untouched even when users refer to the
      // deleted certificate.
      if (fromUserStore && (certChain != null)) {
        X509Certificate[] certs = new X509Certificate[certChain.length];
        for (int i = 0; i < certs.length; i++) {
          certs[i] = (X509Certificate) certChain[i];
        }
        // The filter has one key, "X509Certificate", set to the leaf; matching the users against
        // it is left to the user store.
        HashMap filter = new HashMap(1);
        filter.put("X509Certificate",
                certs[0]);
        UserIterator iter = userStore.getUsers(filter);
        // Only the chain property is removed; the matching user entries themselves remain.
        while (iter.hasNext()) {
          UserEntry userEntry = iter.next();
          userStore.removeUserProperty(userEntry.getUserId(), "X509CertificateChain");
        }
      }
    } else {
      // maybe it's in userStore
      if (userStore.hasUser(alias, null)) {
        // The single-certificate property is tried first, with the first element of
        // "X509CertificateChain" as a fallback.
        Map map = userStore.getUserProperties(alias);
        X509Certificate cert = (X509Certificate) map.get("X509Certificate");
        if (cert == null && map.get("X509CertificateChain") != null) {
          cert = (X509Certificate) ((Certificate[]) map.get("X509CertificateChain"))[0];
        }
        // With no certificate found, the key store is left alone and only the user is deleted.
        if (cert != null) {
          try {
            keyStore.deleteEntry(cert.getSubjectDN().getName());
          } catch (KeyStoreException e) {
            throw new IdentityToolException("KeyStoreException" +
                    ((e.getMessage() != null) ? e.getMessage() : ""), e);
          }
        }
        try {
          // The user is deleted whether or not a key-store entry was removed above.
          userStore.deleteUser(alias);
        } catch (UserStoreException e) {
          throw new IdentityToolException("UserStoreException" +
                  ((e.getMessage() != null) ? e.getMessage() : ""), e);
        }
      } else {
        throw new IdentityToolException("Alias " + alias + " cannot be found on server "
                + serverURL);
      }
    }
  }
  /**
   * On the server, removal always also strips matching user chain properties.
   */
  public void removeFromServer(String alias) throws IdentityToolException {
    getServerPStore();
    removeAlias(alias, true, serverPStore, userStoreProxy);
  }

  /**
   * Downloads the chain stored on the server under alias and stores the whole chain locally under
   * the leaf's subject DN, following the same self-signed or unknown-issuer rule. When toUserStore
   * is set, it also binds the leaf to alias in the local user store.
   */
  public void addTrustedToClient(String alias, boolean toUserStore) throws IdentityToolException {
    getServerPStore();
    Certificate[] certChain = null;
    try {
      certChain = serverPStore.getCertificateChain(alias);
    } catch (KeyStoreException e) {
      throw new IdentityToolException("KeyStoreException" +
              ((e.getMessage() != null) ? e.getMessage() : ""), e);
    }
    // A null and an empty chain both count as an alias that is absent from the server.
    if (certChain == null || certChain.length == 0) {
      throw new IdentityToolException("Cannot find alias " + alias + " on server "
              + serverURL);
    }
    KeyStore keyStore = pstore.getKeyStore();
    String subjectName = ((X509Certificate) certChain[0]).getSubjectDN().toString();
    String issuerName = ((X509Certificate) certChain[0]).getIssuerDN().toString();
    try {
      if (subjectName.equals(issuerName) || !keyStore.containsAlias(issuerName)) {
        // self-signed, or issuer not yet in the local keystore
        keyStore.setCertificateEntry(subjectName, certChain);
      }
      // The user binding is written even when the trust entry was skipped because the issuer was
      // already trusted.
      if (toUserStore) {
        pstore.getUserStore().setUserProperty(alias, "X509CertificateChain",
                new X509Certificate[]{(X509Certificate) certChain[0]});
      }
    } catch (BadPasswordException e) {
      throw new IdentityToolException("BadPassword " +
              ((e.getMessage() != null) ? e.getMessage() : ""), e);
    } catch (KeyStoreException e) {
      throw new IdentityToolException("KeyStoreException " +
              ((e.getMessage() != null) ? e.getMessage() : ""), e);
    } catch (UserStoreException e) {
      throw new IdentityToolException("UserStoreException " +
              ((e.getMessage() != null) ? e.getMessage() : ""), e);
    }
  }

  /**
   * Works only on the local store and never contacts the server. A null alias skips the user
   * store.
   */
  public void addTrustedToClient(X509Certificate cert, String alias) throws IdentityToolException {
    // Thrown unwrapped, unlike the store failures below.
    if (cert == null) throw new IllegalArgumentException("cert parameter cannot be null");

    KeyStore keyStore = pstore.getKeyStore();
    String subjectName = cert.getSubjectDN().toString();
    String issuerName = cert.getIssuerDN().toString();
    try {
      // self-signed, or issuer not yet in the keystore: store the certificate itself as trusted
      if (subjectName.equals(issuerName) || !keyStore.containsAlias(issuerName)) {
        keyStore.setCertificateEntry(subjectName, new X509Certificate[]{cert});
      }
    } catch (BadPasswordException e) {
      throw new IdentityToolException("BadPassword " +
              ((e.getMessage() != null) ? e.getMessage() : ""), e);
    } catch (KeyStoreException e) {
      throw new IdentityToolException("KeyStoreException " +
              ((e.getMessage() != null) ? e.getMessage() : ""), e);
    }
    // The trust entry is written first; if the user store then fails, that entry stays in place.
    try {
      if (alias != null) {
        pstore.getUserStore().setUserProperty(alias, "X509CertificateChain",
                new X509Certificate[]{cert});
      }
    } catch (UserStoreException e) {
      e.printStackTrace();
      throw new IdentityToolException("UserStoreException " +
              ((e.getMessage() != null) ? e.getMessage() : ""), e);
    }
  }
  /**
   * Delegates with the local key and user stores; no server lookup happens.
   */
  public void removeFromClient(String alias, boolean fromUserStore) throws IdentityToolException {
    KeyStore keyStore = pstore.getKeyStore();
    UserStore userStore = pstore.getUserStore();
    removeAlias(alias, fromUserStore, keyStore, userStore);
  }

  public void importIdentity(String alias, String keyPass, Key key, Certificate[] certificateChain) throws IdentityToolException {
    // The target depends on whether the server stub exists: importserver calls getServerPStore
    // before reaching here, while import leaves it null and writes locally.
    KeyStore keyStore = (serverPStore == null) ? pstore.getKeyStore() : serverPStore;
    try {
      // A null key stores a certificate-only entry, and keyPass is not used.
      if (key == null) {
        keyStore.setCertificateEntry(alias, certificateChain);
      } else {
        keyStore.setKeyEntry(alias, keyPass, key, certificateChain);
      }
    } catch (Exception e) {
      throw new IdentityToolException("Identity import failed", e);
    }
  }

  /**
   * Lazily creates and caches the remote stub. The order matters: the URL is checked, the lookup
   * context is initialized, the service is looked up, the provider is applied, and then the
   * user-store proxy is built on the same stub.
   */
  private PStoreService getServerPStore() throws IdentityToolException {
    if (serverURL == null) {
      throw new IllegalStateException("serverURL was not specified");
    }
    if (serverPStore == null) {
      // Called for its effect only; the returned object is discarded.
      Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
      try {
        // The cast assumes that the looked-up service implements PStoreService.
        serverPStore = (PStoreService) SysServices.lookup(serverURL, "PStore", "4.6");
        // The provider is only applied when setCredentials chose one before this first lookup.
        if (secProvider != null) {
          try {
            SysServices.setInitiatingProvider(serverPStore, secProvider);
          } catch (NoSuchProviderException e) {
            throw new IdentityToolException("Unable to set security provider on stub." +
                    "No such provider:" + e.getMessage());
          }
        }
        // The proxy wraps the same stub, so user-store calls use the same connection and provider.
        userStoreProxy = new UserStoreProxy(serverPStore);
      } catch (LookupException e) {
        throw new IdentityToolException(e);
      }
    }
    return serverPStore;
  }

  /**
   * Scans the iterator linearly and consumes it, comparing ids with case-sensitive equals; it
   * returns true at the first match and false when the iterator is exhausted or empty.
   */
  private static boolean containsUser(UserIterator users, String user) {
    while (users.hasNext()) {
      String actName = users.next().getUserId();
      if (actName.equals(user)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps only aliases that are not key entries, i.e. certificate-only trust entries. Example:
   * aliases {"me", "CN=ca"}, where "me" holds a key, gives {"CN=ca"}. Null or no aliases gives an
   * empty array, never null.
   */
  public String[] getTrustedFromServer() throws IdentityToolException {
    getServerPStore();
    String[] aliases = serverPStore.getAliases();
    if (aliases == null || aliases.length == 0) {
      return new String[0];
    } else {
      ArrayList retval = new ArrayList(aliases.length);
      for (int i = 0; i < aliases.length; i++) {
        if (!serverPStore.isKeyEntry(aliases[i])) {
          retval.add(aliases[i]);
        }
      }
      return (String[])retval.toArray(new String[0]);
    }
  }

  /**
   * Returns the server's array as is, so it can be null; printStringArray shows that as <<Empty>>.
   */
  public String[] getAliasesFromServer() throws IdentityToolException {
    getServerPStore();
    return serverPStore.getAliases();
  }

  /**
   * Same filtering as getTrustedFromServer, applied to the local key store with no server lookup.
   */
  public String[] getTrustedFromClient() {
    KeyStore keyStore = pstore.getKeyStore();
    String[] aliases = keyStore.getAliases();
    if (aliases == null || aliases.length == 0) {
      return new String[0];
    } else {
      ArrayList retval = new ArrayList(aliases.length);
      for (int i = 0; i < aliases.length; i++) {
        if (!keyStore.isKeyEntry(aliases[i])) {
          retval.add(aliases[i]);
        }
      }
      return (String[])retval.toArray(new String[0]);
    }
  }
  /**
   * Generates a key and certificate chain, using the given subject DN or a name-only generator
   * when the DN is null, and stores them locally under name, protected by password. Any failure,
   * including an unparsable DN, is wrapped.
   */
  public void newIdentity(String name, String password, String subjectDN) throws IdentityToolException {
    try {
      IdentityGenerator generator;
      if (subjectDN != null) {
        X500Name subject = new X500Name(subjectDN);
        generator = new IdentityGenerator(name, subject);
      } else {
        generator = new IdentityGenerator(name);
      }
      // Must run before getPrivateKey and getCertificateChain are read.
      generator.generate();
      KeyStore kstore = pstore.getKeyStore();
      kstore.setKeyEntry(name, password, generator.getPrivateKey(), generator.getCertificateChain());
    } catch (Exception e) {
      throw new IdentityToolException("Cannot create new identity", e);
    }
  }

  /**
   * The key pair is generated locally and then sent to the server. A bad DN therefore fails before
   * any server contact.
   */
  public void newIdentityOnServer(String name, String password, String subjectDN) throws IdentityToolException {
    try {
      IdentityGenerator generator;
      if (subjectDN != null) {
        X500Name subject = new X500Name(subjectDN);
        generator = new IdentityGenerator(name, subject);
      } else {
        generator = new IdentityGenerator(name);
      }
      generator.generate();
      getServerPStore();
      serverPStore.setKeyEntry(name, password, generator.getPrivateKey(), generator.getCertificateChain());
      // This also marks the new leaf as trusted on the server when it is self-signed or its issuer
      // is unknown, and binds it to user name. An IdentityToolException thrown here is wrapped
      // again by the catch below.
      addTrustedToServer(name, generator.getCertificateChain()[0]);
    } catch (Exception e) {
      throw new IdentityToolException("Cannot create new identity", e);
    }
  }

  /**
   * Copies key and chain from the server to the local key store under the same alias and password.
   * The password has to open the server entry.
   */
  public void copyIdentityToClient(String name, String password) throws IdentityToolException {
    getServerPStore();
    if (!serverPStore.containsAlias(name)) {
      throw new IdentityToolException("The server " + serverURL + " does not contain "
              + "alias '" + name + "'");
    }
    try {
      Key key = serverPStore.getKey(name, password);
      Certificate[] chain = serverPStore.getCertificateChain(name);
      pstore.getKeyStore().setKeyEntry(name, password, key, chain);
    } catch (BadPasswordException e) {
      throw new IdentityToolException(e);
    } catch (KeyStoreException e) {
      throw new IdentityToolException("KeyStoreException " +
              ((e.getMessage() != null) ? e.getMessage() : ""), e);
    }
  }

  /**
   * Mirror of copyIdentityToClient. The local alias is checked before the lookup, so a missing
   * alias fails without contacting the server.
   */
  public void copyIdentityToServer(String name, String password) throws IdentityToolException {
    KeyStore keyStore = pstore.getKeyStore();
    if (!keyStore.containsAlias(name)) {
      throw new IdentityToolException("Cannot find alias '" + name + "'");
    }
    getServerPStore();

    try {
      Key key = keyStore.getKey(name, password);
      Certificate[] chain = keyStore.getCertificateChain(name);
      serverPStore.setKeyEntry(name, password, key, chain);
    } catch (BadPasswordException e) {
      throw new IdentityToolException(e);
    } catch (KeyStoreException e) {
      throw new IdentityToolException("KeyStoreException " +
              ((e.getMessage() != null) ? e.getMessage() : ""), e);
    }
  }

  /**
   * Looks in the server key store first. If the alias is not there, it falls back to the user's
   * "X509CertificateChain" property. A user with no certificates, or an alias found in neither
   * store, raises an exception.
   */
  public Certificate[] getCertificateChainOnServer(String alias) throws IdentityToolException {
    getServerPStore();
    if (serverPStore.containsAlias(alias)) {
      try {
        return serverPStore.getCertificateChain(alias);
      } catch (KeyStoreException e) {
        throw new IdentityToolException("KeyStoreException " +
                ((e.getMessage() != null) ? e.getMessage() : ""), e);
      }
    } else {
      if (userStoreProxy.hasUser(alias, null)) {
        try {
          // The cast matches how this class stores the property, as an X509Certificate array.
          X509Certificate[] certs =
                  (X509Certificate[])userStoreProxy.getUserProperty(alias,
                  "X509CertificateChain");
          if (certs == null || certs.length == 0) {
            throw new IdentityToolException("UserStore contains alias '" + alias + "', but it has no certificates assigned.");
          } else {
            return certs;
          }
        } catch (UserStoreException e) {
          throw new IdentityToolException("UserStoreException " +
                  ((e.getMessage() != null) ? e.getMessage() : ""), e);
        }
      } else {
        throw new IdentityToolException("Alias '" + alias + "' cannot be found on server " + serverURL);
      }
    }
  }

  /**
   * Writes each certificate's DER bytes, Base64-encoded, between BEGIN and END CERTIFICATE marker
   * lines, in chain order. A null or empty chain returns without creating the file. An existing
   * file is overwritten.
   */
  public static void writeCertChain(Certificate[] chain, String filePath) throws IdentityToolException {
    if (chain == null || chain.length == 0) return;
    try {
      FileOutputStream fout = new FileOutputStream(filePath);
      for (int i = 0; i < chain.length; i++) {
        fout.write("-----BEGIN CERTIFICATE-----\n".getBytes("UTF-8"));
        fout.write(Base64.encode(chain[i].getEncoded()));
        fout.write("-----END CERTIFICATE-----\n".getBytes("UTF-8"));
      }
      fout.close();
    } catch (Exception e) {
      throw new IdentityToolException(e);
    }
  }

  /**
   * Processing runs in stages: the command word is matched, options are parsed, the local store is
   * opened, the selected command is run, and then the default configuration is flushed. Usage
   * errors and failures print to stderr and exit with -1.
   */
  public static void main(String[] args) {
    // The position of each word in this array is its case number in the switch below. Inserting a
    // word shifts every later case number.
    String[] commands = {
      "new", "newserver", "add", "addserver", "lstrusted",
      "lstrustedserver", "list", "listserver", "export",
      "exportserver", "copy", "copyfromserver",
      "remove", "removeserver", "gui", "--gui",
      "import", "importserver"
    };

    if (args == null || args.length == 0) {
      help();
      System.exit(-1);
    }

    int command;
    // Lowercased so that command words are case-insensitive; "lsTrusted" becomes "lstrusted",
    // index 4.
    String stringCommand = args[0].toLowerCase();
    for (command = 0; command < commands.length; command++) {
      if (commands[command].equals(stringCommand)) break;
    }
    // The loop leaves command equal to the array length only when no word matched.
    if (command == commands.length) {
      System.err.println("Invalid command " + args[0]);
      System.exit(-1);
    }

    String alias = null;
    String subjectDN = null;
    String keyPass = null;
    String serverURL = null;
    String configFilePath = null;
    String secondConfigPath = null;
    String certFilePath = null;
    String password = null;
    String userName = null;
    String provider = null;
    boolean toUserStore = false;
    String keyFilePath = null;
    String pkcs12FilePath = null;

    // Option names are lowercased, but their values are kept as typed. A valued option advances i
    // past its value after a bounds check. Example: "-Alias me" sets alias to "me". A repeated
    // option overwrites the earlier value.
    for (int i = 1; i < args.length; i++) {
      String arg = args[i].toLowerCase();
      if (arg.equals("-alias")) {
        i++;
        if (i >= args.length) {
          System.err.println("Missing alias name.");
          System.exit(-1);
        }
        alias = args[i];
      } else if (arg.equals("-keypassword")) {
        i++;
        if (i >= args.length) {
          System.err.println("Missing key password.");
          System.exit(-1);
        }
        keyPass = args[i];
      } else if (arg.equals("-subject")) {
        i++;
        if (i >= args.length) {
          System.err.println("Missing subject DN.");
          System.exit(-1);
        }
        subjectDN = args[i];
      } else if (arg.equals("-config")) {
        i++;
        if (i >= args.length) {
          System.err.println("Missing config path.");
          System.exit(-1);
        }
        configFilePath = args[i];
      } else if (arg.equals("-url")) {
        i++;
        if (i >= args.length) {
          System.err.println("Missing server url.");
          System.exit(-1);
        }
        serverURL = args[i];
      } else if (arg.equals("-username")) {
        i++;
        if (i >= args.length) {
          System.err.println("Missing user name");
          System.exit(-1);
        }
        userName = args[i];
      } else if (arg.equals("-password")) {
        i++;
        if (i >= args.length) {
          System.err.println("Missing password.");
          System.exit(-1);
        }
        password = args[i];
      } else if (arg.equals("-secprovider")) {
        i++;
        if (i >= args.length) {
          System.err.println("Missing password.");
          System.exit(-1);
        }
        provider = args[i];
      } else if (arg.equals("-certfile")) {
        i++;
        if (i >= args.length) {
          System.err.println("Missing key password.");
          System.exit(-1);
        }
        certFilePath = args[i];
      } else if (arg.equals("-keyfile")) {
        i++;
        if (i >= args.length) {
          System.err.println("Missing key password.");
          System.exit(-1);
        }
        keyFilePath = args[i];
      } else if (arg.equals("-pkcs12file")) {
        // PKCS#12 import requires Java 1.4+
        if (System.getProperty("java.version", "1.3").startsWith("1.3")) {
          System.err.println("Import of PKCS#12 package is only available on Java 2 version 1.4+.");
          System.exit(-1);
        }
        i++;
        if (i >= args.length) {
          System.err.println("Missing key password.");
          System.exit(-1);
        }
        pkcs12FilePath = args[i];
      } else if (arg.equals("-user")) {
        // A plain flag that takes no value.
        toUserStore = true;
      } else if (arg.equals("-config2")) {
        i++;
        if (i >= args.length) {
          System.err.println("Missing second config path.");
          System.exit(-1);
        }
        secondConfigPath = args[i];
      } else {
        System.err.println("Invalid option: " + args[i]);
        System.exit(-1);
      }
    }

    // Now all arguments are parsed. Can do the work

    PStore pstore = null;
    // Obtained only when no config file is given, or when a server URL is set. The final flush
    // runs only in the first case.
    Configurator configurator = null;
    if (configFilePath != null) {
      // getPStore exits the process on failure, so pstore is non-null after this branch.
      pstore = getPStore(configFilePath);
    } else {
      try {
        configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        // A null argument opens the default protected store.
        pstore = PStore.getInstance(null);
      } catch (BadPasswordException e) {
        System.err.println("Cannot open default protected store: ");
        e.printStackTrace(System.err);
        System.exit(-1);
      }
    }
    if (serverURL != null) {
      configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
    }
    // One tool serves the whole run; its server stub is looked up at most once.
    IdentityTool tool = new IdentityTool(pstore, serverURL);
    try {
      // Case numbers follow the positions in the commands array. Server commands call
      // setCredentials before any server method, so the provider is known when the stub is
      // created.
      switch (command) {
        case 0: {
          if (alias == null || keyPass == null) {
            System.err.println("Both alias and key password must be specified");
            System.exit(-1);
          }
          tool.newIdentity(alias, keyPass, subjectDN);
          break;
        }
        case 1: {
          if (alias == null || keyPass == null) {
            System.err.println("Both alias and key password must be specified");
            System.exit(-1);
          }
          tool.setCredentials(userName, password, provider);
          tool.newIdentityOnServer(alias, keyPass, subjectDN);
          break;
        }
        case 2: {
          // With a certificate file, "add" works only locally. "-user" binds the certificate to
          // alias, which is then required.
          if (certFilePath != null) {
            X509Certificate cert = null;
            try {
              FileInputStream fin = new FileInputStream(certFilePath);
              CertificateFactory cf;
              // Uses "X509" as the certificate type name for the JDK factory; the file is parsed
              // as a single certificate.
              cf = CertificateFactory.getInstance("X509");
              cert = (X509Certificate) cf.generateCertificate(fin);
            } catch (Exception e) {
              System.err.println("Cannot get certificate from: " + certFilePath);
              e.printStackTrace(System.err);
              System.exit(-1);
            }
            if (toUserStore) {
              if (alias == null) {
                System.err.println("Alias must be specified, when adding to the user store");
                System.exit(-1);
              }
              tool.addTrustedToClient(cert, alias);
            } else {
              tool.addTrustedToClient(cert, null);
            }
          } else {
            // Without a certificate file, the certificate chain is downloaded from the server
            // under alias.
            if (alias == null) {
              System.err.println("Alias or certPath must be specified");
              System.exit(-1);
            }
            tool.setCredentials(userName, password, provider);
            tool.addTrustedToClient(alias, toUserStore);
          }
          break;
        }
        case 3: {
          if (alias == null) {
            System.err.println("Alias must be specified");
            System.exit(-1);
          }
          tool.setCredentials(userName, password, provider);
          // The certificate file path reads a single certificate; otherwise the chain is taken
          // from the local store.
          if (certFilePath != null) { // add trusted certificate
            X509Certificate cert = null;
            try {
              FileInputStream fin = new FileInputStream(certFilePath);
              CertificateFactory cf;
              cf = CertificateFactory.getInstance("X509");
              cert = (X509Certificate) cf.generateCertificate(fin);
            } catch (Exception e) {
              System.err.println("Cannot get certificate from: " + certFilePath);
              e.printStackTrace(System.err);
              System.exit(-1);
            }
            tool.addTrustedToServer(alias, cert);
          } else { // copy the chain from the local keystore
            tool.addTrustedToServer(alias);
          }
          break;
        }
        // "lstrusted" prints only the local certificate-only entries.
        case 4: {
          String[] trusted = tool.getTrustedFromClient();
          printStringArray(trusted);
          break;
        }
        case 5: {
          tool.setCredentials(userName, password, provider);
          String[] trusted = tool.getTrustedFromServer();
          printStringArray(trusted);
          break;
        }
        // "list" prints every local alias, including key entries, by reading the key store
        // directly.
        case 6: {
          String[] aliases = pstore.getKeyStore().getAliases();
          printStringArray(aliases);
          break;
        }
        case 7: {
          tool.setCredentials(userName, password, provider);
          String[] aliases = tool.getAliasesFromServer();
          printStringArray(aliases);
          break;
        }
        // "export" tries the local key store first and then a local user's chain property.
        case 8: {
          if (alias == null || certFilePath == null) {
            System.err.println("Both alias and certFile must be specified");
            System.exit(-1);
          }
          KeyStore keystore = pstore.getKeyStore();
          UserStore userstore = pstore.getUserStore();
          if (keystore.containsAlias(alias)) {
            Certificate[] certChain = keystore.getCertificateChain(alias);
            writeCertChain(certChain, certFilePath);
          } else if (containsUser(userstore.getUsers(), alias)) {
            Certificate[] certs = (Certificate[])userstore.getUserProperty(alias, "X509CertificateChain");
            writeCertChain(certs, certFilePath);
          } else {
            System.err.println("Alias '" + alias + "' cannot be found");
            System.exit(-1);
          }
          break;
        }
        // "exportserver" reuses the server fallback from the key store to the user store.
        case 9: {
          if (alias == null || certFilePath == null) {
            System.err.println("Both alias and certFile must be specified");
            System.exit(-1);
          }
          tool.setCredentials(userName, password, provider);
          writeCertChain(tool.getCertificateChainOnServer(alias), certFilePath);
          break;
        }
        case 10: {
          if (alias == null || keyPass == null) {
            System.err.println("Both alias and keyPassword must be specified");
            System.exit(-1);
          }
          // Exactly one of -url and -config2 must be given. Both, or neither, reach the error
          // branch below.
          if (serverURL != null && secondConfigPath == null) {
            tool.setCredentials(userName, password, provider);
            tool.copyIdentityToServer(alias, keyPass);
          } else if (secondConfigPath != null && serverURL == null) {
            // Opens a second local store; getPStore creates an empty config file there if the file
            // is missing.
            PStore secondPStore = getPStore(secondConfigPath);
            KeyStore keystore = pstore.getKeyStore();
            if (!keystore.containsAlias(alias)) {
              System.err.println("Cannot find alias '" + alias + "'.");
              System.exit(-1);
            }
            try {
              Key key = keystore.getKey(alias, keyPass);
              Certificate[] chain = keystore.getCertificateChain(alias);
              secondPStore.getKeyStore().setKeyEntry(alias, keyPass, key, chain);
            } catch (Exception e) {
              System.err.println("Cannot copy identity.");
              e.printStackTrace(System.err);
              System.exit(-1);
            }
          } else {
            System.err.println("Cannot specify both serverURL and secondConfigPath");
            System.exit(-1);
          }
          break;
        }
        // "copyfromserver" copies the key and chain from the server into the local store.
        case 11: {
          if (alias == null || keyPass == null) {
            System.err.println("Both alias and keyPassword must be specified");
            System.exit(-1);
          }
          tool.setCredentials(userName, password, provider);
          tool.copyIdentityToClient(alias, keyPass);
          break;
        }
        // "remove" works locally; "-user" also strips matching user chain properties.
        case 12: {
          if (alias == null) {
            System.err.println("Alias must be specified");
            System.exit(-1);
          }
          tool.removeFromClient(alias, toUserStore);
          break;
        }
        // "removeserver" always strips matching user properties on the server.
        case 13: {
          if (alias == null) {
            System.err.println("Alias must be specified");
            System.exit(-1);
          }
          tool.setCredentials(userName, password, provider);
          tool.removeFromServer(alias);
          break;
        }
        // Both GUI words start the user-store tool and return, which skips the configuration flush
        // and the "Done." line.
        case 14: {
          UserStoreTool.startTool();
          return;
        }
        case 15: {
          UserStoreTool.startTool();
          return;
        }
        // 16 is "import" and 17 is "importserver". There is no break, so both fall into the shared
        // block below. For 17, getServerPStore makes the stub non-null, which sends
        // importIdentity's write to the server.
        case 16:
        case 17: {
          if (command == 17) {
             if (serverURL == null) {
                System.err.println("serverURL was not specified");
                System.exit(-1);
             }
             tool.setCredentials(userName, password, provider);
             tool.getServerPStore();
          }
        }   
        case 18: {               // case is shared for Import and ImportServer
          // The key password also opens the PKCS#12 file.
          if (keyPass == null) {
            System.err.println("keyPassword must be specified");
            System.exit(-1);
          }
          Key _key = null;
          Certificate[] _certificateChain = null;

          try {
            // read key data from pkcs#12 file
            if (pkcs12FilePath != null) {
              char[] _keyPass = keyPass.toCharArray();
              java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
              ks.load(new FileInputStream(pkcs12FilePath), _keyPass);

              // we expect, that pkcs#12 package will have exactly one record
              if (ks.size() != 1) {
                System.err.println("PKCS#12 keystore contains " + ks.size() + " entries. Expected 1.");
                System.exit(-1);
              }

              // The PKCS#12 file's own alias is used only to read the entry; the entry is stored
              // under -alias.
              String _alias = ks.aliases().nextElement().toString();
              _certificateChain = ks.getCertificateChain(_alias);
              // there should be also key entry - get it
              if (ks.isKeyEntry(_alias)) {
                // -alias is demanded only when the file holds a key; a certificate-only package
                // with no alias reaches importIdentity with a null alias.
                if (alias == null) {
                  System.err.println("Alias must be specified");
                  System.exit(-1);
                }
                _key = ks.getKey(_alias, _keyPass);
              }
            }
            // read from two files given as arguments
            else if (keyFilePath != null && certFilePath != null) {
              if (alias == null) {
                System.err.println("Alias must be specified");
                System.exit(-1);
              }
              // get certificate from supplied certFile
              FileInputStream fin = new FileInputStream(certFilePath);
              CertificateFactory cf = null;
              cf = CertificateFactory.getInstance("X509");
              X509Certificate cert = (X509Certificate) cf.generateCertificate(fin);
              _certificateChain = new Certificate[]{cert};

              // get key from supplied keyFile
              KeyFactory kf = KeyFactory.getInstance((cert.getPublicKey() instanceof RSAPublicKey) ? "RSA" : "DSA");
              File keyFile = new File(keyFilePath);
              FileInputStream f = new FileInputStream(keyFile);
              // The buffer is sized from the file length and filled by a single read call.
              byte[] data = new byte[(int) keyFile.length()];
              f.read(data);
              f.close();
              _key = kf.generatePrivate(new PKCS8EncodedKeySpec(data));
            }
            else {
              System.err.println("Either pkcs12File or keyFile and certFile must be specified");
              System.exit(-1);
            }
            // A null _key here stores a certificate-only entry.
            tool.importIdentity(alias, keyPass, _key, _certificateChain);
          }
          catch (Exception e) {
            e.printStackTrace(System.err);
            System.exit(-1);
          }
          break;
        }
      }
    }
    catch (IdentityToolException e) {
      System.err.println("Error during command execution");
      e.printStackTrace(System.err);
      System.exit(-1);
    } catch (KeyStoreException e) {
      System.err.println("Error during command execution");
      e.printStackTrace(System.err);
      System.exit(-1);
    } catch (UserStoreException e) {
      System.err.println("Error during command execution");
      e.printStackTrace(System.err);
      System.exit(-1);
    }

    // Flushes the default configuration only when no config file was given, the only case where
    // configurator was always assigned.
    if (configFilePath == null) {
      configurator.flush();
    }
    System.out.println("Done.");
  }

  /**
   * A null array prints "<<Empty>>"; an empty array prints nothing.
   */
  static void printStringArray(String[] s) {
    if (s == null) {
      System.out.println("<<Empty>>");
      return;
    }
    for (int i = 0; i < s.length; i++) {
      System.out.println(s[i]);
    }
  }

  /**
   * Asks for the authentication requirements of the PStore endpoint at serverURL. Used only when
   * no provider was given explicitly.
   */
  private String[] checkAnRequirements() throws IdentityToolException {
    try {
       return SysServices.getAnRequirementsForEndpoint(serverURL, "PStore");
    } catch (WebServiceLookupException e) {
      e.printStackTrace();
      throw new IdentityToolException("Unable to get security requirements for pstore service:" + e.getMessage());
    }
  }

  /**
   * An explicit provider takes precedence. Without one, the endpoint's requirements are used, and
   * when it reports none, secProvider keeps its current value. The result only has an effect if
   * this runs before the first getServerPStore.
   */
  private void setCredentials(String userName, String password, String provider)
          throws IdentityToolException {
     if (provider != null) {
      secProvider = ToolsSetup.setCredentials(new String[]{provider}, userName, password);
    } else  {
      String[] reqs = checkAnRequirements();
      if (reqs.length > 0) {
        secProvider = ToolsSetup.setCredentials(reqs, userName, password);
      }
    }

    if (secProvider != null) {
      System.out.println("  using security provider:" + secProvider);
    }
  }


  /**
   * Opens a protected store backed by the given config file. The file's canonical path goes into a
   * system property, which is removed after construction so it does not persist. IO or password
   * failures exit the process.
   */
  static PStore getPStore(String configFilePath) {
    PStore pstore = null;
    File f = new File(configFilePath);
    try {
      // A file that exists but is empty is rewritten too.
      if (!f.exists() || f.length() == 0) {
        FileWriter fw = new FileWriter(f);
        // Writes a minimal root element named "main" so the config source has a document to load.
        fw.write("<config name=\"main\">");
        fw.write("\n\n</config>");
        fw.flush();
        fw.close();
      }
      System.setProperty("pstore.source.config.file", f.getCanonicalPath());
      ConfigPStoreSource pstoreSource = new ConfigPStoreSource();
      try {
        pstore = new PStoreImpl(null, pstoreSource, pstoreSource);
      } catch (BadPasswordException e) {
        System.err.println("Cannot open protected store: " + f.getAbsolutePath());
        e.printStackTrace(System.err);
        System.exit(-1);
      }
      Properties props = System.getProperties();
      props.remove("pstore.source.config.file");
    } catch (IOException e) {
      System.err.println("Cannot create config file: " + f.getAbsolutePath());
      e.printStackTrace(System.err);
      System.exit(-1);
    }
    return pstore;
  }

  /**
   * Command words and option names are accepted in any letter case because main lowercases them.
   */
  static void help() {
    System.out.println("Usage is: ");
    System.out.println("PStoreTool new -alias alias -keyPassword password [-subject subjectDN]");
    System.out.println("                        [-config configPath]");
    System.out.println("           newServer -alias alias -keyPassword password [-subject subjectDN]");
    System.out.println("                        -url serverURL");
    System.out.println("                        [-username username -password password");
    System.out.println("                         -secprovider provider]");
    System.out.println("           copy -alias alias -keyPassword password [-config configPath]");
    System.out.println("                        {-url serverURL | -config2 secondConfigPath}");
    System.out.println("                        [-username username -password password -secprovider provider]");
    System.out.println("           copyFromServer -alias alias -keyPassword password");
    System.out.println("                        [-config configPath]");
    System.out.println("                         -url ServerURL");
    System.out.println("                        [-username username -password password");
    System.out.println("                         -secprovider provider]");
    System.out.println("           add -certFile certPath [-config configPath] [-user -alias alias]");
    System.out.println("           add -url serverURL -alias alias");
    System.out.println("                        [-username username -password password -secprovider provider]");
    System.out.println("                        [-config configPath] [-user]");
    System.out.println("           addServer -url serverURL");
    System.out.println("                        [-username username -password password");
    System.out.println("                         -secprovider provider]");
    System.out.println("                         -alias alias [-config configPath]");
    System.out.println("           addServer -url serverURL");
    System.out.println("                        [-username username -password password");
    System.out.println("                         -secprovider provider]");
    System.out.println("                         -alias alias -certFile certPath");
    System.out.println("           remove -alias alias [-config configPath] [-user]");
    System.out.println("           removeServer -alias alias -url serverURL");
    System.out.println("                        [-username username -password password");
    System.out.println("                         -secprovider provider]");
    System.out.println("           lsTrusted [-config configPath]");
    System.out.println("           lsTrustedServer -url serverURL");
    System.out.println("                        [-username username -password password");
    System.out.println("                         -secprovider provider]");
    System.out.println("           list [-config configPath]");
    System.out.println("           listServer -url serverURL");
    System.out.println("                        [-username username -password password ");
    System.out.println("                         -secprovider provider]");
    System.out.println("           export -alias alias -certFile certPath [-config configPath]");
    System.out.println("           exportServer -alias alias -certFile certPath -url serverURL");
    System.out.println("                        [-username username -password password");
    System.out.println("                         -secprovider provider]");
    System.out.println("           import -alias alias -keyFile keyPath -keyPassword password");
    System.out.println("                         -certFile certPath [-config configPath]");
    System.out.println("           import -alias alias -pkcs12File pkcs12Path -keyPassword password");
    System.out.println("                        [-config configPath]");
    System.out.println("           importServer -url serverURL");
    System.out.println("                        [-username username -password password");
    System.out.println("                         -secprovider provider]");
    System.out.println("                         -alias alias -keyFile keyPath");
    System.out.println("                         -keyPassword password -certFile certPath");
    System.out.println("           importServer -url serverURL");
    System.out.println("                        [-username username -password password");
    System.out.println("                         -secprovider provider]");
    System.out.println("                         -alias alias");
    System.out.println("                         -pkcs12File pkcs12Path -keyPassword password");
    System.out.println("           --gui");
  }
}
