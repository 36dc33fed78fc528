/*
 * Produces the codeword credential for authentication. The held data's string form is UTF-8
 * encoded, hashed with a crypto helper chosen by the algorithm code, and returned as hex, with the
 * method reported as PC_CODEWORD.
 */
package tech.brisavik.sdk.core;

import java.nio.charset.StandardCharsets;

class CodewordAuthData extends AuthHandler {
    CodewordAuthData() {}

    @Override
    String formatCode(int algo) {
        PcLogger.info("PCCodewordExtendedAuth", "Preparing auth data for type: " + algo);
        if (this.data == null) {
            return null;
        }
        // Code 1 picks the GOST helper, and every other value, including 0, picks the western one.
        CryptoHelper helper = (algo == 1 ? GostCryptoHelper.getInstance() : WesternCryptoHelper.getInstance());
        try {
            CryptoHelper.HmacResult signature = helper.hashBytes(this.data.toString().getBytes(StandardCharsets.UTF_8));
            return CodecUtils.toHex(signature.data);
        } catch (Exception ex) {
            PcLogger.error("PCCodewordExtendedAuth", "failed to get auth data", ex);
            // Any failure in hashing or hex conversion yields null, the same as absent data, so
            // callers cannot tell the two cases apart.
            return null;
        }
    }

    @Override
    protected PCUser.AuthMethod getType() {
        return PCUser.AuthMethod.PC_CODEWORD;
    }
}
