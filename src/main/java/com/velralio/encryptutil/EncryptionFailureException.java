/*
 * Unchecked exception that EncryptNative throws when a native call fails with a RuntimeException
 * other than IllegalArgumentException; every constructor passes straight to RuntimeException.
 */
package com.velralio.encryptutil;

public class EncryptionFailureException extends RuntimeException {
    private static final long serialVersionUID = 1;

    public EncryptionFailureException() {
        super();
    }

    public EncryptionFailureException(String name) {
        super(name);
    }

    public EncryptionFailureException(Throwable cause) {
        super(cause);
    }

    public EncryptionFailureException(String name, Throwable cause) {
        super(name, cause);
    }
}
