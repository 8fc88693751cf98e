package encryption;

import androidx.annotation.NonNull;

import app.protocol.BleConnection;
import app.protocol.ConnectionListener;
import app.protocol.ControlCommand;
import app.protocol.KeyMath;
import app.protocol.RpcMethod;
import app.protocol.RpcResponse;
import app.protocol.RpcStatus;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This encoder encrypts data with a long term key provided by the device.<br>
 * It does not support decryption.
 */
public class LtkEncryptor implements Encryptor
{
	private final static byte[] zeroIv = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	private final SecretKeySpec key;

	/**
	 * Constructor
	 *
	 * @param key Long term key
	 * @throws GeneralSecurityException Security error
	 */
	public LtkEncryptor(byte[] key) throws GeneralSecurityException
	{
		this.key = new SecretKeySpec(key, "AES");
	}

	@Override public byte[] encrypt(byte[] data) throws GeneralSecurityException
	{
		if (data.length != 32)
			throw new GeneralSecurityException("Key length has to be 32 byte");

		byte[] result = new byte[32];

		for (int i = 0; i < 2; ++i)
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(zeroIv));
			byte[] part = cipher.doFinal(Arrays.copyOfRange(data, i * 16, (i + 1) * 16));
			System.arraycopy(part, 0, result, i * 16, 16);
		}
		return result;
	}

	@Override public byte[] decrypt(byte[] data) throws GeneralSecurityException
	{
		throw new GeneralSecurityException("LTK decryption not supported");
	}

	/**
	 * Exchange a long term key to be used with provided connection
	 *
	 * @param connection Connection to be used
	 * @return LtkEncryptor set up for this connection
	 * @throws GeneralSecurityException  Security error, forward to user
	 */
	@NonNull
	public static Encryptor create(@NonNull BleConnection connection)
			throws GeneralSecurityException
	{
		// generate key pair
		SecureRandom random = new SecureRandom();
		byte[] privateKey = new byte[32];
		byte[] publicKey = new byte[32];
		byte[] basePoint = new byte[32];
		random.nextBytes(privateKey);
		basePoint[0] = 9;

		KeyMath.clampKey(privateKey);
		KeyMath.multiply(publicKey, privateKey, basePoint);

		// exchange public keys and calculate shared secret
		RpcResponse r = connection.transmit(RpcMethod.ExchangeKey.createInputs(new byte[][]{basePoint, publicKey}));
		if (r == null)
			throw new GeneralSecurityException("transmit failed");
		if (r.status != RpcStatus.Success)
			throw new GeneralSecurityException("Exchange LTK failed with status " + r.status);
		if  (r.data.length < 32)
			throw new GeneralSecurityException("Exchange LTK returns key with invalid size: " + r.data.length);

		byte[] sharedSecret = new byte[32];
		KeyMath.multiply(sharedSecret, privateKey, r.data);

		if (!connection.indicate(ControlCommand.SaveEncryptionKey))
		{
			throw new GeneralSecurityException("Send save key encryption failed");
		}
		// notify listeners about the new key
		connection.dispatch(ConnectionListener::onKeyUpdated, sharedSecret);

		return new LtkEncryptor(sharedSecret);
	}
}
