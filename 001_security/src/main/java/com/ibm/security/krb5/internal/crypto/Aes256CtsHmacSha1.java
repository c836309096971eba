/*
 * Implements Kerberos encryption type 18 on top of CryptoSuiteBase. encrypt prepends a 16-byte
 * confounder, enciphers the result through aesCts with a derived key, and appends a 12-byte
 * truncated MAC of the unenciphered text; decrypt reverses these steps, checks the MAC and strips
 * the confounder. Both build a five-byte constant from the big-endian usage plus a marker byte and
 * turn it into two keys through deriveKey. deriveKey folds the constant and enciphers it with
 * aesCbc until 32 bytes are filled, and both callers zero those keys afterwards. Decrypted output
 * is kept in an instance field, so decryptedData must follow decrypt on the same instance, while
 * algorithm, charset and log texts are rebuilt at class load by decodeString and xorChars.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Aes256CtsHmacSha1 extends CryptoSuiteBase {
   /**
    * Holds the confounder-stripped plaintext of the last successful decrypt on this instance; it
    * stays null until one succeeds, and a failing decrypt leaves the earlier value in place.
    */
   private byte[] decryptedPayload = null;
   public static final int CODE_1 = 1;
   public static final int CODE_2 = 2;
   public static final int CODE_3 = 3;
   public static final int CODE_4 = 4;
   public static final int CODE_5 = 5;
   public static final int CODE_6 = 6;
   public static final int CODE_7 = 7;
   public static final int CODE_8 = 8;
   public static final int CODE_9 = 9;
   public static final int CODE_10 = 10;
   public static final int CODE_11 = 11;
   public static final int CODE_12 = 12;
   public static final int CODE_13 = 13;
   public static final int CODE_14 = 14;
   public static final int CODE_15 = 15;
   public static final int CODE_16 = 16;
   public static final int CODE_17 = 17;
   public static final int CODE_18 = 18;
   public static final int CODE_19 = 19;
   public static final int CODE_20 = 20;
   public static final int CODE_21 = 21;
   public static final int CODE_22 = 22;
   public static final int CODE_23 = 23;
   public static final int CODE_24 = 24;
   public static final byte MARKER_A = -103;
   /**
    * Last byte of the five-byte usage constant when deriving the encryption key; MARKER_INTEGRITY
    * takes that same slot for the MAC key, so one usage number yields two different keys.
    */
   public static final byte MARKER_ENCRYPTION = -86;
   public static final byte MARKER_INTEGRITY = 85;
   /**
    * Bytes prepended to the plaintext before enciphering and removed after decryption; equal to
    * the value blockSize returns.
    */
   public static final int CONFOUNDER_LENGTH = 16;
   public static final int CHECKSUM_LENGTH = 12;
   /**
    * Number of leading MAC bytes kept and appended to each ciphertext; decrypt reads exactly this
    * many bytes from the tail of its input.
    */
   public static final int TRUNCATED_MAC_LENGTH = 12;
   /**
    * pbkdf2Key uses DEFAULT_ITERATIONS for both string-to-key helpers and in place of any
    * requested count at or above MAX_ITERATIONS.
    */
   public static final int DEFAULT_ITERATIONS = 4096;
   public static final int MAX_ITERATIONS = 1000000;
   /**
    * Required length of each base key given to encrypt, decrypt and deriveKey; KEY_BYTES is the
    * length deriveKey produces, so derived keys are themselves valid base keys.
    */
   public static final int KEY_LENGTH = 32;
   public static final int KEY_BYTES = 32;
   private static final byte[] EMPTY_BYTES = new byte[0];
   /**
    * Sixteen zero bytes used whenever a caller passes a null IV; the array is shared across calls,
    * so nothing may write into it.
    */
   private static final byte[] ZERO_IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * The charset, log prefix and message texts are rebuilt from encoded literals at class
    * initialisation; messages is read by fixed index throughout the class, including for algorithm
    * names, so reordering entries changes what each call uses.
    */
   private static Charset CHARSET = Charset.forName(xorChars(decodeString("")));
   private static String LOG_PREFIX = xorChars(decodeString(""));
   private static String[] messages = new String[]{xorChars(decodeString("")), xorChars(decodeString("")),
         xorChars(decodeString("")), xorChars(decodeString("")), xorChars(decodeString("")),
         xorChars(decodeString("")), xorChars(decodeString("")),
         xorChars(decodeString("")), xorChars(decodeString("")), xorChars(decodeString("")),
         xorChars(decodeString("")), xorChars(decodeString("")),
         xorChars(decodeString("")), xorChars(decodeString("")), xorChars(decodeString("")), xorChars(decodeString("")),
         xorChars(decodeString("")), xorChars(decodeString("")),
         xorChars(decodeString("")), xorChars(decodeString("")), xorChars(decodeString("")), xorChars(decodeString("")),
         xorChars(decodeString("")), xorChars(decodeString("")), xorChars(decodeString("")),
         xorChars(decodeString("")), xorChars(decodeString("")),
         xorChars(decodeString("")), xorChars(decodeString("")),
         xorChars(decodeString("")), xorChars(decodeString("")),
         xorChars(decodeString(""))};

   public int eType() {
      return 18;
   }

   /**
    * Ignores its argument and returns the payload stored by the most recent successful decrypt on
    * this object, so it must be called after decrypt and before the next decrypt.
    */
   public final byte[] decryptedData(byte[] encrData) {
      return this.decryptedPayload;
   }

   public int confounderSize() {
      return CONFOUNDER_LENGTH;
   }

   public int minimumPadSize() {
      return 0;
   }

   public int blockSize() {
      return 16;
   }

   public byte[] calculateChecksum(byte[] plainText, int key_usage) throws KrbCryptoException {
      return null;
   }

   public int checksumSize() {
      return -1;
   }

   public int checksumType() {
      return -1;
   }

   public int keyType() {
      return 18;
   }

   public int keySize() {
      return KEY_LENGTH;
   }

   /**
    * The overloads without a key usage go straight to
    * I18NException.throwUnsupportedOperationException; key derivation here needs a usage number,
    * so callers must use the usage-taking forms.
    */
   public final byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException(messages[23]);
      return null;
   }

   public final void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(messages[23]);
   }

   public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException(messages[23]);
      return null;
   }

   public final void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(messages[23]);
   }

   /**
    * Delegates with a null IV, which the four-argument decrypt replaces with ZERO_IV.
    */
   public final void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
      this.decrypt(data, key, null, usage);
   }

   /**
    * Expects ciphertext followed by a 12-byte MAC, as produced by encrypt with the same key, usage
    * and IV. For a 40-byte input, the first 28 bytes are deciphered, the MAC of the result is
    * compared with the last 12 bytes, and then the first 16 deciphered bytes are dropped as the
    * confounder.
    */
   public final void decrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbApErrException, KrbCryptoException {
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         (new Krb5Debug(messages[1] + Thread.currentThread().getName() + messages[4])).out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[27] + usage);
      }

      this.checkArguments(data, key, iv, usage);
      // An input shorter than the MAC cannot be split; a 12-byte input passes this check and
      // leaves an empty ciphertext part.
      if (data.length < TRUNCATED_MAC_LENGTH) {
         I18NException.throwIllegalArgumentException(messages[28]);
      }

      if (iv == null) {
         iv = ZERO_IV;
      }

      byte[] ke = null;
      byte[] ki = null;

      try {
         // Bytes 0-3 hold the usage in big-endian order and byte 4 selects the key role; the same
         // array serves both derivations because only byte 4 is overwritten between them.
         byte[] usageConstant = new byte[5];
         putIntBigEndian(usage, usageConstant);
         int eLen = data.length - TRUNCATED_MAC_LENGTH;
         byte[] encrypted = new byte[eLen];
         System.arraycopy(data, 0, encrypted, 0, eLen);
         usageConstant[4] = MARKER_ENCRYPTION;
         ke = deriveKey(key, usageConstant);
         byte[] plaintext = aesCts(encrypted, iv, ke, Cipher.DECRYPT_MODE);
         byte[] mac = new byte[TRUNCATED_MAC_LENGTH];
         System.arraycopy(data, eLen, mac, 0, TRUNCATED_MAC_LENGTH);
         usageConstant[4] = MARKER_INTEGRITY;
         ki = deriveKey(key, usageConstant);
         // The MAC covers the deciphered text including its confounder, matching how encrypt
         // computes it, so it can only be checked after deciphering.
         byte[] computedMac = hmacSha1Truncated(plaintext, ki);
         // A mismatch is reported as KrbApErrException with code 31, and decryptedPayload is not
         // touched.
         if (!Arrays.equals(computedMac, mac)) {
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
               Krb5Debug dbg = new Krb5Debug(messages[1] + Thread.currentThread().getName() + messages[4]);
               dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[30]);
               HexDumpEncoder hex = new HexDumpEncoder();
               dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[25] + hex.encodeBuffer(mac));
            }

            throw new KrbApErrException(31);
         }

         // A deciphered text shorter than the confounder has nothing to strip, so it is rejected
         // with the same code 31 but its own message.
         if (plaintext.length < CONFOUNDER_LENGTH) {
            throw new KrbApErrException(31, messages[29], null);
         }

         byte[] rv = new byte[plaintext.length - CONFOUNDER_LENGTH];
         System.arraycopy(plaintext, CONFOUNDER_LENGTH, rv, 0, rv.length);
         this.decryptedPayload = rv;
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug dbg = new Krb5Debug(messages[1] + Thread.currentThread().getName() + messages[4]);
            dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[26]);
            dbg.out(Krb5Debug.CRYPTO, this.decryptedPayload);
         }
      } catch (KrbCryptoException e) {
         throw e;
      } catch (KrbApErrException e) {
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      } finally {
         // The derived keys are zeroed on each exit path, including failures; a key is null here
         // only if its derivation threw.
         if (ke != null) {
            Arrays.fill(ke, (byte)0);
         }

         if (ki != null) {
            Arrays.fill(ki, (byte)0);
         }

      }

   }

   /**
    * Delegates with a null IV, which the four-argument encrypt replaces with ZERO_IV.
    */
   public final byte[] encrypt(byte[] data, byte[] key, int key_usage) throws KrbCryptoException {
      return this.encrypt(data, key, null, key_usage);
   }

   /**
    * Returns the enciphered confounder-plus-data followed by a 12-byte MAC of the unenciphered
    * confounder-plus-data. For example, 20 data bytes give a 36-byte plaintext, whose ciphertext
    * is followed by 12 MAC bytes.
    */
   public final byte[] encrypt(byte[] data, byte[] key, byte[] iv, int key_usage) throws KrbCryptoException {
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug dbg = new Krb5Debug(messages[1] + Thread.currentThread().getName() + messages[4]);
         dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[3] + key_usage);
      }

      // Unlike decrypt, no minimum data length is enforced; empty data still gives a 16-byte
      // confounder to encipher.
      this.checkArguments(data, key, iv, key_usage);
      if (iv == null) {
         iv = ZERO_IV;
      }

      byte[] ke = null;
      byte[] ki = null;

      try {
         byte[] usageConstant = new byte[5];
         putIntBigEndian(key_usage, usageConstant);
         usageConstant[4] = MARKER_ENCRYPTION;
         ke = deriveKey(key, usageConstant);
         usageConstant[4] = MARKER_INTEGRITY;
         ki = deriveKey(key, usageConstant);
         // The confounder comes from RandomBytes.nextBytes and forms the first 16 plaintext bytes,
         // which are exactly the bytes decrypt discards.
         byte[] confounder = RandomBytes.nextBytes(CONFOUNDER_LENGTH);
         byte[] plaintext = new byte[confounder.length + data.length];
         System.arraycopy(confounder, 0, plaintext, 0, confounder.length);
         System.arraycopy(data, 0, plaintext, confounder.length, data.length);
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug dbg = new Krb5Debug(messages[1] + Thread.currentThread().getName() + messages[4]);
            dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[7] + confounder.length);
            dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[0] + data.length);
            dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[2] + plaintext.length);
         }

         byte[] ciphertext = aesCts(plaintext, iv, ke, Cipher.ENCRYPT_MODE);
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug dbg = new Krb5Debug(messages[1] + Thread.currentThread().getName() + messages[4]);
            dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[5] + ciphertext.length);
         }

         // The MAC is computed over the plaintext, not the ciphertext, with the integrity key ki.
         byte[] mac = hmacSha1Truncated(plaintext, ki);
         byte[] rv = new byte[ciphertext.length + mac.length];
         System.arraycopy(ciphertext, 0, rv, 0, ciphertext.length);
         System.arraycopy(mac, 0, rv, ciphertext.length, mac.length);
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug dbg = new Krb5Debug(messages[1] + Thread.currentThread().getName() + messages[4]);
            dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[6]);
            dbg.out(Krb5Debug.CRYPTO, rv);
         }

         return rv;
      } catch (KrbCryptoException e) {
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      } finally {
         if (ke != null) {
            Arrays.fill(ke, (byte)0);
         }

         if (ki != null) {
            Arrays.fill(ki, (byte)0);
         }

      }
   }

   /**
    * Validates the inputs shared by encrypt and decrypt. Data and key must be non-null, the key
    * exactly KEY_LENGTH bytes, and an IV, when given, exactly 16 bytes; a null IV is allowed
    * because the callers substitute ZERO_IV. Each failing check goes to I18NException with a
    * message index and, for lengths, the expected and actual values.
    */
   private void checkArguments(byte[] data, byte[] key, byte[] iv, int key_usage) {
      if (data == null) {
         I18NException.throwIllegalArgumentException(messages[14]);
      }

      if (key == null) {
         I18NException.throwIllegalArgumentException(messages[9]);
      }

      if (key.length != KEY_LENGTH) {
         I18NException.throwIllegalArgumentException(messages[12], new Integer[]{KEY_LENGTH, key.length});
      }

      if (iv != null && iv.length != 16) {
         I18NException.throwIllegalArgumentException(messages[15], new Integer[]{16, iv.length});
      }

   }

   /**
    * Runs the cipher named by messages[18] in one doFinal over the whole input, using the given IV
    * or ZERO_IV when it is null. deriveKey calls it once per 16-byte step of the derived key. Any
    * failure, including an unknown algorithm or a bad key, comes back as KrbCryptoException.
    */
   public static final byte[] aesCbc(byte[] data, byte[] iv, byte[] key, int mode) throws KrbCryptoException {
      try {
         Cipher aes = Cipher.getInstance(messages[18]);
         SecretKeySpec aesKey = new SecretKeySpec(key, messages[18]);
         if (iv == null) {
            iv = ZERO_IV;
         }

         // A new SecureRandom is created on every call and handed to init.
         aes.init(mode, aesKey, new IvParameterSpec(iv), new SecureRandom());
         byte[] ciphertext = aes.doFinal(data);
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug dbg = new Krb5Debug(messages[1] + Thread.currentThread().getName() + messages[4]);
            dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[17]);
         }

         return ciphertext;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   /**
    * Follows the same flow as aesCbc but uses the transformation named by messages[19], with the
    * key spec algorithm of messages[18]. encrypt and decrypt pass whole buffers here, and the
    * output is also dumped when crypto debugging is on.
    */
   public static final byte[] aesCts(byte[] data, byte[] iv, byte[] key, int mode) throws KrbCryptoException {
      try {
         Cipher aes = Cipher.getInstance(messages[19]);
         SecretKeySpec aesKey = new SecretKeySpec(key, messages[18]);
         if (iv == null) {
            iv = ZERO_IV;
         }

         aes.init(mode, aesKey, new IvParameterSpec(iv), new SecureRandom());
         byte[] ciphertext = aes.doFinal(data);
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug dbg = new Krb5Debug(messages[1] + Thread.currentThread().getName() + messages[4]);
            dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[17]);
            dbg.out(Krb5Debug.CRYPTO, ciphertext);
         }

         return ciphertext;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   /**
    * Computes a MAC over data with the algorithm named by messages[20] and a key spec of
    * messages[21]. It keeps the first 12 bytes and zeroes the full MAC buffer before returning.
    */
   static final byte[] hmacSha1Truncated(byte[] data, byte[] key) throws KrbCryptoException {
      byte[] mac;
      try {
         Mac hmac = Mac.getInstance(messages[20]);
         SecretKeySpec k = new SecretKeySpec(key, messages[21]);
         hmac.init(k);
         hmac.update(data);
         mac = hmac.doFinal();
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }

      byte[] result = new byte[TRUNCATED_MAC_LENGTH];
      System.arraycopy(mac, 0, result, 0, result.length);
      Arrays.fill(mac, (byte)0);
      if (result.length != TRUNCATED_MAC_LENGTH) {
         throw new KrbCryptoException(messages[22], new Integer[]{result.length, TRUNCATED_MAC_LENGTH});
      } else {
         return result;
      }
   }

   /**
    * Writes the int into bytes 0-3 only, most significant byte first, and leaves any later slot
    * such as the marker byte untouched; usage 3 becomes 00 00 00 03 and usage 258 becomes 00 00 01
    * 02.
    */
   static final void putIntBigEndian(int i, byte[] bytes) {
      bytes[0] = (byte)(i >>> 24);
      bytes[1] = (byte)(i >>> 16);
      bytes[2] = (byte)(i >>> 8);
      bytes[3] = (byte)i;
   }

   /**
    * Uses the same byte order as putIntBigEndian but writes into a new four-byte array.
    */
   private static final byte[] intToBytes(int i) {
      byte[] bytes = new byte[4];
      bytes[0] = (byte)(i >>> 24);
      bytes[1] = (byte)(i >>> 16);
      bytes[2] = (byte)(i >>> 8);
      bytes[3] = (byte)i;
      return bytes;
   }

   /**
    * Derives a 32-byte key: the passphrase and optional salt are encoded with CHARSET, stretched
    * by pbkdf2 to 256 bits, and then passed through deriveKey with an empty constant. A null salt
    * is passed on as null.
    */
   public static final byte[] pbkdf2Key(String passphrase, String salt, int iterations) throws KrbCryptoException {
      if (passphrase == null) {
         I18NException.throwIllegalArgumentException(messages[24]);
      }

      // Counts below MAX_ITERATIONS are used as given, so 5000 stays 5000, while 1000000 or more
      // becomes 4096; a count of 1 or less gives one PRF round per block in pbkdf2.
      int iter = iterations < MAX_ITERATIONS ? iterations : DEFAULT_ITERATIONS;
      Mac prf = null;

      try {
         prf = Mac.getInstance(messages[20]);
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }

      CharsetEncoder encoder = CHARSET.newEncoder();
      encoder.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
      byte[] saltBytes = null;
      if (salt != null) {
         saltBytes = salt.getBytes(CHARSET);
      }

      // 256 bits give exactly 32 bytes, which matches the KEY_LENGTH that deriveKey requires of
      // its base key.
      byte[] keyBytes = pbkdf2(prf, passphrase.getBytes(CHARSET), saltBytes, iter, 256);
      return deriveKey(keyBytes, EMPTY_BYTES);
   }

   /**
    * Uses no salt and 4096 iterations.
    */
   public static final byte[] stringToKey(String passphrase) throws KrbCryptoException {
      return pbkdf2Key(passphrase, null, DEFAULT_ITERATIONS);
   }

   public static final byte[] stringToKeyWithSalt(String passphrase, String salt) throws KrbCryptoException {
      return pbkdf2Key(passphrase, salt, DEFAULT_ITERATIONS);
   }

   /**
    * Uses the usage text's bytes as the derivation constant, encoded with the charset named by
    * messages[31], and falls back to the platform default charset if that encoding throws.
    */
   public static final byte[] deriveKeyFromText(byte[] baseKey, String usageText) throws KrbCryptoException {
      if (usageText == null) {
         I18NException.throwIllegalArgumentException(messages[11]);
      }

      byte[] bytesUtf8 = null;

      try {
         bytesUtf8 = usageText.getBytes(messages[31]);
      } catch (Exception e) {
         bytesUtf8 = usageText.getBytes();
      }

      return deriveKey(baseKey, bytesUtf8);
   }

   /**
    * The constant is only the four big-endian usage bytes with no marker byte, so it differs from
    * the constants encrypt and decrypt build, and its length of 4 sends it through NFold.
    */
   public static final byte[] deriveKeyFromInt(byte[] baseKey, int usage) throws KrbCryptoException {
      return deriveKey(baseKey, intToBytes(usage));
   }

   /**
    * Derives a KEY_BYTES-long key from a 32-byte base key and a constant. A 16-byte constant is
    * used as is, and any other length is passed to NFold's fold(16). The resulting block is
    * enciphered with aesCbc under the base key, and each output both fills the next 16 key bytes
    * and becomes the next input.
    */
   public static final byte[] deriveKey(byte[] baseKey, byte[] constant) throws KrbCryptoException {
      if (baseKey == null) {
         I18NException.throwIllegalArgumentException(messages[9]);
      }

      if (constant == null) {
         I18NException.throwIllegalArgumentException(messages[11]);
      }

      if (baseKey.length != KEY_LENGTH) {
         I18NException.throwIllegalArgumentException(messages[12], new Integer[]{KEY_LENGTH, baseKey.length});
      }

      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug dbg = new Krb5Debug(messages[1] + Thread.currentThread().getName() + messages[4]);
         dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[13]);
         dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[8]);
         dbg.out(Krb5Debug.CRYPTO, constant);
      }

      byte[] buffer = null;
      byte[] keyBlocks = new byte[KEY_BYTES];
      byte[] fold;
      if (constant.length == 16) {
         fold = new byte[16];
         System.arraycopy(constant, 0, fold, 0, 16);
      } else {
         NFold nfold = new NFold(constant);
         fold = nfold.fold(16);
      }

      // Encrypt the folded constant repeatedly, chaining each block, until the key is filled
      for(int offset = 0; offset < KEY_BYTES; offset += 16) {
         // For KEY_BYTES 32: at offset 0, 16 bytes are copied and the output replaces fold; at
         // offset 16, remaining is 16, so the second output fills bytes 16-31 and the loop breaks
         // after two cipher calls.
         buffer = aesCbc(fold, null, baseKey, Cipher.ENCRYPT_MODE);
         int remaining = KEY_BYTES - offset;
         if (remaining <= 16) {
            System.arraycopy(buffer, 0, keyBlocks, offset, remaining);
            break;
         }

         System.arraycopy(buffer, 0, keyBlocks, offset, 16);
         System.arraycopy(buffer, 0, fold, 0, 16);
      }

      // buffer is non-null here because KEY_BYTES is positive, so the loop runs at least once
      // before the intermediate blocks are zeroed.
      Arrays.fill(fold, (byte)0);
      Arrays.fill(buffer, (byte)0);
      byte[] derivedKey = new byte[KEY_BYTES];
      System.arraycopy(keyBlocks, 0, derivedKey, 0, KEY_BYTES);
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug dbg = new Krb5Debug(messages[1] + Thread.currentThread().getName() + messages[4]);
         dbg.out(Krb5Debug.CRYPTO, LOG_PREFIX + messages[10]);
      }

      return derivedKey;
   }

   // PBKDF2 with the given MAC as pseudo-random function
   private static byte[] pbkdf2(Mac prf, byte[] passwordBytes, byte[] salt, int iterationCount, int derivedKeyLengthInBits) {
      // l is the number of PRF-sized blocks and r the bytes taken from the last one; for 32 bytes
      // and a MAC length of 20, l = (32 + 19) / 20 = 2 and r = 32 - 20 = 12.
      int derivedKeyLengthInBytes = derivedKeyLengthInBits / 8;
      byte[] derivedKey = new byte[derivedKeyLengthInBytes];

      try {
         int hlen = prf.getMacLength();
         int l = (derivedKeyLengthInBytes + hlen - 1) / hlen;
         int r = derivedKeyLengthInBytes - (l - 1) * hlen;
         byte[] u = new byte[hlen];
         byte[] t = new byte[hlen];
         SecretKeySpec key = new SecretKeySpec(passwordBytes, prf.getAlgorithm());
         prf.init(key);

         for(int i = 1; i <= l; ++i) {
            // Block i starts from PRF(password, salt followed by i as four big-endian bytes); u
            // holds the latest PRF output and t the running XOR of all outputs for this block.
            prf.update(salt);
            byte[] INT_i = new byte[4];
            INT_i[3] = (byte)i;
            INT_i[2] = (byte)(i >> 8 & 255);
            INT_i[1] = (byte)(i >> 16 & 255);
            INT_i[0] = (byte)(i >> 24 & 255);
            prf.update(INT_i);
            prf.doFinal(u, 0);
            System.arraycopy(u, 0, t, 0, u.length);

            // Rounds 2 through iterationCount feed the previous u back through the PRF and XOR it
            // into t, so an iterationCount of 1 or less leaves t equal to the first output.
            for(int j = 2; j <= iterationCount; ++j) {
               prf.update(u);
               prf.doFinal(u, 0);

               for(int k = 0; k < u.length; ++k) {
                  t[k] ^= u[k];
               }
            }

            // Only the last block is cut to r bytes; earlier blocks are copied whole at offset
            // (i-1)*hlen.
            if (i == l) {
               System.arraycopy(t, 0, derivedKey, (i - 1) * hlen, r);
            } else {
               System.arraycopy(t, 0, derivedKey, (i - 1) * hlen, hlen);
            }
         }

         return derivedKey;
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(messages[16]);
      }
   }

   // First stage of restoring an encoded string constant
   private static char[] decodeString(String s) {
      // Returns arrays of any length other than one unchanged, while a one-character array has
      // that character XORed with 51; the do-while never repeats, since reaching its condition
      // means the length is one.
      char[] buf = s.toCharArray();

      int length;
      do {
         length = buf.length;
         if (length != 1) {
            return buf;
         }
      } while(length == 0);

      buf[0] = (char)(buf[0] ^ 51);
      return buf;
   }

   // Second stage: XOR each char with a rotating five-value key
   private static String xorChars(char[] buf) {
      // XORs each character in place with 3, 19, 63, 104 or 51, chosen by index modulo 5; together
      // with decodeString, a one-character input is XORed with 51 and then with 3.
      int i = 0;

      while(i < buf.length) {
         char key;
         switch(i % 5) {
         case 0:
            key = 3;
            break;
         case 1:
            key = 19;
            break;
         case 2:
            key = 63;
            break;
         case 3:
            key = 104;
            break;
         default:
            key = 51;
         }

         buf[i] = (char)(buf[i] ^ key);
         ++i;
      }

      // Interning makes equal decoded texts share one String instance.
      return (new String(buf)).intern();
   }
}
