/*
 * Carries one code for either a confirmation or a decline: the SDK object holding the code, a
 * start time, an expiration time and an optional network error. The constructor that is called
 * sets the operation type. getCode then reads the code from the matching object.
 */
package ru.lorravel.app.mvvm.models;

import tech.brisavik.sdk.core.ByteCallback;
import tech.brisavik.sdk.core.DeclineInfo;
import tech.brisavik.sdk.v5.utils.ApiError;

public class CodeSettings {
	private OperationType mOperationType;
	private ByteCallback mConfirmation;
	private DeclineInfo mDeclination;
	private long mStartTime;
	private long mCodeExpirationTime;
	private ApiError mNetError;

	//*********************************************************************
	// Constructor
	//*********************************************************************

	public CodeSettings() {

	}

	public String getCode() {
		// Only OPERATION_TYPE_CONFIRM reads from the confirmation; every other type, null
		// included, reads from the declination.
		return (getOperationType() == OperationType.OPERATION_TYPE_CONFIRM) ? getConfirmation().getCode() : getDeclination().getCode();
	}

	public long getCodeExpirationTime() {
		return mCodeExpirationTime;
	}

	public ByteCallback getConfirmation() {
		return mConfirmation;
	}

	public DeclineInfo getDeclination() {
		return mDeclination;
	}

	public ApiError getNetError() {
		return mNetError;
	}

	public OperationType getOperationType() {
		return mOperationType;
	}

	public long getStartTime() {
		return mStartTime;
	}

	/**
	 * The start time is the only value that can change after construction.
	 */
	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}

	public CodeSettings(ByteCallback confirmation, long startTime, long codeExpirationTime, ApiError netError) {
		mOperationType = OperationType.OPERATION_TYPE_CONFIRM;
		mConfirmation = confirmation;
		mStartTime = startTime;
		mCodeExpirationTime = codeExpirationTime;
		mNetError = netError;
	}

	/**
	 * The confirmation field stays null here, so getConfirmation returns null for a decline.
	 */
	public CodeSettings(DeclineInfo declination, long startTime, long codeExpirationTime, ApiError netError) {
		mOperationType = OperationType.OPERATION_TYPE_DECLINE;
		mDeclination = declination;
		mStartTime = startTime;
		mCodeExpirationTime = codeExpirationTime;
		mNetError = netError;
	}

}
