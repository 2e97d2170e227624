package crypto

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

/**
 * DES (ECB, PKCS5 padding) with the seed's UTF-8 bytes as the key (the first 8 are used, so the seed
 * needs at least 8). Encrypted text is Base64 without line breaks. The host decrypts what the plug-in
 * service returns with the same seed, so both sides use this one form. A seed or text that does not
 * fit gives null.
 */
object DesCrypt {

    private const val TRANSFORMATION = "DES/ECB/PKCS5Padding"

    @JvmStatic
    fun encrypt(seed: String, text: String): String? {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(seed))
            Base64.encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun decrypt(seed: String, text: String): String? {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, keyFor(seed))
            String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    private fun keyFor(seed: String) =
        SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(seed.toByteArray(Charsets.UTF_8)))
}
