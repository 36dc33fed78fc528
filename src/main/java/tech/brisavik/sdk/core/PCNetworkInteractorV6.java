/*
 * Builds and sends the protocol 6 key requests for a PCUser: credentials check, transaction
 * status, key activation, salt lookup and credentials setup. Each method fills a Bundle and passes
 * it with an ApiRequest to the inherited sendRequest. The listener then turns the TaskResult it
 * receives into calls on the caller's callback. The credentials and activation paths first hash
 * the UTF-8 value together with the decoded device name, then hash that digest again with the
 * corrected current time, so the timestamp in the bundle is the one bound into the hash. A local
 * failure ends the method early with an error posted to the main thread, and no request is sent.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.nio.charset.StandardCharsets;


import tech.brisavik.sdk.core.CryptoHelper.HmacResult;
import tech.brisavik.sdk.core.CryptoHelper.KeyResult;
import tech.brisavik.sdk.core.ApiService.HttpMethod;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PairCallback;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.StringCallback;

/**
 * The implementation of API exchange protocol v6
 */
class PCNetworkInteractorV6 extends Version5Client {

	private static final String TAG = "PCNetworkInteractorV6";

	PCNetworkInteractorV6(String baseUrl, Context appContext) {
		super(baseUrl, appContext);
	}

	@Override
	public int getApiVersion() {
		return 6;
	}

	@Override
	public int getMinApiVersion() {
		return 3;
	}
	
