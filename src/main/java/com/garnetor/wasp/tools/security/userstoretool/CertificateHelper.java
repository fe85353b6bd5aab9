/*
 * Moves certificates and keys between objects, files and streams, and builds readable text
 * summaries of them. Certificates are written as consecutive BEGIN/END CERTIFICATE blocks of
 * Base64 text and read back with the standard X.509 certificate factory. Keys are written as their
 * raw encoded bytes and read back as PKCS#8 RSA private keys. The path-based methods open the
 * file, delegate to the stream-based variant and then close it. The single-certificate methods
 * wrap or unwrap a one-element array around the chain methods.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import com.garnetor.security.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Vector;

public class CertificateHelper
{
 

  public static void serializeCertificate(Certificate cert, String filePath) throws IOException, CertificateEncodingException
  {    
    Certificate[] certs = new Certificate[1];
    certs[0] = cert;
    serializeCertificateChain(certs, filePath);
  }
  
  public static void serializeCertificateChain(Certificate[] certs, String filePath) throws IOException, CertificateEncodingException
  {    
    FileOutputStream fout = new FileOutputStream(filePath);
    serializeCertificateChain(certs, fout);
    fout.close();
  }

  public static void serializeCertificateChain(Certificate[] certs, OutputStream os) throws IOException, CertificateEncodingException
  {
    // Each certificate becomes its own block, in array order, and an empty array writes nothing.
    // The marker lines are written as UTF-8 bytes.
    for (int i = 0; i < certs.length; i++) {
      os.write("-----BEGIN CERTIFICATE-----\n".getBytes("UTF-8"));
      os.write(Base64.encode(certs[i].getEncoded()));
      os.write("-----END CERTIFICATE-----\n".getBytes("UTF-8"));
    }
  }

  public static Certificate deserializeCertificate(String certFilePath) throws IOException, CertificateException {
    Certificate[] certs = deserializeCertificateChain(certFilePath);
    // Returns only the first certificate of the file, and any later ones are read and dropped. An
    // empty source yields an empty array, so this index throws.
    return certs[0];
  }
  
  public static Certificate[] deserializeCertificateChain(String certFilePath) throws IOException, CertificateException {
    FileInputStream fin = new FileInputStream(certFilePath);
    Certificate[] certs = deserializeCertificateChain(fin);
    fin.close();
    return certs;
  }

  public static Certificate[] deserializeCertificateChain(InputStream is) throws CertificateException {
    // The buffered wrapper supports mark and reset, so the factory can stop just past each
    // certificate. The loop runs while bytes are still reported available, so a file with two
    // stacked blocks gives a two-element array.
    BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X509");
      Vector certificates = new Vector();
      while (bufferedInputStream.available() > 0)
      {
        Certificate cert = cf.generateCertificate(bufferedInputStream);
        certificates.add(cert);
      }
      return (Certificate[]) certificates.toArray( new Certificate[certificates.size()]);
    }
    catch(IOException e)
    {
      // An IOException from the availability check is rethrown as a CertificateException that
      // carries the original exception text.
      throw new CertificateException("Certificate source is invalid. " + e.toString());
    }
  }
  
  public static String getCertificateDescription(Certificate c)
  {
    // X.509 certificates get a seven-line summary, and any other type gets only its type name and
    // public key. Every line ends with a newline.
    if (c instanceof X509Certificate)
    {
      X509Certificate cert = (X509Certificate) c;

      StringBuffer sb = new StringBuffer();
      sb.append("Version: ");
      sb.append(cert.getVersion());
      sb.append("\n");
      sb.append("Subject: ");
      sb.append(cert.getSubjectDN().getName());
      sb.append("\n");
      sb.append("Signature Algorithm: ");
      sb.append(cert.getSigAlgName());
      sb.append("\n");
      sb.append("Key: ");
      sb.append(cert.getPublicKey());
      sb.append("\n");
      sb.append("Validity: ");
      sb.append(cert.getNotBefore());
      sb.append(" - ");
      sb.append(cert.getNotAfter());
      sb.append("\n");
      sb.append("Issuer: ");
      sb.append(cert.getIssuerDN());
      sb.append("\n");
      sb.append("SerialNumber: ");
      sb.append(cert.getSerialNumber());
      sb.append("\n");

      return sb.toString();
    } // if
    else
    {
      StringBuffer sb = new StringBuffer();
      sb.append("Type: ");
      sb.append(c.getType());
      sb.append("\n");
      sb.append("Key: ");
      sb.append(c.getPublicKey());
      sb.append("\n");
      return sb.toString();
    }
  }

  public static String getCertificateChainDescription(Certificate[] certificateChain)
  {
    StringBuffer sb = new StringBuffer();
    // Each summary is followed by two newlines, which leaves a blank line between entries. An
    // empty chain yields an empty string.
    for (int i = 0; i < certificateChain.length; i++)
    {

      Certificate cert = certificateChain[i];
     
      sb.append(getCertificateDescription(cert));
      sb.append("\n");
      sb.append("\n");
    }
    return sb.toString();
  }
  

  
  public static void serializeKey(Key key, String filePath) throws IOException {    
    FileOutputStream fout = new FileOutputStream(filePath);
    serializeKey(key, fout);
    fout.close();
  }
   
  public static void serializeKey(Key key, OutputStream os) throws IOException {
    // Writes the encoded key with no header or framing, so the reader must already know the
    // format. The reader below accepts only PKCS#8 RSA private key bytes.
    os.write(key.getEncoded());    
  }
  
  public static Key deserializeKey(String filePath)  throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    FileInputStream fin = new FileInputStream(filePath);
    Key key = deserializeKey(fin);
    fin.close();
    return key;
  }
  
  
  public static Key deserializeKey(InputStream is) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
     ByteArrayOutputStream data = new ByteArrayOutputStream();
     // Reads the whole stream in 4 KB chunks until end of stream, then parses all the collected
     // bytes at once as one key.
     byte[] buf = new byte[4 * 1024];
     int ret;

     while ((ret = is.read(buf)) != -1) {
       data.write(buf, 0, ret);
     }

     PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(data.toByteArray());
     // The algorithm is fixed to RSA and the result is always a private key, so the bytes must be
     // a PKCS#8 RSA private key.
     KeyFactory kf = KeyFactory.getInstance("RSA");
     return kf.generatePrivate(keySpec);
   }
  
  
  public static String getKeyDescription(Key key)
  {  
    StringBuffer sb = new StringBuffer();
    sb.append("Algorithm: ");
    sb.append(key.getAlgorithm());
    sb.append("\n");
    sb.append("Format: ");
    sb.append(key.getFormat());
    sb.append("\n");
    return sb.toString();
  }
}
