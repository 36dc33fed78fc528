/*
 * Carries one network task's outcome to a result listener: its status, payload, optional file and
 * integer code, each set through protected setters.
 */
package tech.brisavik.sdk.core;

import java.io.File;

class TaskResult {

    private Status status;
    private Object data;
    private File file;
    private int code;

    protected int getCode() {
        return code;
    }

    protected void setCode(int code) {
        this.code = code;
    }

    protected File getFile() {
        return file;
    }

    protected void setFile(File file) {
        this.file = file;
    }

    /**
     * A null payload is replaced by an empty String and kept, so callers never get null and a
     * missing payload shows up as a String.
     */
    protected Object getData() {
        if (data == null) {
            data = "";
        }
        return data;
    }

    protected void setData(Object data) {
        this.data = data;
    }

    protected Status getStatus() {
        return status;
    }

    protected void setStatus(Status status) {
        this.status = status;
    }

    protected enum Status {
        RequestSuccess, RequestFail, TaskCancelled, Redirect
    }

}
