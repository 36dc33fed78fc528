/*
 * Factory base for authentication handlers: create returns the codeword handler for PC_CODEWORD
 * and the photo handler for any other method, and createWithData also stores the caller's data on
 * the new handler.
 */
package tech.brisavik.sdk.core;

public abstract class AuthHandler {
    public static AuthHandler create(PCUser.AuthMethod method) {
        return method == PCUser.AuthMethod.PC_CODEWORD ? new CodewordAuthData() : new PhotoAuthData();
    }

    public static AuthHandler createWithData(PCUser.AuthMethod method, Object data) {
        AuthHandler verificationData = create(method);
        verificationData.setData(data);

        return verificationData;
    }

    protected Object data;

    protected abstract PCUser.AuthMethod getType();

    public void setData(Object data) {
        this.data = data;
    }

    abstract String formatCode(int amount);
}
