/*
 * Sets feature bit 20 in the license code (featurecode) of every mandant row whose haushalt is
 * blank. execute reads systemid from btfsystem, then for each mandant decrypts featurecode through
 * decryptModule, ORs in the bit and stores what cryptModule returns. Both directions build a
 * per-mandant key with cryptLizenzAnfrage, which encrypts "systemid-mandant" with a fixed key.
 * crypt and decrypt turn text into space-separated hex bytes and back, using a Triple DES cipher
 * from initCipher whose key bytes come from initSymmetricKey. decryptModule accepts only plaintext
 * of the form systemid-mandant-hexvalue.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fügt allen Mandanten das Feature-Bit 20 hinzu.
 * Dazu ist es erforderlich, zunächst die Lizenz zu entschlüsseln und dann wieder die neue
 * Lizenz zu verschlüsseln.
 * 
 *
 */
public class ConvertLizenz {

	/**
	 * Algorithm name given both to SecretKeySpec and to Cipher.getInstance, so the key and the
	 * cipher refer to the same algorithm.
	 */
	private static final String ENC_ALG = "TripleDES";
	/**
	 * Chunk size for the copy loops in crypt and decrypt; longer input is simply copied in several
	 * rounds.
	 */
	private static final int BUFSIZE = 8192;
	/**
	 * Digest used by initSymmetricKey; it must yield at least 16 bytes, because the key is filled
	 * from hash bytes 0 to 15 (SHA-1 gives 20).
	 */
	private static final String HASH_ALG = "SHA1";

	/**
	 * Needs a btfsystem row with non-null dbversion and systemid, otherwise nothing changes;
	 * errors for a single mandant are logged and the loop goes on, while SQL errors while reading
	 * the rows leave the method.
	 */
	static public void execute(AbstractSql sql) throws SQLException
	{
		String systemid = null;
		String dbversion = null;
		String query = "select dbversion, systemid from btfsystem";
		ResultSet rs = sql.executeQuery(query, null);
		try
		{
			// Only the first row is read; any further rows are removed by the delete below.
			if (rs.next())
			{
				dbversion = rs.getString(1);
				systemid = rs.getString(2);
			}
		}
		finally
		{
			rs.close();
		}
		if (dbversion == null || systemid == null)
			return;

		// Replaces the table content with one row that holds only these two columns, so btfsystem
		// ends up with exactly one row.
		sql.executeUpdate("delete from btfsystem", null);
		sql.executeUpdate(
					"insert into btfsystem (dbversion,systemid) values(?,?)",
					new Object[] {dbversion, systemid});

		String mandant, featurecode;
		Long l_lizenz;
		// Only rows whose haushalt is four spaces carry the license; the update below repeats this
		// condition, so the mandant's other haushalt rows stay untouched.
		query = "select mandant, featurecode from mandanten where haushalt='    '";
		rs = sql.executeQuery(query, null);
		try
		{
			while (rs.next())
			{
				featurecode = rs.getString(2);
				// Starting from 0 means a mandant with an empty featurecode gets a code with only
				// bit 20 set.
				l_lizenz = (long)0;
				mandant = rs.getString(1);
				String cryptMandant = null;

				if (featurecode != null && !featurecode.trim().isEmpty())
				{
					try
					{
						// First try the key built from the mandant itself; decryptModule throws
						// when the text does not decrypt or fails its format, systemid or mandant
						// check.
						l_lizenz = decryptModule(systemid, mandant, featurecode);
						cryptMandant = mandant;
					}
					catch (Exception e)
					{
						try
						{
							// Fallback key built from a mandant of three spaces; when it works,
							// cryptMandant keeps this value, so the new code is encrypted the same
							// way and decrypts by the same fallback.
							cryptMandant = "   ";
							l_lizenz = decryptModule(systemid, cryptMandant, featurecode);
						}
						catch (Exception e2)
						{
							B2Protocol.getInstance().severe("ConvertLizenz [" + mandant + "]: " + e2.getMessage());
						}
					}
				}
				else
					cryptMandant = mandant;
				try
				{
					// Feature-Bit 20 hinzufügen
					l_lizenz |= Double.valueOf(Math.pow(2, 20)).longValue();

					// The code is built for cryptMandant, the mandant used for the key, while the
					// update selects the row by the real mandant.
					featurecode = cryptModule(systemid, cryptMandant, l_lizenz);
					query = "update mandanten set featurecode=? where mandant=? and haushalt='    '";
					sql.executeUpdate(query, new Object[] {featurecode, mandant});
				}
				catch (Exception e)
				{
					B2Protocol.getInstance().severe("ConvertLizenz [" + mandant + "]: " + e.getMessage());
				}
			}
		}
		finally
		{
			rs.close();
		}
	}