	/**
	 * Checks the key credentials of the given user online.
	 * The credentials value and the device name are hashed, then hashed again together with the current timestamp.
	 *
	 * @param pcUser The user whose credentials are checked
	 * @param licenseId The credentials value
	 * @param callback Result callback
	 */
	@Override
	public void verifyPin(PCUser pcUser, String licenseId, StringCallback callback) {
		Bundle bundle = new Bundle();
		try {
			// The device name is kept base64-encoded, and its decoded bytes go into the hash, not
			// its text.
			byte[] bdeviceName = CodecUtils.base64Decode(pcUser.deviceName);
			// A null licenseId throws NullPointerException here, which the catch at the end turns
			// into PCError(7).
			byte[] blicense = licenseId.getBytes(StandardCharsets.UTF_8);

			// First hash input is the license bytes followed by the device-name bytes. The order
			// matters: swapping them gives a different digest, even though the bytes are the same.
			HmacResult hmacResult = pcUser.selectCryptoHelper().hashBytes(Utilities.concatBytes(blicense, bdeviceName));

			// A hashing error is posted to the main thread and the method returns before any
			// bundle entry or request is made.
			if(hmacResult.error != null) {
				PayControlSdk.runOnMainThread(() -> reportCheckError(callback, hmacResult));
				return;
			}

			// The time is read once, so the seconds value hashed here is the same one sent as
			// timestamp below. Reading the clock twice could let the two differ across a second
			// boundary.
			long time = SyncTimeUtils.controller.getCorrectedTimeSeconds();
			byte[] btime = CodecUtils.longToBytes(time);

			// Second hash input is the first digest followed by the time bytes, so the result
			// changes with every second even for the same license and device.
			HmacResult authResult = pcUser.selectCryptoHelper().hashBytes(Utilities.concatBytes(hmacResult.data, btime));

			if(authResult.error != null) {
				PayControlSdk.runOnMainThread(() -> reportCredentialsError(callback, authResult));
				return;
			}

			bundle.putLong("timestamp", time);
			// Only the second digest leaves the device, as base64 text. The first, untimed digest
			// is never put into this bundle.
			bundle.putString("auth_value", CodecUtils.base64Encode(authResult.data));
			final ApiRequest pcRequest = new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_CREDENTIALS_AUTH_V6);
			// The request result arrives as a TaskResult: cancelled, RequestFail with an SdkError,
			// or a String message.
			sendRequest(
					pcRequest,
					HttpMethod.POST,
					bundle,
					PayControlSdk.getInstance().sessionTimer,
					pcUser,
					new PcNetworkClient.ResultListener() {
						@Override
						public void onResult(TaskResult pcResult) {
							// Cancellation is posted to the main thread. Failure and success call
							// the callback directly from the listener.
							if(pcResult.getStatus() == TaskResult.Status.TaskCancelled) {
								PayControlSdk.runOnMainThread(callback::onTaskCancelled);
							} else if(pcResult.getStatus() == TaskResult.Status.RequestFail) {
								callback.error((SdkError) pcResult.getData());
							} else {
								String msg = (String) pcResult.getData();
								callback.onMessage(msg);
							}
						}

						@Override
						public void onTaskCreated(PayTask pcTask) {
							callback.onTaskCreated(pcTask);
						}
					}
			);
		} catch(Exception e) {
			// Any exception thrown in the steps above, such as a null argument or a failing
			// decode, is logged with its stack and reported as PCError(7).
			PcLogger.error(TAG, "Failed to perform online credentials check", e);
			PayControlSdk.runOnMainThread(() -> reportCheckFailure(callback));

		}
	}

	/**
	 * Every report helper in this class is called only from a lambda passed to runOnMainThread, so
	 * the callback receives its error on the main thread. The error code here does not depend on
	 * the caught exception.
	 */
	private static void reportCheckFailure(StringCallback callback) {
		callback.error(new PCError(7));
	}

	private static void reportCheckError(StringCallback callback, HmacResult hmacResult) {
		callback.error(hmacResult.error);
	}

	/**
	 * Requests the status of the transaction with the given identifier
	 *
	 * @param pcUser     The user the transaction belongs to
	 * @param identifier The transaction identifier
	 * @param callback   Result callback
	 */
	@Override
	public void cancelTransaction(final PCUser pcUser, String identifier, PairCallback callback) {
		Bundle bundle = new Bundle();
		// This sends METHOD_GET_TRANSACTION_STATUS_V6, with the identifier carried by the
		// ApiRequest. The bundle stays empty.
		final ApiRequest pcRequest = new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_TRANSACTION_STATUS_V6, identifier);
		// Unlike verifyPin, every outcome of this request, including task creation, is posted to
		// the main thread.
		sendRequest(
				pcRequest,
				HttpMethod.POST,
				bundle,
				PayControlSdk.getInstance().sessionTimer,
				pcUser,
				new PcNetworkClient.ResultListener() {
					@Override
					public void onResult(TaskResult pcResult) {
						if(pcResult.getStatus() == TaskResult.Status.TaskCancelled) {
							PayControlSdk.runOnMainThread(callback::onTaskCancelled);
						} else if(pcResult.getStatus() == TaskResult.Status.RequestFail) {
							// ApiError is tested before SdkError, so an ApiError payload reaches
							// the callback unchanged. Any other SdkError is only logged, and the
							// callback gets ApiError(3) in its place.
							if(pcResult.getData() instanceof ApiError) {
								PayControlSdk.runOnMainThread(() -> deliverApiError(callback, pcResult));
							} else if(pcResult.getData() instanceof SdkError) {
								PcLogger.errorMessage(TAG, "Network request was not performed: " + ((SdkError) pcResult.getData()).getMessage());
								PayControlSdk.runOnMainThread(() -> reportRequestNotPerformed(callback));

							}
						} else {
							// On success the payload is cast to a pair of strings. Its first and
							// second parts become the two arguments of onPair.
							@SuppressWarnings("unchecked")
							Pair<String, String> msg = (Pair<String, String>) pcResult.getData();
							PayControlSdk.runOnMainThread(() -> deliverPair(callback, msg));
						}
					}

					@Override
					public void onTaskCreated(PayTask pcTask) {
						PayControlSdk.runOnMainThread(() -> deliverTaskCreated(callback, pcTask));
					}

					private void deliverTaskCreated(PairCallback callback, PayTask pcTask) {
						callback.onTaskCreated(pcTask);
					}

					private void deliverApiError(PairCallback callback, TaskResult pcResult) {
						callback.error((ApiError) pcResult.getData());
					}

					private void deliverPair(PairCallback callback, Pair<String, String> msg) {
						callback.onPair(msg.first, msg.second);
					}

					private void reportRequestNotPerformed(PairCallback callback) {
						callback.error(new ApiError(3));
					}
				}
		);
	}

	/**
	 * Sends the key activation request for the given user.
	 * The activation value and the device name are hashed, then hashed again together with the current timestamp.
	 *
	 * @param pcUser     The user for which the key has to be activated
	 * @param identifier The activation value
	 * @param callback   Result callback
	 */
	@Override
	public void cancelOperation(final PCUser pcUser, String identifier, StringCallback callback) {
		Bundle bundle = new Bundle();
		try {
			// Same input order as in verifyPin: UTF-8 identifier bytes first, decoded device name
			// second.
			byte[] blicense = identifier.getBytes(StandardCharsets.UTF_8);
			byte[] bdeviceName = CodecUtils.base64Decode(pcUser.deviceName);

			byte[] hcode = Utilities.concatBytes(blicense, bdeviceName);
			HmacResult hmacResult = pcUser.selectCryptoHelper().hashBytes(hcode);
			if(hmacResult.error != null) {
				PayControlSdk.runOnMainThread(() -> reportKeyError(callback, hmacResult));
				return;
			}

			// hcode is reused. It now holds the first digest, and after the next concat it holds
			// that digest followed by the time bytes.
			hcode = hmacResult.data;

			long time = SyncTimeUtils.controller.getCorrectedTimeSeconds();
			byte[] btime = CodecUtils.longToBytes(time);

			hcode = Utilities.concatBytes(hcode, btime);

			HmacResult activationResult = pcUser.selectCryptoHelper().hashBytes(hcode);
			if(activationResult.error != null) {
				PayControlSdk.runOnMainThread(() -> reportActivationError(callback, activationResult));
				return;
			}

			// The bundle carries the second digest as activation and the hashed time as timestamp.
			bundle.putString("activation", CodecUtils.base64Encode(activationResult.data));
			bundle.putLong("timestamp", time);

			// is_delayed takes pcUser.locked as it is when the bundle is built. A later change to
			// the flag does not affect this request.
			bundle.putBoolean("is_delayed", pcUser.locked);
			final ApiRequest pcRequest = new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_ACTIVATE_V6);
			// Unlike the other requests here, no session timer is passed; null goes in its place.
			sendRequest(
					pcRequest,
					HttpMethod.POST,
					bundle,
					null,
					pcUser,
					new PcNetworkClient.ResultListener() {
						@Override
						public void onResult(TaskResult pcResult) {
							if(pcResult.getStatus() == TaskResult.Status.TaskCancelled) {
								PayControlSdk.runOnMainThread(callback::onTaskCancelled);
							} else if(pcResult.getStatus() == TaskResult.Status.RequestFail) {
								callback.error((SdkError) pcResult.getData());
							} else {
								String msg = (String) pcResult.getData();
								callback.onMessage(msg);
							}
						}

						@Override
						public void onTaskCreated(PayTask pcTask) {
							callback.onTaskCreated(pcTask);
						}
					}
			);
		} catch(Exception e) {
			// Any thrown exception, such as a null identifier, is logged and reported as
			// PCError(7), the same code the credentials check uses.
			PcLogger.error(TAG, "Failed to perform online activation", e);
			PayControlSdk.runOnMainThread(() -> reportActivationFailure(callback));

		}
	}

	private static void reportActivationFailure(StringCallback callback) {
		callback.error(new PCError(7));
	}

	private static void reportActivationError(StringCallback callback, HmacResult hmacResult) {
		callback.error(hmacResult.error);
	}

	private static void reportCredentialsError(StringCallback callback, HmacResult hmacResult) {
		callback.error(hmacResult.error);
	}

	private static void reportSetupFailure(StringCallback callback) {
		callback.error(new PCError(7));
	}

	private static void reportSetupError(StringCallback callback, HmacResult result) {
		callback.error(result.error);
	}

	private static void reportSetError(StringCallback callback, HmacResult hmacResult) {
		callback.error(hmacResult.error);
	}

	/**
	 * PCError(16) signals that the hardware layer returned no decrypted KAuth value.
	 */
	private static void reportMissingHmac(StringCallback callback) {
		callback.error(new PCError(16));
	}

	private static void reportHmacError(StringCallback callback, HmacResult hmacResult) {
		callback.error(hmacResult.error);
	}

	/**
	 * Takes a KeyResult because key derivation reports its error there, not in an HmacResult.
	 */
	private static void reportEncryptError(StringCallback callback, KeyResult result) {
		callback.error(result.error);
	}

	private static void reportKeyError(StringCallback callback, HmacResult result) {
		callback.error(result.error);
	}

	/**
	 * Requests the salt for the key credentials of the given user
	 *
	 * @param pcUser    The user for which the salt must be loaded
	 * @param callback Result callback
	 */
	@Override

	public void requestStatus(final PCUser pcUser, StringCallback callback) {
		// The bundle stays empty. Only the ApiRequest method and the user define this request.
		Bundle bundle = new Bundle();
		final ApiRequest pcRequest = new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_CREDENTIALS_GET_SALT_V6);
		sendRequest(
				pcRequest,
				HttpMethod.POST,
				bundle,
				PayControlSdk.getInstance().sessionTimer,
				pcUser,
				new PcNetworkClient.ResultListener() {
					@Override
					public void onResult(TaskResult pcResult) {
						// All outcomes and task creation are posted to the main thread. A success
						// payload is read as a String and a failure payload as an SdkError.
						if(pcResult.getStatus() == TaskResult.Status.TaskCancelled) {
							PayControlSdk.runOnMainThread(callback::onTaskCancelled);
						} else if(pcResult.getStatus() == TaskResult.Status.RequestFail) {
							PayControlSdk.runOnMainThread(() -> deliverError(callback, pcResult));
						} else {
							PayControlSdk.runOnMainThread(() -> deliverResult(callback, pcResult));
						}
					}

					@Override
					public void onTaskCreated(PayTask pcTask) {
						PayControlSdk.runOnMainThread(() -> deliverTaskCreated(callback, pcTask));
					}

					private void deliverTaskCreated(StringCallback callback, PayTask pcTask) {
						callback.onTaskCreated(pcTask);
					}

					private void deliverResult(StringCallback callback, TaskResult pcResult) {
						String msg = (String) pcResult.getData();
						callback.onMessage(msg);
					}

					private void deliverError(StringCallback callback, TaskResult pcResult) {
						callback.error((SdkError) pcResult.getData());
					}
				}
		);
	}

	/**
	 * Sends the key credentials setup request for the given user.
	 * The request carries the hashed credentials value and a confirmation code computed with the user's key.
	 *
	 * @param pcUser                The user for which the credentials have to be set
	 * @param license               The credentials value
	 * @param callback Result callback
	 */
	@Override
	public void queryOperation(PCUser pcUser, String license, StringCallback callback) {
		Bundle bundle = new Bundle();

		try {
			// A null license throws here and ends in PCError(7) through the catch.
			byte[] blicense = license.getBytes(StandardCharsets.UTF_8);
			byte[] bdeviceName = CodecUtils.base64Decode(pcUser.deviceName);

			HmacResult hmacResult = pcUser.selectCryptoHelper().hashBytes(Utilities.concatBytes(blicense, bdeviceName));

			if(hmacResult.error != null) {
				PayControlSdk.runOnMainThread(() -> reportSetError(callback, hmacResult));
				return;
			}

			// hlicense, the untimed first digest, is sent as check_value below. Only the
			// confirmation code is bound to the time.
			byte[] hlicense = hmacResult.data;

			long time = SyncTimeUtils.controller.getCorrectedTimeSeconds();
			byte[] btime = CodecUtils.longToBytes(time);

			// toDecrypt is hlicense followed by the time bytes, and it is the input for the
			// confirmation HMAC.
			byte[] toDecrypt = Utilities.concatBytes(hlicense, btime);

			// The hardware layer decrypts the stored KAuth value. A null result stops here with
			// PCError(16) before any key is derived.
			byte[] storedHmac = pcUser.getHardwareLayer().decrypt(pcUser.getKAuth());

			if(storedHmac == null) {
				PayControlSdk.runOnMainThread(() -> reportMissingHmac(callback));
				return;
			}

			// The KEK is derived from the cached key bytes for credentialsHandle together with the
			// userId bytes. A derivation error stops before the stored value is used.
			KeyResult re = pcUser.selectCryptoHelper().deriveKek(KeyCache.getKeyBytes(pcUser.credentialsHandle),pcUser.userId.getBytes());

			if(re.error != null) {
				PayControlSdk.runOnMainThread(() -> reportEncryptError(callback, re));
				return;
			}

			// decryptKey receives the derived key, the hardware-decrypted value and 1, the same
			// number passed to generateHmac below. An error here ends the method before any
			// confirmation code is made.
			HmacResult keyResult = pcUser.decryptKey(re.key, storedHmac, 1);

			if(keyResult.error != null) {
				PayControlSdk.runOnMainThread(() -> reportSetupError(callback, keyResult));
				return;
			}

			// The confirmation code is the user's HMAC over toDecrypt, wrapped in a
			// PublicKeyHolder. A failure is logged and its error forwarded.
			HmacResult confirmResult = pcUser.generateHmac(1, new PublicKeyHolder(toDecrypt));

			if(confirmResult.error != null) {
				PcLogger.errorMessage(TAG, "Generated HMAC is null");
				PayControlSdk.runOnMainThread(() -> reportHmacError(callback, confirmResult));
				return;
			}

			bundle.putLong("timestamp", time);
			bundle.putString("check_value", CodecUtils.base64Encode(hlicense));
			// confirm_code is the base64 HMAC over digest and time, while check_value carries the
			// digest alone.
			bundle.putString("confirm_code", CodecUtils.base64Encode(confirmResult.data));
			final ApiRequest pcRequest = new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_CREDENTIALS_SET_V6);
			sendRequest(
					pcRequest,
					HttpMethod.POST,
					bundle,
					PayControlSdk.getInstance().sessionTimer,
					pcUser,
					new PcNetworkClient.ResultListener() {
						@Override
						public void onResult(TaskResult pcResult) {
							if(pcResult.getStatus() == TaskResult.Status.TaskCancelled) {
								PayControlSdk.runOnMainThread(callback::onTaskCancelled);
							} else if(pcResult.getStatus() == TaskResult.Status.RequestFail) {
								callback.error((SdkError) pcResult.getData());
							} else {
								String msg = (String) pcResult.getData();
								callback.onMessage(msg);
							}
						}

						@Override
						public void onTaskCreated(PayTask pcTask) {
							callback.onTaskCreated(pcTask);
						}
					}
			);
		} catch(Exception e) {
			// Exceptions from any step above, including the hardware layer and the key cache, are
			// logged and become PCError(7).
			PcLogger.error(TAG, "Failed to perform online credentials setup", e);
			PayControlSdk.runOnMainThread(() -> reportSetupFailure(callback));
		}
	}
}
