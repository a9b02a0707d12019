/*
 * Keeps one process-wide Signer that starts as a NoopSigner, which reports itself disabled and
 * returns the body unchanged; setSigner rejects null, so getSigner never returns null.
 */
package com.xiaomi.d.support;

public class SignerConfig {

    public static Signer getSigner() {
        return SignerHolder.signer;
    }

    public static void setSigner(Signer signer) {
        if (signer == null) {
            throw new IllegalArgumentException("signer == null");
        }

        SignerHolder.signer = signer;
    }

    public static class SignerException extends Exception {

        public SignerException(Throwable cause) {
            super(cause);
        }
    }

    public interface Signer {

        boolean isEnabled() throws SignerException;

        byte[] sign(byte[] body) throws SignerException;
    }

    public static final class NoopSigner implements Signer {

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public byte[] sign(byte[] body) throws SignerException {
            return body;
        }
    }

    private static class SignerHolder {

        /**
         * The holder creates the default signer when SignerConfig first reads or writes it, and
         * volatile makes a replacement visible to other threads.
         */
        private static volatile Signer signer = new NoopSigner();
    }
}