	/**
	 * verschlüssele die eigentlichen Daten
	 * 
	 * @param systemid
	 * @param mandant
	 * @param l_lizenz
	 * @return
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 */
	static private String cryptModule(String systemid, String mandant, Long l_lizenz) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		// Trimming here and in decryptModule gives padded systemid values the same key and
		// plaintext in both directions.
		systemid = systemid.trim();
		String schluessel = cryptLizenzAnfrage(systemid, mandant);
		StringBuilder sb = new StringBuilder();
		// Plaintext example: systemid S1, mandant M1 and license hex 100005 give "S1-M1-100005",
		// which decryptModule splits back on '-'.
		sb.append(systemid).append("-").append(mandant).append("-").append(Long.toHexString(l_lizenz));
		String s = crypt(sb.toString(), schluessel);
		return s;
	}

	/**
	 * entschlüssele die eigentlichen Daten
	 * 
	 * @param systemid
	 * @param mandant
	 * @param s
	 * @return
	 * @throws Exception 
	 */
	static private Long decryptModule(String systemid, String mandant, String s) throws Exception
	{
		systemid = systemid.trim();
		String schluessel = cryptLizenzAnfrage(systemid, mandant);
		String clear = decrypt(s, schluessel);
		// A systemid or mandant that contains '-' produces more than three parts and is rejected
		// here.
		String[] i = clear.split("-");
		if (i.length != 3)
			throw new Exception("Lizenzdaten sind ungültig.");
		if (i[0].compareTo(systemid) != 0)
			throw new Exception("Lizenzdaten sind ungültig.");
		if (i[1].compareTo(mandant) != 0)
			throw new Exception("Lizenzdaten sind ungültig.");
		try
		{
			// Reads the hex part written by Long.toHexString; a malformed part ends in the same
			// invalid-license exception as the checks above.
			return Long.parseLong(i[2], 16);
		}
		catch (Exception e)
		{
			throw new Exception("Lizenzdaten sind ungültig.");
		}
	}

	/**
	 * verschlüssele die Anfragedaten zur Erzeugung des Schlüssels für die Hauptaktion
	 * 
	 * @param systemid
	 * @param mandant
	 * @return
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 */
	static private String cryptLizenzAnfrage(String systemid, String mandant) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		// The per-mandant key is the hex text of "systemid-mandant" encrypted with a fixed key, so
		// each license key depends on both values.
		return crypt(systemid + "-" + mandant, "LIZENZ_KEY_PLACEHOLDER");
	}

	/**
	 * crypt src und return result als hex
	 * 
	 * @param src
	 * @param sKey
	 * @return
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 */
	static private String crypt(String src, String sKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException
	{
		// The cipher is in encrypt mode with the key text sKey; the encrypted bytes collect in
		// baos.
		Cipher crypt = initCipher(true, sKey);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Closing the CipherOutputStream at the end of this block finishes the cipher and writes
		// the last block, so baos is read only after the block.
		try (CipherOutputStream cos = new CipherOutputStream(baos, crypt))
		{
			int leseAnzahl;
			byte[] temp = new byte[BUFSIZE];
			try (InputStream baim = new ByteArrayInputStream(src.getBytes(StandardCharsets.UTF_8)))
			{
				while ((leseAnzahl = baim.read(temp)) != -1)
					cos.write(temp, 0, leseAnzahl);
			}
			cos.flush();
			baos.flush();
		}
		baos.close();

		// in Hex wandeln
		StringBuffer sb = new StringBuffer();
		for (byte b : baos.toByteArray())
		{
			// Masking with 0xFF maps a negative byte into 0..255, e.g. byte -1 becomes 255,
			// written "ff".
			int i = Byte.valueOf(b).shortValue() & 0x00FF;
			String s = Integer.toHexString(i);
			// A one-digit value gets a leading zero, so 10 is written "0a "; each byte is followed
			// by a space, giving e.g. "0a ff ".
			if (s.length() < 2)
				sb.append("0");
			sb.append(s + " ");
		}
		return sb.toString();
	}

	/**
	 * decrypt Eingabe ist hex
	 * 
	 * @param src
	 * @param sKey
	 * @return
	 * @throws Exception
	 */
	static private String decrypt(String src, String sKey) throws Exception
	{
		String r;
		try
		{
			// wandle hex in Bytes
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (baos)
			{
				// Trimming removes the space that crypt writes after the last byte, so split
				// yields no empty token.
				src = src.trim();
				for (String sc : src.split(" "))
				{
					// "0X" + "ff" decodes to 255, and byteValue turns it back into byte -1, the
					// reverse of the hex form in crypt.
					int i = Integer.decode("0X" + sc);
					baos.write(Integer.valueOf(i).byteValue());
				}
				baos.flush();

			}

			Cipher crypt = initCipher(false, sKey);

			ByteArrayOutputStream baosdec = new ByteArrayOutputStream();
			try (baosdec)
			{
				try (
					ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
					CipherInputStream cin = new CipherInputStream(bais, crypt)
				)
				{
					int leseAnzahl;
					byte[] buffer = new byte[BUFSIZE];
					// Data is decrypted as it is read; at end of input the stream also returns the
					// final block.
					while ((leseAnzahl = cin.read(buffer)) != -1)
						baosdec.write(buffer, 0, leseAnzahl);

					baosdec.flush();
					r = new String(baosdec.toByteArray(), StandardCharsets.UTF_8);
				}
			}
		}
		catch (Exception e)
		{
			// Every failure, malformed hex included, comes out as the invalid-license exception
			// with the cause attached.
			throw new Exception("Lizenzdaten sind ungültig.", e);
		}
		return r;
	}

	/***************************************************************************************************
	 * Initialisiere den Crypter
	 * 
	 * @param encrypt
	 *          true=Verschlüsseln, false=Entschlüsseln
	 * @param sClearKey
	 *          Passwort
	 * @return
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 **************************************************************************************************/
	final static protected Cipher initCipher(boolean encrypt, String sClearKey) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException
	{
		// sym. Schlüssel bestimmen
		byte[] bkey = initSymmetricKey(encrypt, sClearKey);
		// Schlüssel bestimmen
		DESedeKeySpec keyspec;
		// DESedeKeySpec takes the first 24 bytes; initSymmetricKey returns exactly 24.
		keyspec = new DESedeKeySpec(bkey);
		SecretKeySpec sec = new SecretKeySpec(keyspec.getKey(), ENC_ALG);

		// Only the algorithm name is given, so mode and padding are the provider's defaults;
		// encryption and decryption use the same call and therefore match.
		Cipher result = Cipher.getInstance(ENC_ALG);
		if (encrypt)
			result.init(Cipher.ENCRYPT_MODE, sec);
		else
			result.init(Cipher.DECRYPT_MODE, sec);

		return result;
	}

	/***************************************************************************************************
	 * @param encrypt
	 *          true = Encrypter, false=Decrypter
	 * @param sClearKey
	 *          Clear-Key (z.B. Passwort)
	 * @return Bytearray für DES-Verschlüssellung
	 * @throws NoSuchAlgorithmException
	 **************************************************************************************************/
	protected static byte[] initSymmetricKey(boolean encrypt, String sClearKey) throws NoSuchAlgorithmException
	{
		// Hashcode bestimmen
		MessageDigest md;
		md = MessageDigest.getInstance(HASH_ALG);
		byte[] d1 = md.digest(sClearKey.getBytes());

		// TripleDES-Key generieren (2 oder 3-Key möglich)
		byte[] result = new byte[24];
		// Key layout: hash bytes 0-7 go to positions 0-7 and 16-23, bytes 8-15 to positions 8-15,
		// so the first and third DES keys are equal; the encrypt flag does not change the result.
		System.arraycopy(d1, 0, result, 0, 8);
		System.arraycopy(d1, 0, result, 16, 8);
		System.arraycopy(d1, 8, result, 8, 8);

		return result;
	}
}
