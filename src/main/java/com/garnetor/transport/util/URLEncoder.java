/*
 * Percent-encodes text for URLs. A BitSet built once at class load marks the bytes that pass
 * through unchanged. encode turns the string into UTF-8 bytes, copies each marked byte and hands
 * every other byte to escapeOctet. encodeSpaces only rewrites spaces as "%20". Each encoder
 * returns the original string object when nothing was escaped.
 */
package com.garnetor.transport.util;

import java.io.UnsupportedEncodingException;
import java.util.BitSet;

import org.garnetor.util.RuntimeWrappedException;

public class URLEncoder
{
	// unreserved characters don't need encoding

	static BitSet dontNeedEncoding;

	static
	{
		// The set covers all 256 byte values, but only ASCII positions are ever set, so any byte
		// at or above 128 is escaped.
		dontNeedEncoding = new BitSet(256);
		int i;
		for (i = 'a'; i <= 'z'; i++)
		{
			dontNeedEncoding.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++)
		{
			dontNeedEncoding.set(i);
		}
		for (i = '0'; i <= '9'; i++)
		{
			dontNeedEncoding.set(i);
		}
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		dontNeedEncoding.set('*');
	}

	private URLEncoder()
	{
	}

	/**
	 * Percent-encodes the UTF-8 bytes of a string. Letters, digits and the
	 * characters '-', '_', '.' and '*' are left unchanged; everything else,
	 * including space, is written as "%nn".
	 *
	 * @param  str   The character string to encode
	 * @return  The escaped string
	 *
	 */
	public static String encode(String str)
	{
		return encodeJava(str);
	}

	public static String encodeSpaces(String str)
	{
		StringBuffer buffer = new StringBuffer();
		boolean changed = false;
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch == ' ')
			{
				buffer.append("%20");
				changed = true;
			}
			else
			{
				buffer.append(ch);
			}
		}
		return changed ? buffer.toString() : str;
	}

	private static String encodeJava(String str)
	{
		boolean changed = false;
		byte[] bytes = null;

		try
		{
			// Converting to bytes first means a character such as 'é' becomes the two bytes 0xC3
			// 0xA9, and so two escapes, "%C3%A9".
			bytes = str.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new RuntimeWrappedException(ex);
		}
		StringBuffer buffer = new StringBuffer(2 * str.length());
		for (int i = 0; i < bytes.length; i++)
		{
			byte b = bytes[i];
			// Masking with 0xFF maps negative bytes to 128..255, which keeps the BitSet index
			// non-negative and lands on unset bits.
			if (dontNeedEncoding.get(b & 0xFF))
			{
				buffer.append((char)b);
			}
			else
			{
				changed = true;
				escapeOctet(buffer, b);
			}
		}
		return changed ? buffer.toString() : str;
	}

	private static String encodeFast(String str)
	{
		boolean changed = false;
		int val;
		int val2;
		StringBuffer buffer = new StringBuffer(2 * str.length());
		for (int i = 0; i < str.length(); i++)
		{
			val = str.charAt(i);
			if ((val >= 0xD800 && val < 0xDC00) && (i + 1 < str.length()))
			{
				val2 = str.charAt(i + 1);
				if (val2 >= 0xDC00 && val2 < 0xE000)
				{
					//-- a surrogate pair
					changed = true;
					i++;
					// Subtracting 0xD7C0 rather than 0xD800 adds the 0x10000 offset once shifted:
					// 0xD83D with 0xDE00 gives 0x7D << 10 | 0x200 = 0x1F600.
					val = ((val - 0xD7C0) << 10) | (val2 - 0xDC00);
					escapeOctet(buffer, 0xF0 | ((val >> 18) & 0x07));
					escapeOctet(buffer, 0x80 | ((val >> 12) & 0x3F));
					escapeOctet(buffer, 0x80 | ((val >> 6) & 0x3F));
					escapeOctet(buffer, 0x80 | (val & 0x3F));
					continue;
				}
			}

			if (val < 128 && dontNeedEncoding.get(val & 0xFF))
			{
				buffer.append((char)val);
			}
			else
			{
				changed = true;
				if (val < 128)
				{
					escapeOctet(buffer, val & 127);
				}
				else if (val < 4096)
				{
					escapeOctet(buffer, 0xC0 | ((val >> 6) & 0x1F));
					escapeOctet(buffer, 0x80 | (val & 0x3F));
				}
				else
				{
					escapeOctet(buffer, 0xE0 | ((val >> 12) & 0x0F));
					escapeOctet(buffer, 0x80 | ((val >> 6) & 0x3F));
					escapeOctet(buffer, 0x80 | (val & 0x3F));
				}
			}
		}
		return changed ? buffer.toString() : str;
	}

	private static final void escapeOctet(StringBuffer buffer, int b)
	{
		buffer.append('%');
		// Each nibble maps to '0'-'9' or 'A'-'F'. For 0x2F, the high nibble 2 gives '2' and the
		// low nibble 15 gives 'F', producing "%2F"; only the low eight bits of b are used.
		int ch = (b >> 4) & 15;
		ch = ch < 10 ? ch + '0' : (ch + 'A') - 10;
		buffer.append((char)ch);
		ch = b & 15;
		ch = ch < 10 ? ch + '0' : (ch + 'A') - 10;
		buffer.append((char)ch);
	}
}
