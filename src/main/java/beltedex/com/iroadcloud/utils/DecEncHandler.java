/*
 * Encrypts and decrypts with AES in CBC mode with padding, using the SHA-256 hash of a passphrase
 * as the key. The six public methods differ only in the shape of their input and output: the
 * String pair works on text and hex, encrypt and decrypt return raw bytes, and the Bytes pair
 * passes arrays straight through. All of them call transform. Decrypting with the same passphrase
 * gives back the bytes that were encrypted.
 */
package beltedex.com.iroadcloud.utils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class DecEncHandler {
	
	/**
	 * Encrypt a string with AES and return the cipher as a hex string
	 */
	public static String encryptString(String passphrase, String plainText) throws Exception
    {
		// The text reaches transform as the bytes that StringConvertor.toByte makes from its toHex
		// form. decryptString reverses this, so both ends must use the same conversion.
		String plainhex = StringConvertor.toHex(plainText);
		byte[] plain = StringConvertor.toByte(plainhex);
			
		byte[] cipher = transform(true, passphrase, plain);
		
        return StringConvertor.toHex(cipher);
    }   

	/**
	 * Decrypt a AES encoded hex string
	 */
	public static String decryptString(String passphrase, String cipherText) throws Exception
    {
		// cipherText must be hex as produced by encryptString. If the padding is bad after
		// decryption, for example because the passphrase is wrong, transform throws.
		byte[] cypher = StringConvertor.toByte(cipherText);
		
        byte[] plain = transform(false, passphrase, cypher);
		
		String plainhex = StringConvertor.toHex(plain);
    	
        return StringConvertor.fromHex(plainhex);
    }
	/**
	 * Encrypt a AES string
	 */
	public static byte[] encrypt(String passphrase, String plainText) throws Exception
    {
		String plainhex = StringConvertor.toHex(plainText);
		byte[] plain = StringConvertor.toByte(plainhex);
				
		return transform(true, passphrase, plain);
    }   

	/**
	 * Decrypt a AES string
	 */
	public static byte[] decrypt(String passphrase, String cipherText) throws Exception
    {
		byte[] cypher = StringConvertor.toByte(cipherText);
		
        return transform(false, passphrase, cypher);
    }
	/**
	 * Encrypt a AES byte[]
	 */
	public static byte[] encryptBytes(String passphrase, byte[] plainBytes) throws Exception
    {
		return transform(true, passphrase, plainBytes);
    }   

	/**
	 * Decrypt a AES byte[]
	 */
	public static byte[] decryptBytes(String passphrase, byte[] cipherBytes) throws Exception
    {
        return transform(false, passphrase, cipherBytes);
    }
	private static byte[] transform(boolean For_Encrypt, String passphrase, byte[] data) throws Exception
	{
		ByteArrayOutputStream baos = null;
		try
		{
			// Hashing the UTF-8 passphrase always yields 32 bytes, so a passphrase of any length
			// gives an AES-256 key.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(passphrase.getBytes("UTF-8"));
			byte[] key = digest.digest();
			
	        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
	        cipher.init(For_Encrypt, new KeyParameter(key));

	        ByteArrayInputStream bais = new ByteArrayInputStream(data);
	        baos = new ByteArrayOutputStream();
	        
	        byte[] inBlock = new byte[1024];
	        // Sized for one full 1024-byte chunk plus whatever the cipher still holds back, so
	        // neither processBytes nor doFinal writes past its end.
	        byte[] outBlock = new byte[cipher.getOutputSize(inBlock.length)];
	        
	        int inLength;
	        int outLength;
	        
	        while ((inLength = bais.read(inBlock)) > -1) {
	            outLength = cipher.processBytes(inBlock, 0, inLength, outBlock, 0);
	            if (outLength > 0) {
	                baos.write(outBlock, 0, outLength);
	            }
	        }

	        // Now the final block
	        outLength = cipher.doFinal(outBlock, 0);
	        if (outLength > 0) {
	            baos.write(outBlock, 0, outLength);
	        }
	        
		}
		catch (Exception e)
		{
			Log.i("DecEncHandler", e.toString());
			// Rethrown after logging, so callers see the failure and the null baos is never read.
			throw e;
		}
        return baos.toByteArray();
	}
}
