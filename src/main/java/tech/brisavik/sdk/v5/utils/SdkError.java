/*
 * Base for errors carrying an int type set at construction; subclasses supply getMessage and may
 * change the type through the protected setType.
 */
package tech.brisavik.sdk.v5.utils;

public abstract class SdkError {

    protected int errorType;

    public SdkError(int type) {
        this.setType(type);
    }

    protected void setType(int type) {
        this.errorType = type;
    }

    public int getType() {
        return errorType;
    }

    public abstract String getMessage();
}
