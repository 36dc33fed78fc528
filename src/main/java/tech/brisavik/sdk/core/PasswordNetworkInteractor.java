/*
 * Network interactor for API version 2 that supports only an incorrect-password rejection.
 * rejectAuthentication sends the user and system ids as a POST request and turns the asynchronous
 * result into calls on a ContextSuccessCallback. Each callback is posted to the main thread
 * through PayControlSdk.runOnMainThread. The static helpers unpack the result data and fill
 * exactly one of the two error arguments of listener.error, with null in the other.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.os.Bundle;

import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.ContextSuccessCallback;
import tech.brisavik.sdk.v5.utils.PCError;

class PasswordNetworkInteractor extends NetworkInteractor {
    protected PasswordNetworkInteractor(String serviceUrl, Context context) {
        super(serviceUrl, context);
    }

    @Override
    public int getMinApiVersion() {
        // The minimum and current versions are both 2.
        return 2;
    }

    @Override
    public int getApiVersion() {
        return 2;
    }

    @Override
    public void rejectAuthentication(PCUser user, EventPayload payload, final ContextSuccessCallback listener) {
        Bundle params = new Bundle();
        // The user's id and public id are sent as user_id and system_id.
        params.putString("user_id", user.getUserId());
        params.putString("system_id", user.getPublicId());

        switch (payload.type) {
            case PasswordIncorrect: {
                ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_INVALID_PASSWORD);

                // The request runs under the SDK session timer. A cancelled task, a failure
                // carrying an ApiError or a PCError, and any other status each map to their own
                // listener call.
                sendRequest(request, ApiService.HttpMethod.POST, params, PayControlSdk.getInstance().sessionTimer, user, new PcNetworkClient.ResultListener() {
                    @Override
                    public void onResult(final TaskResult result) {
                        if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                            PayControlSdk.runOnMainThread(listener::onTaskCancelled);
                        } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                            if (result.getData() instanceof ApiError) {
                                PayControlSdk.runOnMainThread(() -> notifyApiError(listener, result));
                            } else if (result.getData() instanceof PCError) {
                                PayControlSdk.runOnMainThread(() -> notifyPcError(listener, result));
                            }
                        } else {
                            PayControlSdk.runOnMainThread(listener::success);
                        }
                    }

                    @Override
                    public void onTaskCreated(final PayTask task) {
                        PayControlSdk.runOnMainThread(() -> notifyTaskCreated(listener, task));
                    }
                });
                break;
            }
            default:
                // Any other event type is logged and answered with ApiError(7) through
                // sendGenericError, so the listener still gets an error.
                PcLogger.warning("PCNetworkInteractorV2", "Unsupported event type: " + payload.type);
                PayControlSdk.runOnMainThread(() -> sendGenericError(listener));
                break;
        }
    }

    private static void notifyPcError( ContextSuccessCallback listener, TaskResult result ) {
        PCError error = (PCError) result.getData();
        listener.error( error, null );
    }

    private static void notifyApiError( ContextSuccessCallback listener, TaskResult result ) {
        ApiError error = (ApiError) result.getData();
        listener.error( null, error );
    }

    private static void notifyTaskCreated( ContextSuccessCallback listener, PayTask task ) {
        listener.onTaskCreated( task );
    }

    private static void sendGenericError( ContextSuccessCallback listener ) {
        listener.error( null, new ApiError( 7 ) );
    }
}
