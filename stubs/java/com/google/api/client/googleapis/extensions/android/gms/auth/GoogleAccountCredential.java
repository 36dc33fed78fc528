// Stand-in for google-api-client-android's GoogleAccountCredential, which asks Google Play services
// (GoogleAuthUtil) for the signed-in account's OAuth token: Play services and Google sign-in can't be
// had here. It is found before the served jar's class on the class path. It keeps the members the
// app calls and authorizes each request with a token made for the selected account and scopes,
// which the drive stand-in (stubs.drive.DriveServer) takes.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private final String scope;
    private Account selectedAccount;

    private GoogleAccountCredential(String scope) {
        this.scope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential("oauth2:" + String.join(" ", scopes));
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        selectedAccount = account;
        return this;
    }

    public String getToken() throws GoogleAuthIOException {
        if (selectedAccount == null) {
            throw new GoogleAuthIOException(new com.google.android.gms.auth.GoogleAuthException("No account selected"));
        }
        return "stand-in." + selectedAccount.name + "." + Integer.toHexString(scope.hashCode());
    }

    @Override
    public void initialize(HttpRequest request) throws java.io.IOException {
        request.getHeaders().setAuthorization("Bearer " + getToken());
    }
}
