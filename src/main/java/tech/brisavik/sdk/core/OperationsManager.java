/*
 * Loads, parses and carries out user operations, where each operation is a set of transactions to
 * confirm or decline. getOperation and getOperationsList pass the request to the SDK's
 * eventSender, and parseOperation builds an Operation from server JSON. processOperation checks
 * the chosen confirm and decline lists against the operation, then moves to a background thread.
 * There processTransactions gives the lists to a KeyOperationListener and waits on a latch until
 * every transaction has reported. It then sends the successful ones to the server in one batch and
 * merges local and server failures into the lists passed to the ResultCallback.
 */
package tech.brisavik.sdk.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.CallbackUtils;
import tech.brisavik.sdk.v5.utils.ContentFormat;
import tech.brisavik.sdk.v5.utils.KeyOperationListener;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.ResultCallback;
import tech.brisavik.sdk.v5.utils.ResultDispatcher;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.StringArrayCallback;
import tech.brisavik.sdk.v5.utils.TypedCallback;

public class OperationsManager
{
  /**
   * Passes the operation id to the SDK's eventSender fetchStatus.
   */
  public static void getOperation(PCUser user, String operationId, TypedCallback callback)
  {
    PcLogger.info("PCOperationsManager", "   --- getOperation::operationId = " + operationId);
    PayControlSdk.getInstance().eventSender.fetchStatus(user, operationId, callback);
  }

  public static void getOperationsList(PCUser user, StringArrayCallback callback)
  {
    PcLogger.info("PCOperationsManager", "   --- getOperationsList");
    PayControlSdk.getInstance().eventSender.checkLicense(user, callback);
  }

  /**
   * Returns null after logging on any failure. This includes the explicit RuntimeExceptions below
   * and ContentFormat.valueOf on an unknown render type.
   */
  public static Operation parseOperation(String wrappedJsonOperationData)
  {
    try
    {
      if (wrappedJsonOperationData == null || wrappedJsonOperationData.isEmpty())
      {
        throw new RuntimeException("The source operation json is null or empty");
      }
      JSONObject operationJson = Utilities.parseNestedJson(wrappedJsonOperationData, "answer", "operation_data");
      PcLogger.info("PCOperationsManager", "extracted operation json = " + operationJson.toString());

      Operation op = new Operation();
      // extended_check is optional; when it is missing, isFinal keeps its default value.
      if (operationJson.has("extended_check"))
      {
        op.isFinal = operationJson.getBoolean("extended_check");
      }
      if (operationJson.has("description"))
      {
        // Once description is present, both text and text_render_type are required, because
        // getString throws if either is missing.
        JSONObject opDescriptionJson = operationJson.getJSONObject("description");
        op.reference = opDescriptionJson.getString("text");
        op.state = ContentFormat.valueOf(opDescriptionJson.getString("text_render_type"));
      }
      if (operationJson.has("transactions"))
      {
        JSONArray txsJson = operationJson.getJSONArray("transactions");
        if (txsJson.length() == 0)
        {
          throw new RuntimeException("Operation data contains empty transaction set");
        }
        op.transactions = new ArrayList<>(txsJson.length());
        for (int i = 0; i < txsJson.length(); i++)
        {
          JSONObject txJson = txsJson.getJSONObject(i);
          Transaction tx = new Transaction();
          // A transaction without an id stops the whole parse. A transaction without data is only
          // skipped.
          if (!txJson.has("transaction_id") || txJson.isNull("transaction_id"))
          {
            throw new RuntimeException("Missing transaction id in transaction at position " + i);
          }
          tx.id = txJson.getString("transaction_id");
          if (txJson.has("snippet") && !txJson.isNull("snippet"))
          {
            JSONObject snippetJson = txJson.getJSONObject("snippet");
            if (snippetJson.has("text") && !snippetJson.isNull("text"))
            {
              tx.snippet = snippetJson.getString("text");
              // Without a render type, the snippet is treated as raw.
              if (snippetJson.has("text_render_type") && !snippetJson.isNull("text_render_type"))
                tx.snippetData = ContentFormat.valueOf(snippetJson.getString("text_render_type"));
              else
                tx.snippetData = ContentFormat.raw;
            }
          }
          if (txJson.has("transaction_data") && !txJson.isNull("transaction_data"))
          {
            JSONObject txDataJson = txJson.getJSONObject("transaction_data");
            if (txDataJson.has("binary_data_url") && !txDataJson.isNull("binary_data_url"))
            {
              tx.encodedData = txDataJson.getString("binary_data_url");
            }
            if (txDataJson.has("text") && !txDataJson.isNull("text"))
            {
              tx.payload = txDataJson.getString("text");
            }
            if (txDataJson.has("text_render_type") && !txDataJson.isNull("text_render_type"))
              tx.dataBlock = ContentFormat.valueOf(txDataJson.getString("text_render_type"));
            else
            {
              tx.dataBlock = ContentFormat.raw;
            }
            // A transaction is kept only if it has text or a binary data URL; otherwise it is
            // dropped. For example, three entries where one has only text_render_type give an
            // operation with two transactions.
            if (tx.payload != null || tx.encodedData != null)
            {
              tx.dataType = Utilities.resolveContentTypeByText(tx.encodedData, tx.payload);
              tx.mode = Transaction.Mode.Online;
              op.transactions.add(tx);
            }
          } else
          {
            PcLogger.errorMessage("PCOperationsManager", "Missing transaction data in transaction at position " + i);
          }
        }
        // Dropping entries can leave the list empty even though the array was not, and that also
        // counts as a failure.
        if (op.transactions.size() == 0)
        {
          throw new RuntimeException("Operation does not contain any valid transaction");
        }
      }
      else
      {
        throw new RuntimeException("No transactions passed in operation data");
      }
      if (operationJson.has("app_extra") && !operationJson.isNull("app_extra"))
      {
        op.description = operationJson.getString("app_extra");
      }

      return op;
    } catch (Exception e)
    {
      PcLogger.error("PCOperationsManager", "Exception caught while importing the operation", e);
      return null;
    }
  }

