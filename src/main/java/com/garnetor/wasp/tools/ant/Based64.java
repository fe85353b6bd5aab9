/*
 * Base64-encodes the src attribute and stores the result in the named Ant project property.
 * execute() turns the string into UTF-8 bytes, or platform-default bytes if UTF-8 is unavailable.
 * encode() maps each full three-byte group to four characters from a static alphabet, then pads a
 * one- or two-byte remainder.
 */
package com.garnetor.wasp.tools.ant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant task storing the Base64 encoding of a string into a property.
 * 
 */
public class Based64 extends Task {
  private String src;
  private String property;
  private static final byte PADDING_CHAR = 0x3D;

  /**
   * String to be converted.
   */
  public void setSrc(String src) {
    this.src = src;
  }

  /**
   * property to host converted string.
   */
  public void setProperty(String property) {
    this.property = property;
  }

  public void execute() throws BuildException {
    // A missing src is treated as empty, so the property is set to an empty string, because
    // encode() writes nothing for zero bytes when line breaks are off.
    if (src == null) {
      src = "";
    }
    byte[] input = null;
    try {
      input = src.getBytes("UTF-8");
    } catch (UnsupportedEncodingException ue) {
      log("Unable to get UTF-8 representation of '" + src + "', default Java encoding is used.", Project.MSG_ERR);
      input = src.getBytes();
    }
    String ret = new String(encode(input, false));
    project.setProperty(property, ret);
  }

  private static byte[] base64Alphabet = new byte[64];
  static {
    int i;
    int j;
    // The alphabet order is: indices 0–25 are uppercase letters, 26–51 lowercase, 52–61 digits, 62
    // '+' and 63 '/'.
    for (i = 0; i <= 25; i++) {
      base64Alphabet[i] = (byte) ('A' + i);
    }

    for (i = 26, j = 0; i <= 51; i++, j++) {
      base64Alphabet[i] = (byte) ('a' + j);
    }

    for (i = 52, j = 0; i <= 61; i++, j++) {
      base64Alphabet[i] = (byte) ('0' + j);
    }

    base64Alphabet[62] = (byte) '+';
    base64Alphabet[63] = (byte) '/';
  }

  private static byte[] encode(byte[] binary, boolean makeNewLines) {
    try {

      int bitLength = binary.length * 8;
      int tripletsNumber = bitLength / 24;
      int incompleteTripletBits = bitLength % 24;

      int i, l, m, h;

      ByteArrayOutputStream encStream = new ByteArrayOutputStream();
      byte[] quadruple = new byte[4];
      int counter = 0;
      for (i = 0; i < tripletsNumber; i++) {
        int binaryBasePos = i * 3;
        // Adding 256 and taking modulo 256 turns a signed byte into 0–255, e.g. -1 becomes 255, so
        // the shifts below see no sign bits.
        l = (binary[binaryBasePos] + 256) % 256;
        m = (binary[binaryBasePos + 1] + 256) % 256;
        h = (binary[binaryBasePos + 2] + 256) % 256;

        // The 24 bits are split into four 6-bit indices; e.g. bytes 77, 97, 110 give 19, 22, 5,
        // 46, which map to "TWFu".
        quadruple[0] = base64Alphabet[l >> 2];
        quadruple[1] = base64Alphabet[(((l & 0x03) << 4) | (m >> 4))];
        quadruple[2] = base64Alphabet[(((m & 0x0F) << 2) | (h >> 6))];
        quadruple[3] = base64Alphabet[h & 0x3F];
        encStream.write(quadruple);
        counter += 1;
        // With line breaks on, a newline follows every 19 quadruples, which is 76 characters.
        if (makeNewLines && counter == 19) {
          encStream.write((byte) 0x0A);
          counter = 0;
        }
      }

      // Here i equals tripletsNumber, so i * 3 is the first leftover byte; e.g. 4 input bytes
      // leave 8 bits, giving two alphabet characters plus two padding characters.
      if (incompleteTripletBits == 8) {
        l = (binary[i * 3] + 256) % 256;
        quadruple[0] = base64Alphabet[(byte) (l >> 2)];
        quadruple[1] = base64Alphabet[(byte) ((l & 0x03) << 4)];
        quadruple[2] = PADDING_CHAR;
        quadruple[3] = PADDING_CHAR;
        encStream.write(quadruple);
        counter += 1;
      } else if (incompleteTripletBits == 16) {
        int binaryBasePos = i * 3;
        l = (binary[binaryBasePos] + 256) % 256;
        m = (binary[binaryBasePos + 1] + 256) % 256;
        quadruple[0] = base64Alphabet[(byte) (l >> 2)];
        quadruple[1] = base64Alphabet[(byte) ((l & 0x03) << 4 | (m >> 4))];
        quadruple[2] = base64Alphabet[(byte) ((m & 0x0F) << 2)];
        quadruple[3] = PADDING_CHAR;
        encStream.write(quadruple);
        counter += 1;
      }
      if (makeNewLines) {
        encStream.write((byte) 0x0A);
      }
      encStream.flush();

      byte[] retval = encStream.toByteArray();
      encStream.close();
      return retval;

    } catch (IOException e) {
      // The IOException is rethrown unchecked, keeping only its message.
      throw new RuntimeException("Base64 encoding: " + e.getMessage());
    }
  }
}
