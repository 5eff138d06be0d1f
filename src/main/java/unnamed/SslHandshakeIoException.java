/*
 * Turns an IOException into a DbxException whose cause stays that IOException. For SSL handshake
 * failures caused by certificate path validation, the failing certificate path is appended to the
 * message.
 */
package unnamed;

import com.dropbox.core.DbxException;
import java.io.IOException;
import java.security.cert.CertPathValidatorException;

import javax.net.ssl.SSLHandshakeException;

public final class SslHandshakeIoException extends DbxException {
    public SslHandshakeIoException(IOException iOException) {
        super(messageOf(iOException), iOException);
    }

    private static String messageOf(IOException iOException) {
        var message = iOException.getMessage();
        if (iOException instanceof SSLHandshakeException) {
            var cause = iOException.getCause();
            if (cause instanceof CertPathValidatorException) {
                // Appends the path in brackets after the original message.
                message += "[CERT PATH: " + ((CertPathValidatorException)cause).getCertPath() + "]";
            }
        }
        return message;
    }

    @Override
    public final Throwable getCause() {
        // The constructor always passes an IOException, so the cast holds.
        return (IOException)super.getCause();
    }
}
