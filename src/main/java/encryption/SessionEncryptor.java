package encryption;

import androidx.annotation.NonNull;

import app.protocol.BleConnection;
import app.protocol.RpcMethod;
import app.protocol.RpcResponse;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This encoder encrypts data with a session key.<br>
 * This session key is being exchanged if a session is requested.
 */
public class SessionEncryptor implements Encryptor
{
	private final SecretKey key;
	private final byte[] nonce;

	/**
	 * Constructor
	 *
	 * @param key Session key
	 * @param nonce Session nonce
	 */
	public SessionEncryptor(byte[] key, byte[] nonce)
	{
		this.key = new SecretKeySpec(key, "AES");
		this.nonce = nonce;
	}

	/**
	 * Create session encryption.<br>
	 * If no encryption is set up encryption will be set up first.
	 *
	 * @param connection Connection to be used
	 * @param ltkEncryption Encoder for creating the session key
	 * @return SessionEncryptor set up for a new session, or the given encoder if sessions are not supported
	 * @throws GeneralSecurityException Security error
	 */
	@NonNull
	public static Encryptor create(@NonNull BleConnection connection, @NonNull Encryptor ltkEncryption) throws GeneralSecurityException
	{
		SecureRandom random = new SecureRandom();

		// exchange random session keys
		byte[] nonce = new byte[21];
		random.nextBytes(nonce);
		nonce[20] = 1;

		RpcResponse r = connection.transmit(RpcMethod.ExchangeSessionKey.createInput(nonce));

		if (r == null)
		{
			return create(connection, LtkEncryptor.create(connection));
		}

		switch (r.status)
		{
			case UnknownMethod:
			case IncorrectEncryptionFormat:
				return ltkEncryption;

			case Success:
				if  (r.data.length != 20)
					throw new GeneralSecurityException("Session key negotiation returns key with invalid size: " + r.data.length);
				break;

			default:
				throw new GeneralSecurityException("Session key negotiation failed with status " + r.status);
		}

		// Session key: first 16 bytes of both random values, encrypted with the long term key
		byte[] sessionKey = new byte[32];
		System.arraycopy(nonce, 0, sessionKey, 0, 16);
		System.arraycopy(r.data, 0, sessionKey, 16, 16);

		byte[] sessionNonce = new byte[8];
		byte[] sessionIv = new byte[13];
		System.arraycopy(nonce, 16, sessionNonce, 0, 4);
		System.arraycopy(r.data, 16, sessionNonce, 4, 4);
		System.arraycopy(sessionNonce, 0, sessionIv, 5, 8);
		return new SessionEncryptor(ltkEncryption.encrypt(sessionKey), sessionIv);
	}

	// counter in bytes 1 to 4 of the nonce, big endian
	private void incrementNonce()
	{
		for (int i = 4; i != 0; --i)
		{
			if (++nonce[i] != 0)
				break;
		}
	}

	@Override
	public synchronized byte[] encrypt(byte[] data) throws GeneralSecurityException
	{
		// AES encryption in CCM mode
		Cipher cipher = Cipher.getInstance("AES/CCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(32, nonce));
		incrementNonce();
		try
		{
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new GeneralSecurityException(e);
		}
	}

	@Override
	public synchronized byte[] decrypt(byte[] data) throws GeneralSecurityException
	{
		// AES decryption in CCM mode
		Cipher cipher = Cipher.getInstance("AES/CCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(32, nonce));
		incrementNonce();
		return cipher.doFinal(data);
	}
}
