/*
 * Ant task that Base64-encodes the UTF-8 bytes of the src attribute and stores the text in the
 * project property named by property. execute turns the string into bytes, encode maps each 3-byte
 * group to 4 characters from the static base64Alphabet table, and the result becomes the property
 * value. Lines are never broken because execute passes false.
 */
package com.garnetor.wasp.tools.ant;

import com.garnetor.wasp.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class Based64 extends Task{
	private String src;
	private String property;

	public void setSrc(String src) {
			this.src = src;
	}

	public void setProperty(String property) {
			this.property = property;
	}

	public void execute() throws BuildException {
		// A missing src counts as empty, and empty input encodes to an empty string, so the
		// property is set to "".
		if(src==null) {
			src="";
		}
		byte[] input = null;
		try{
			input = src.getBytes(Constants.UTF_8);
		} catch(UnsupportedEncodingException ue) {
			log(
					"Unable to get UTF-8 representation of '"
					+src+"', default Java encoding is used.",
					Project.MSG_ERR
			);
			// Falls back to the platform default charset, so non-ASCII text may encode differently
			// than its UTF-8 form.
			input = src.getBytes();
		}
		String ret = new String(Based64.encode(input,false));
		project.setProperty(property,ret);
	}

	// Make a lookup table of characters
	// A - Z 0 - 25
	// a - z 26 - 51
	// 0 - 9 52 - 61
	// '+' 62
	// '/' 63
	private static byte[] base64Alphabet = new byte[64];

	static {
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
	 * Example: "Man" is bytes 77, 97, 110, which give indexes 19, 22, 5, 46 and so "TWFu"; the
	 * single byte 77 gives indexes 19 and 16 plus two padding chars, "TQ==". A two-byte tail gives
	 * three characters and one '='.
	 */
	private static byte[] encode(byte[] binary, boolean makeNewLines) {
			try {
					int bitLength = binary.length * 8;

					/**
					 * number of integer triplets bytes (as ints) by 3
					 */
					int tripletsNumber = bitLength / 24;

					/** last tripplet length in bits, always multiple of 8 */
					int incompleteTripletBits = bitLength % 24;

					ByteArrayOutputStream encStream = new ByteArrayOutputStream();
					byte[] quadruple = new byte[4];

					int counter = 0;

					//~ encode triplets
					int i;

					for (i = 0; i < tripletsNumber; i++) {
							int binaryBasePos = i * 3;
							// Adding 256 and taking the remainder maps a signed byte (-128..127)
							// to 0..255, so -1 becomes 255 and the shifts below bring in no sign
							// bits.
							int firstByte = (binary[binaryBasePos] + 256) % 256;
							int secondByte = (binary[binaryBasePos + 1] + 256) % 256;
							int thirdByte = (binary[binaryBasePos + 2] + 256) % 256;

							/** quadruple as 8bit integers */
							quadruple[0] = base64Alphabet[(firstByte >> 2)];

							quadruple[1] = base64Alphabet[(firstByte & 0x03) << 4 | (secondByte >> 4)];
							quadruple[2] = base64Alphabet[(secondByte & 0x0f) << 2 | (thirdByte >> 6)];
							quadruple[3] = base64Alphabet[thirdByte & 0x3f];
							encStream.write(quadruple);
							counter++;

							// With makeNewLines, a newline follows every 19 quadruples (76
							// characters), and one more ends the output.
							if (makeNewLines && (counter == 19)) {
									encStream.write('\n');
									counter = 0;
							}
					}

					/** if incompleteTripletBits != 0 add equalsSign */
					if (incompleteTripletBits == 8) {
							int firstByte = (binary[i * 3] + 256) % 256;

							quadruple[0] = base64Alphabet[(byte) (firstByte >> 2)];
							quadruple[1] = base64Alphabet[(byte) ((firstByte & 0x03) << 4)];
							quadruple[2] = PADDING_CHAR;
							quadruple[3] = PADDING_CHAR;
							encStream.write(quadruple);
							counter++;
					} else if (incompleteTripletBits == 16) {
							int binaryBasePos = i * 3;
							int firstByte = (binary[binaryBasePos] + 256) % 256;
							int secondByte = (binary[binaryBasePos + 1] + 256) % 256;

							quadruple[0] = base64Alphabet[(byte) (firstByte >> 2)];

							quadruple[1] = base64Alphabet[(byte) ((firstByte & 0x03) << 4 | (secondByte >> 4))];
							quadruple[2] = base64Alphabet[(byte) ((secondByte & 0x0f) << 2)];
							quadruple[3] = PADDING_CHAR;
							encStream.write(quadruple);
							counter++;
					}

					if (makeNewLines)
							encStream.write('\n');
					encStream.flush();
					byte[] retval = encStream.toByteArray();

					encStream.close();

					return retval;
			} catch (IOException e) {
					throw new RuntimeException("Base64 encoding: " + e.getMessage());
			}
	}

	/**
	 * Fills the unused positions of the last quadruple when the input length is not a multiple of
	 * 3.
	 */
	private static final byte PADDING_CHAR = (byte) '=';
}
