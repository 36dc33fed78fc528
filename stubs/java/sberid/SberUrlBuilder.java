// Stand-in for the sign-in SDK's URL builder (outside code that can't be had here). There is no
// identity provider on this machine, so the URL takes the user straight back to the redirect URL
// with the request's parameters, as the provider does once the user has signed in.
package sberid;

import android.net.Uri;

import tech.brisavik.kyc.KYCResponse;

public class SberUrlBuilder {
    public String buildUrl(KYCResponse.SberCredentials credentials) {
        return Uri.parse(credentials.getRedirectUrl()).buildUpon()
                .appendQueryParameter("client_id", credentials.getClientId())
                .appendQueryParameter("state", credentials.getState())
                .appendQueryParameter("nonce", credentials.getNonce())
                .appendQueryParameter("code_challenge", credentials.getCodeChallenge())
                .appendQueryParameter("code_challenge_method", credentials.getCodeChallengeMethod())
                .build().toString();
    }
}
