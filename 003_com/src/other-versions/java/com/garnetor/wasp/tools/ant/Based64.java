/*
 * Ant task that Base64-encodes the text of its src attribute and stores the result in the project
 * property named by its property attribute. execute turns src into UTF-8 bytes, with the platform
 * charset as a fallback, and passes them to encode without line breaks. encode maps each 3-byte
 * group to 4 alphabet bytes through the static table, then pads a trailing 1 or 2 bytes into one
 * last 4-byte group.
 */
package com.garnetor.wasp.tools.ant;

import com.garnetor.wasp.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class Based64 extends Task {
  private String src;
  private String property;

  /**
   * Written into the output positions of the last group that carry no input bits.
   */
  private static final byte PADDING_CHAR = 61;


  public void setSrc(String src) {
    this.src = src;
  }

  public void setProperty(String property) {
    this.property = property;
  }

  public void execute() throws BuildException {
    // A missing src is encoded as empty input, which gives an empty property value.
    if (src == null) {
      src = "";
    }

    byte[] input = null;

    try {
      input = src.getBytes(Constants.UTF_8);
    } catch (UnsupportedEncodingException ue) {
      //0 is MSG_ERR
      log("Unable to get UTF-8 representation of '" + src + "', default Java encoding is used.", 0);
      // The fallback charset can give different bytes, and so a different result, for non-ASCII
      // text.
      input = src.getBytes();
    }

    // Every output byte comes from the alphabet table or the padding byte, so any ASCII-compatible
    // default charset turns them into the same text.
    String ret = new String(encode(input, false));

    project.setProperty(property, ret);
  }


  /**
   * Array that represents binary to Base 64 alphabet char mapping
   */
  private static byte[] base64Alphabet = new byte[64];

  static {
    // Table layout: 0-25 upper-case letters, 26-51 lower-case, 52-61 digits, then '+' and '/'.
    for (int i = 0; i <= 25; i++)
      base64Alphabet[i] = (byte) ('A' + i);
    for (int i = 26, j = 0; i <= 51; i++, j++)
      base64Alphabet[i] = (byte) ('a' + j);
    for (int i = 52, j = 0; i <= 61; i++, j++)
      base64Alphabet[i] = (byte) ('0' + j);
    base64Alphabet[62] = (byte) '+';
    base64Alphabet[63] = (byte) '/';
  }

  /**
   * Example: "Ma" is 2 bytes, so no full groups and 16 leftover bits. The 77 and 97 yield indices
   * 19, 22 and 4, written as "TWE" plus one padding byte.
   */
  private static byte[] encode(byte[] binary, boolean makeNewLines) {
    try {

      // binary length in bits
      int bitLength = binary.length * 8;

      // number of complete 24-bit groups
      int tripletsNumber = (int) bitLength / 24;

      // number of bits left over after the complete groups
      int incompleteTripletBits = bitLength % 24;

      ByteArrayOutputStream encStream = new ByteArrayOutputStream();

      byte quadruple[] = new byte[4];
      int i;
      int counter = 0; // rows counter

      // every 3 bytes of binary data correspond to 4 bytes in base 64
      for (i = 0; i < tripletsNumber; i++) {
        int binaryBasePos = i * 3;

        // Adding 256 and taking the remainder maps a signed byte to 0..255, so -1 becomes 255
        // before shifting.
        int l = (binary[binaryBasePos] + 256) % 256;
        int m = (binary[binaryBasePos + 1] + 256) % 256;
        int h = (binary[binaryBasePos + 2] + 256) % 256;

        // The 24 bits of l, m and h are split into four 6-bit indices, most significant bits
        // first.
        quadruple[0] = base64Alphabet[l >> 2];
        quadruple[1] = base64Alphabet[((l & 0x03) << 4) | (m >> 4)];
        quadruple[2] = base64Alphabet[((m & 0x0F) << 2) | (h >> 6)];
        quadruple[3] = base64Alphabet[h & 0x3F];
        encStream.write(quadruple);

        counter++;

        if (makeNewLines) {
          // output 76 chars per line
          if (counter == 19) {
            encStream.write('\n');
            counter = 0;
          }
        }
      }

      // last 8 bits pads to two Base64 digits
      if (incompleteTripletBits == 8) {
        // After the loop i equals tripletsNumber, so i * 3 is the first leftover byte.
        int l = (binary[i * 3] + 256) % 256;

        quadruple[0] = base64Alphabet[(byte) (l >> 2)];
        quadruple[1] = base64Alphabet[(byte) ((l & 0x03) << 4)];
        quadruple[2] = PADDING_CHAR;
        quadruple[3] = PADDING_CHAR;

        encStream.write(quadruple);
        counter++;
      }

      // last 16 bits padded to three Base64 digits
      else if (incompleteTripletBits == 16) {
        int binaryBasePos = i * 3;

        int l = (binary[binaryBasePos] + 256) % 256;
        int m = (binary[binaryBasePos + 1] + 256) % 256;
        quadruple[0] = base64Alphabet[(byte) (l >> 2)];
        quadruple[1] = base64Alphabet[(byte) (((l & 0x03) << 4) | (m >> 4))];
        quadruple[2] = base64Alphabet[(byte) ((m & 0x0F) << 2)];
        quadruple[3] = PADDING_CHAR;

        encStream.write(quadruple);
        counter++;
      }

      // A trailing newline is added only in line mode, whether or not the last line is full.
      if (makeNewLines)
        encStream.write('\n');

      encStream.flush();
      byte retval[] = encStream.toByteArray();
      encStream.close();
      return retval;

    } catch (IOException e) {
      throw new RuntimeException("Base64 encoding: " + e.getMessage());
    }
  }

}
