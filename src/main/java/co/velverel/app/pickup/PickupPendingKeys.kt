/*
 * Abstracts creating and fetching a SecretKey. The @Throws lists expose the checked exceptions to
 * Java callers. existing declares fewer of them than create, leaving out the algorithm-parameter
 * and provider exceptions. A null from existing is left for callers to interpret.
 */
package co.velverel.app.pickup

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

interface PickupPendingKeys {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    fun create(): SecretKey

    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    fun existing(): SecretKey?
}
