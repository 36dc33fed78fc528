/*
 * Receives the result of registering an auto-sign key for one user and passes it to the caller of
 * AutoSigner.attach. On success it saves a JSON binding in the user store and then sets the owning
 * AutoSigner's attachedUser. On failure it puts the error in the callback's PCError or ApiError
 * slot. Callbacks are posted to the main thread.
 */
package tech.brisavik.sdk.core;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.CallbackUtils;
import tech.brisavik.sdk.v5.utils.ErrorOnlyCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SdkError;

class KeyRegistrationCallback implements ActionCallback
{
  final PCUser user;
  final AutoSigner owner;
  final ErrorOnlyCallback callback;

  KeyRegistrationCallback(AutoSigner instance, PCUser attachedUser, ErrorOnlyCallback callback)
  {
    owner = instance;
    user = attachedUser;
    this.callback = callback;
  }

  /**
   * Task lifecycle handling is passed to CallbackUtils.
   */
  @Override
  public void onTaskCancelled()
  {
    CallbackUtils.bindCallback(this);
  }

  @Override
  public void onTaskCreated(PayTask task)
  {
    CallbackUtils.bindTaskCallback(this, task);
  }

  @Override
  public void success()
  {
    PcLogger.info("PCAutoSigner", "AutoSigner public key registered successfully");
    PayControlSdk loader = PayControlSdk.getInstance();
    try
    {
      StorageManager store = loader.userStore;
      JSONObject autoSignInfo = new JSONObject();
      // The AutoSigner constructor reads this user_id key back on the next start.
      autoSignInfo.put("user_id", user.getEmail());
      store.setAutoSign(autoSignInfo.toString());
      // Set only after the store write succeeds. A failed write leaves the in-memory binding
      // unchanged and reports error code 6.
      owner.attachedUser = user;
      PayControlSdk.runOnMainThread(() -> callback.success(null));
    } catch (Exception e)
    {
      PcLogger.error("PCAutoSigner", "save() caught exception", e);
      PayControlSdk.runOnMainThread(() -> sendErrorCode6(callback));
    }
  }

  @Override
  public void error(SdkError error)
  {
    PcLogger.errorMessage("PCAutoSigner", "Failed to register AutoSigner public key");
    // Server failures go in the callback's second argument and SDK failures in the first; the
    // other argument is null.
    if (error instanceof ApiError)
    {
      PayControlSdk.runOnMainThread(() -> sendServerError(callback, error));
    }
    else if (error instanceof PCError)
    {
      PayControlSdk.runOnMainThread(() -> sendSdkError(callback, error));
    }
  }


  /**
   * The public forward methods call the callback directly on the current thread.
   */
  public static void forwardSdkError(ErrorOnlyCallback callback, SdkError err)
  {
    sendSdkError(callback, err);
  }

  public static void forwardServerError(ErrorOnlyCallback callback, SdkError err)
  {
    sendServerError(callback, err);
  }

  public static void forwardErrorCode6(ErrorOnlyCallback callback)
  {
    sendErrorCode6(callback);
  }

  private static void sendErrorCode6(ErrorOnlyCallback callback)
  {
    callback.error(new PCError(6), null);
  }

  /**
   * The cast needs an ApiError; any other SdkError throws ClassCastException.
   */
  private static void sendServerError(ErrorOnlyCallback callback, SdkError err)
  {
    callback.error(null, (ApiError) err);
  }

  /**
   * The cast needs a PCError; any other SdkError throws ClassCastException.
   */
  private static void sendSdkError(ErrorOnlyCallback callback, SdkError err)
  {
    callback.error((PCError) err, null);
  }
}
