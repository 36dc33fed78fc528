/*
 * Callback pair that receives either a ready email Intent or the text of an error message.
 */
package ru.lorravel.app.mvvm.viewmodels.support_request;

import android.content.Intent;

public interface LogActionListener {
    void onHandleProcess(Intent intent);
    void onError(String message);
}