  private static void reportNoTransactions(ResultCallback cb)
  {
    cb.error(new PCError(36));
  }

  private static void reportConfirmNotInOperation(ResultCallback cb)
  {
    cb.error(new PCError(35));
  }

  private static void reportDeclineNotInOperation(ResultCallback cb)
  {
    cb.error(new PCError(35));
  }

  private static void reportDeclineConfirmConflict(ResultCallback cb)
  {
    cb.error(new PCError(37));
  }

  private static void reportConfirmDeclineConflict(ResultCallback cb)
  {
    cb.error(new PCError(37));
  }

  private static void reportMissingExtAuth(ResultCallback cb)
  {
    cb.error(new PCError(18));
  }

  private static void reportInterrupted(ResultCallback cb)
  {
    cb.error(new ApiError(12));
  }

  private static void reportResult(ResultCallback cb, Operation operation, List<CallbackHolder> confirms, List<DeclinationResult> declinations)
  {
    cb.result(operation, confirms, declinations);
  }

  /**
   * Validation errors are posted to the main thread and stop processing. Only a request that
   * passes every check reaches the background thread.
   */
  public static void processOperation(PCUser user, Operation operation, List<Transaction> confirmTransactions, List<Transaction> declineTransactions, KeyOperationListener listener, AuthHandler extAuthHandler, ResultCallback resultCallback)
  {
    PcLogger.debug("PCOperationsManager", "Processing operation with ID " + operation.id + "(with ExtAuth: " + (extAuthHandler != null));
    // An AuthHandler without data is rejected with error code 18 before any other check.
    if (extAuthHandler != null && extAuthHandler.data == null)
    {
      PayControlSdk.runOnMainThread(() -> reportMissingExtAuth(resultCallback));
      return;
    }
    // No validation needed when one list is the whole transaction set of the operation and the other is empty
    if (confirmTransactions != operation.transactions || (declineTransactions != null && !declineTransactions.isEmpty()))
    {
      // These comparisons are by reference. The shortcut applies only when the caller passes the
      // operation's own transactions list, not an equal copy. For example, declineTransactions ==
      // operation.transactions with a null confirm list goes straight to the thread.
      if (declineTransactions != operation.transactions || (confirmTransactions != null && !confirmTransactions.isEmpty()))
      {
        // Both lists null or empty means there is nothing to do, reported as error code 36.
        if ((confirmTransactions == null || confirmTransactions.isEmpty()) && (declineTransactions == null || declineTransactions.isEmpty()))
        {
          PayControlSdk.runOnMainThread(() -> reportNoTransactions(resultCallback));
          return;
        }
        //sanity checks
        if (confirmTransactions != null && !confirmTransactions.isEmpty())
        {
          // Membership is checked with List.contains, so it depends on Transaction.equals. Any
          // transaction not in the operation fails the request with error code 35.
          for (Transaction tx : confirmTransactions)
          {
            if (!operation.transactions.contains(tx))
            {
              PayControlSdk.runOnMainThread(() -> reportConfirmNotInOperation(resultCallback));
              return;
            }
          }
        }
        if (declineTransactions != null && !declineTransactions.isEmpty())
        {
          for (Transaction tx : declineTransactions)
          {
            if (!operation.transactions.contains(tx))
            {
              PayControlSdk.runOnMainThread(() -> reportDeclineNotInOperation(resultCallback));
              return;
            }
          }
        }
        // A transaction that appears in both lists is rejected with error code 37.
        if (declineTransactions != null && confirmTransactions != null)
        {
          for (Transaction tx : declineTransactions)
          {
            if (confirmTransactions.contains(tx))
            {
              PayControlSdk.runOnMainThread(() -> reportDeclineConfirmConflict(resultCallback));
              return;
            }
          }
          for (Transaction tx : confirmTransactions)
          {
            if (declineTransactions.contains(tx))
            {
              PayControlSdk.runOnMainThread(() -> reportConfirmDeclineConflict(resultCallback));
              return;
            }
          }
        }
      }
    }
    // processTransactions blocks on a latch, so it runs on its own thread rather than the
    // caller's.
    new Thread(() -> processTransactions(confirmTransactions, declineTransactions, listener, user, resultCallback, operation, extAuthHandler)).start();
  }

