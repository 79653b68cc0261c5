/*
 * Wraps bytes in AES-GCM and back. encrypt lets the cipher pick the IV and puts it before the
 * tagged ciphertext. decrypt splits that prefix off to rebuild the GCM parameters, so both sides
 * share only the layout the constants fix.
 */
package digital.svoboda.android.subscription

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM envelope: the 12-byte IV, then the ciphertext with its 16-byte tag appended.
 * The cipher picks the IV, so a key that requires randomized encryption is served too.
 */
internal object AesGcmEnvelope {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    fun encrypt(cleartext: ByteArray, key: SecretKey): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        // decrypt always reads the first 12 bytes as the IV, so an IV of any other length would
        // make every envelope undecryptable.
        check(iv.size == IV_BYTES) { "Unexpected AES-GCM IV length." }
        return iv + cipher.doFinal(cleartext)
    }

    /** Throws GeneralSecurityException when the envelope was changed or the key differs. */
    fun decrypt(envelope: ByteArray, key: SecretKey): ByteArray {
        // The smallest valid envelope is 28 bytes: the 12-byte IV plus the 16-byte tag of an empty
        // cleartext.
        require(envelope.size >= IV_BYTES + TAG_BITS / 8) { "The encrypted envelope is truncated." }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, envelope, 0, IV_BYTES))
        return cipher.doFinal(envelope, IV_BYTES, envelope.size - IV_BYTES)
    }
}
