/*
 * Keeps one encrypted byte blob in a private SharedPreferences file, using a key kept in the
 * Android Keystore under the given alias. write encrypts the bytes through AesGcmEnvelope and
 * stores the Base64 text under a single entry; read reverses that path and returns null when
 * nothing is stored. key() reuses the alias entry or generates it on first use, so read and write
 * share one key. clear and deleteKey are separate calls: one wipes the preferences and the other
 * removes the key.
 */
package digital.svoboda.android.subscription

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class SecureSubscriptionStorage(
    private val preferencesName: String,
    private val keyAlias: String
) {
    fun read(context: Context): ByteArray? {
        val encoded = prefs(context).getString(KEY_ENCRYPTED_STATE, null) ?: return null
        // NO_WRAP matches the encoding used in write, so the stored text decodes back to the exact
        // envelope bytes.
        val envelope = Base64.decode(encoded, Base64.NO_WRAP)
        return AesGcmEnvelope.decrypt(envelope, key())
    }

    fun write(context: Context, cleartext: ByteArray) {
        val envelope = AesGcmEnvelope.encrypt(cleartext, key())
        // commit() writes synchronously and returns false on failure; check turns that into an
        // IllegalStateException so the caller learns the state was not saved.
        check(
            prefs(context).edit()
                .putString(KEY_ENCRYPTED_STATE, Base64.encodeToString(envelope, Base64.NO_WRAP))
                .commit()
        ) { "Secure subscription state could not be committed." }
    }

    fun clear(context: Context) {
        // Removes every entry in this preferences file, not only the encrypted one.
        check(prefs(context).edit().clear().commit()) { "Secure subscription state could not be cleared." }
    }

    /**
     * Once the key is gone, any stored blob can no longer be decrypted, and the next key() call
     * generates a new key.
     */
    fun deleteKey() {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(keyAlias)) store.deleteEntry(keyAlias)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    private fun key(): SecretKey {
        // Reusing an existing key under the alias keeps previously written blobs decryptable.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // A randomized-encryption requirement makes the keystore refuse caller-supplied IVs, so
        // every encryption gets a fresh one.
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    companion object {
        private const val KEY_ENCRYPTED_STATE = "encrypted-state-v1"

        val production = SecureSubscriptionStorage(
            preferencesName = "svoboda-subscription-secure",
            keyAlias = "digital.svoboda.subscription.v1"
        )
    }
}
