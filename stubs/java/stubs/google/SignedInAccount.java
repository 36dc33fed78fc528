// Stand-in for Google sign-in on the device, which can't be had here (no Google Play services): it
// saves a Google account as the signed-in one in play-services-auth's own storage, as a finished
// sign-in does, so GoogleSignIn.getLastSignedInAccount returns it.
package stubs.google;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;

public final class SignedInAccount {
    private SignedInAccount() {
    }

    public static GoogleSignInAccount signIn(Context context, String email) {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        return account;
    }
}
