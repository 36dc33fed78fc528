/*
 * Tracks which user the auto-signer is bound to and saves that binding as JSON in the SDK's user
 * store. The constructor restores the binding from that JSON. getInstance returns the instance
 * kept in the SDK's storage field, which Holder.set assigns. attach either clears the binding or
 * starts key registration; KeyRegistrationCallback then saves the binding and sets attachedUser
 * once the key is accepted. Results of attach reach the caller's callback on the main thread.
 */
package tech.brisavik.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.ErrorOnlyCallback;
import tech.brisavik.sdk.v5.utils.PCError;

public class AutoSigner
{
  /**
   * Null when nothing is bound. KeyRegistrationCallback writes it after a successful registration.
   */
  PCUser attachedUser;

  AutoSigner()
  {
    StorageManager store = PayControlSdk.getInstance().userStore;
    try
    {
      String aStr = store.getAutoSign();
      JSONObject unwrap = new JSONObject(aStr);
      String userId = Utilities.getStringOrNull(unwrap, "user_id");
      // A stored object without user_id means there is no binding. Malformed JSON lands in the
      // catch block and also leaves no binding.
      if(userId == null)
      {
        PcLogger.info("PCAutoSigner", "AutoSigner is not attached to anyone");
        attachedUser = null;
        return;
      }
      // The binding can outlive the user record it points to. In that case attachedUser stays null
      // and getAttachedUserId returns null.
      attachedUser = store.readRecord(userId);
      if(attachedUser == null)
      {
        PcLogger.warning("PCAutoSigner", "AutoSigner is attached to non-existing user");
      }
    } catch (JSONException e)
    {
      PcLogger.error("PCAutoSigner", "Caught exception while reading AutoSigner info", e);
      attachedUser = null;
    }
  }

  /**
   * Unlike attach, the notify methods call the callback directly on the calling thread.
   */
  public static void notifyError22(ErrorOnlyCallback cb)
  {
    sendError22(cb);
  }

  public static void notifyError23(ErrorOnlyCallback cb)
  {
    sendError23(cb);
  }

  private static void sendError22(ErrorOnlyCallback cb)
  {
    cb.error(new PCError(22), null);
  }

  private static void sendError23(ErrorOnlyCallback cb)
  {
    cb.error(new PCError(23), null);
  }

  public static AutoSigner getInstance()
  {
    // Returns null while the SDK singleton is not available.
    synchronized (AutoSigner.class)
    {
      if (PayControlSdk.getInstance() != null)
        return PayControlSdk.getInstance().storage;
      return null;
    }
  }

  public String getAttachedUserId()
  {
    return attachedUser == null ? null : attachedUser.userId;
  }

  public void attach(PCUser user, ErrorOnlyCallback cb)
  {
    PcLogger.info("PCAutoSigner", "Attaching AutoSigner to " + (user == null ? " nothing " : user.userId));
    // A null user means detach: the stored binding is cleared, and the callback, if given,
    // receives success.
    if(user == null)
    {
      PayControlSdk.getInstance().userStore.setAutoSign(null);
      PcLogger.info("PCAutoSigner", "AutoSigner detached");
      attachedUser = null;
      if (cb != null)
      {
        PayControlSdk.runOnMainThread(() -> cb.success(null));
      }
      return;
    }
    // Without a callback there is nowhere to report results, so the request is dropped before any
    // checks run.
    if(cb == null)
    {
      PcLogger.errorMessage("PCAutoSigner", "No callback given to handle results, cancelling");
      return;
    }
    if(!user.isSuspended())
    {
      PcLogger.errorMessage("PCAutoSigner", "Scoring is disabled for user " + user.userId);
      PayControlSdk.runOnMainThread(() -> sendError22(cb));
      return;
    }
    if(!user.isPinEnabled())
    {
      PcLogger.errorMessage("PCAutoSigner", "AutoSigner is disabled for user " + user.userId);
      PayControlSdk.runOnMainThread(() -> sendError23(cb));
      return;
    }
    PcLogger.debug("PCAutoSigner", "Scoring & AutoSigner enabled for user " + user.userId + ", trying to register keys");
    // attachedUser is not changed here; it is replaced only in the callback's success path.
    PCUsersManager.registerAutoSignKey(user, new KeyRegistrationCallback(this, user, cb));
  }

  /**
   * Holds the SDK's auto-signer instance.
   */
  static final class Holder
  {
    static void set(AutoSigner signer)
    {
      PayControlSdk.getInstance().storage = signer;
    }
  }
}
