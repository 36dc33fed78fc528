/*
 * Second step of online password setting. It stores the salt the server returns in
 * user.deviceName, then sends the password to the server through queryOperation. ExportCallback
 * continues from there and reads this object's fields. Errors go to the caller's callback on the
 * main thread.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.SimpleCallback;
import tech.brisavik.sdk.v5.utils.StringCallback;

class SaltCallback implements StringCallback {
    final PCUser user;
    final String password;
    final String keyName;
    final SimpleCallback callback;

    SaltCallback(PCUser user, String password, String keyName, SimpleCallback callback) {
        this.user = user;
        this.password = password;
        this.keyName = keyName;
        this.callback = callback;
    }

    @Override
    public void onMessage(String salt) {
        PcLogger.debug("PCUsersManager", "Got salt: " + salt);

        // The online activation and online password-check paths both require this field to be
        // non-null.
        user.deviceName = salt;// store salt

        PayControlSdk.getInstance().eventSender.queryOperation(
                user,
                password,
                new ExportCallback(this)
        );
    }

    @Override
    public void error(SdkError error) {
        PayControlSdk.runOnMainThread(() ->
                failWithSaltError(callback, error));
    }

    private static void failWithSaltError(
            SimpleCallback callback, SdkError error
    ) {
        callback.error(error);
    }
}