  public static void processOperationWithoutExtAuth(PCUser user, Operation operation, List<Transaction> confirmTransactions, List<Transaction> declineTransactions, KeyOperationListener listener, ResultCallback resultCallback)
  {
    processOperation(user, operation, confirmTransactions, declineTransactions, listener, null, resultCallback);
  }

  /**
   * For latch.await to return, each transaction in either list must report exactly once through
   * the dispatcher, or the dispatcher's error method must be called once.
   */
  private static void processTransactions(List<Transaction> confirmTransactions, List<Transaction> declineTransactions, KeyOperationListener listener, PCUser user, ResultCallback resultCallback, Operation operation, AuthHandler extAuthHandler)
  {
    List<CallbackHolder> confirmsWithError = new ArrayList<>();
    List<DeclinationResult> declinesWithError = new ArrayList<>();
    List<CallbackHolder> confirmResults = new ArrayList<>();
    List<DeclinationResult> declineResults = new ArrayList<>();
    // Example: two confirms and a null decline list give a count of 2, so two dispatcher reports
    // release the wait. With a count of 0, the latch is open from the start.
    int totalCount = (confirmTransactions == null ? 0 : confirmTransactions.size()) + (declineTransactions == null ? 0 : declineTransactions.size());
    PcLogger.info("PCOperationsManager", totalCount + " transactions will be processed");
    CountDownLatch latch = new CountDownLatch(totalCount);
    // A one-element array lets the anonymous dispatcher set a flag that the enclosing method reads
    // after the wait.
    final boolean[] hasFatalError = new boolean[]{false};
    ResultDispatcher dispatcher = new ResultDispatcher()
    {
      @Override
      public void onResultReady(CallbackHolder holder)
      {
        // A non-null dataBlock holds that transaction's error, so the transaction goes to the
        // failure list instead of the online batch.
        if (holder.dataBlock != null)
        {
          PcLogger.errorMessage("PCOperationsManager", "No confirmation for transaction " + holder.payload.id);
          confirmsWithError.add(holder);
        }
        else
        {
          confirmResults.add(holder);
        }
        latch.countDown();
      }

      @Override
      public void onProgressResult(DeclinationResult result)
      {
        if (result.dataBlock != null)
        {
          PcLogger.errorMessage("PCOperationsManager", "No declination for transaction " + result.payload.id);
          declinesWithError.add(result);
        }
        else
        {
          declineResults.add(result);
        }
        latch.countDown();
      }

      @Override
      public void error(SdkError err)
      {
        hasFatalError[0] = true;
        // Counting down totalCount times opens the latch however many reports have already
        // arrived. The waiting thread then sees the flag and returns without calling the callback
        // a second time.
        for (int i = 0; i < totalCount; i++)
        {
          latch.countDown();
        }
        PayControlSdk.runOnMainThread(() -> resultCallback.error(err));
      }
    };
    // The latch lets the listener report either before this call returns or later from another
    // thread.
    listener.onKeysReady(user, confirmTransactions, declineTransactions, dispatcher);
    try
    {
      latch.await();
      if (hasFatalError[0])
      {
        PcLogger.errorMessage("PCOperationsManager", "Already finished with fatal error");
        return;
      }
      int totalFinished = confirmResults.size() + declineResults.size();
      // When every transaction failed locally, no server call is made and the failures are
      // returned as the result.
      if (totalFinished == 0)
      {
        PcLogger.info("PCOperationsManager", "Nothing to process online");
        PayControlSdk.runOnMainThread(() -> reportResult(resultCallback, operation, confirmsWithError, declinesWithError));
        return;
      }
      PcLogger.info("PCOperationsManager", totalFinished + " transactions will be processed online");
      PayControlSdk.getInstance().eventSender.submitOperations(user, operation, confirmResults, declineResults, extAuthHandler, new ResultCallback()
      {
        @Override
        public void result(Operation operation, List<CallbackHolder> confirms, List<DeclinationResult> declinations)
        {
          // Entries returned by the server are added after the locally failed ones, so the caller
          // receives one combined list per kind.
          confirmsWithError.addAll(confirms);
          declinesWithError.addAll(declinations);
          PayControlSdk.runOnMainThread(() -> resultCallback.result(operation, confirmsWithError, declinesWithError));
        }

        @Override
        public void error(SdkError err)
        {
          // If no transaction failed locally, the server error is reported on its own. Otherwise
          // each submitted item is marked with that error and returned with the local failures as
          // a result. Example: three transactions, one failing locally and two submitted, give a
          // result of three items that carry errors.
          if (totalFinished == totalCount)
            PayControlSdk.runOnMainThread(() -> resultCallback.error(err));
          else
          {
            for (CallbackHolder h : confirmResults)
            {
              h.dataBlock = err;
            }
            for (DeclinationResult r : declineResults)
            {
              r.dataBlock = err;
            }
            confirmsWithError.addAll(confirmResults);
            declinesWithError.addAll(declineResults);
            PayControlSdk.runOnMainThread(() -> resultCallback.result(operation, confirmsWithError, declinesWithError));
          }
        }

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
      });
    } catch (InterruptedException e)
    {
      // An interrupted wait is reported as ApiError code 12.
      PcLogger.error("PCOperationsManager", "Thread interrupted while waiting results", e);
      PayControlSdk.runOnMainThread(() -> reportInterrupted(resultCallback));
    }
  }
}
