/*
 * Converts text to its UTF-8 bytes and bytes to lowercase hex, two digits each, and back: "AB"
 * (bytes 0x41, 0x42) gives "4142".
 */
package beltedex.com.iroadcloud.utils;

import java.nio.charset.StandardCharsets;

/**
 * Hex text of strings (their UTF-8 bytes) and byte arrays, and back.
 */
public class StringConvertor {

	public static String toHex(String text)
	{
		return toHex(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		// The & 0xff makes a negative byte print as two digits, so -1 gives "ff".
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	public static byte[] toByte(String hex)
	{
		// An odd-length string loses its last digit, since the length is halved rounding down.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	public static String fromHex(String hex)
	{
		return new String(toByte(hex), StandardCharsets.UTF_8);
	}
}
