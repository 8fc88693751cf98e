package encryption;

import java.security.GeneralSecurityException;

/**
 * This interface defines a common encoder for encryption and decryption.
 */
public interface Encryptor
{
	/**
	 * Encrypt data
	 *
	 * @param data Data to be encrypted
	 * @return Encrypted data
	 * @throws GeneralSecurityException Security error, forward to user
	 */
	byte[] encrypt(byte[] data) throws GeneralSecurityException;

	/**
	 * Decrypt data
	 *
	 * @param data Data to be decrypted
	 * @return Decrypted data
	 * @throws GeneralSecurityException Security error, forward to user
	 */
	byte[] decrypt(byte[] data) throws GeneralSecurityException;
}
