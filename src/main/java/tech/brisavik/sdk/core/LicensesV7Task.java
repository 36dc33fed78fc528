/*
 * Fetches the license list using API version 7. requestCertificate sends a POST for
 * METHOD_GET_LICENSES_V7 with an empty argument bundle, the SDK session timer and the given user.
 * An anonymous ResultListener turns the TaskResult into ListCallback calls, each posted to the
 * main thread through PayControlSdk.runOnMainThread. All other network behavior comes from
 * PCNetworkInteractorV6.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.ListCallback;
import tech.brisavik.sdk.v5.utils.PCError;

class LicensesV7Task extends PCNetworkInteractorV6 {

  LicensesV7Task(String url, Context context) {
    super(url, context);
  }

  /**
   * Reports 7 as the API version this client speaks.
   */
  @Override
  public int getApiVersion() {
    return 7;
  }

  @Override
  public void requestCertificate(PCUser user, final ListCallback callback) {

    // No extra connection arguments are sent; the user passed to sendRequest carries the request
    // context.
    Bundle connArgs = new Bundle();
    sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_LICENSES_V7),
            ApiService.HttpMethod.POST, connArgs,
            PayControlSdk.getInstance().sessionTimer, user,
            new PcNetworkClient.ResultListener() {

              @Override
              public void onResult(TaskResult result) {
                // Cancelled results go to onTaskCancelled. A RequestFail holding an ApiError is
                // passed through, and one holding a PCError is reported as a connection error. A
                // RequestFail holding any other data type produces no callback at all, and every
                // other status is treated as success.
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                  // task cancelled
                  PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                  // api error
                  if (result.getData() instanceof ApiError) {
                    PayControlSdk.runOnMainThread(() -> reportApiError(callback,result));
                  } else if (result.getData() instanceof PCError) {
                    // connection error
                    PayControlSdk.runOnMainThread(() -> reportConnectionError(callback));
                  }
                } else {
                  // success
                  PayControlSdk.runOnMainThread(() -> reportResults(callback,result));
                }
              }

              @Override
              public void onTaskCreated(PayTask task) {
                // The created PayTask is handed to the callback on the main thread, the same as
                // every other outcome.
                PayControlSdk.runOnMainThread(() -> notifyTaskCreated(callback,task));
              }

              private void reportApiError(ListCallback callback, TaskResult result) {
                callback.error((ApiError) result.getData());
              }

              private void reportConnectionError(ListCallback callback) {
                // Connection failures are reported as an ApiError built with code 3, so the
                // callback receives a single error type for both kinds of failure.
                callback.error(new ApiError(3));
              }

              private void reportResults(ListCallback callback, TaskResult result) {
                // The data is cast to a raw List. On success it must be a List, or the cast throws
                // on the main thread.
                callback.onResults((List) result.getData());
              }

              private void notifyTaskCreated(ListCallback callback, PayTask task)      {
                callback.onTaskCreated(task);
              }

            });
  }
}
