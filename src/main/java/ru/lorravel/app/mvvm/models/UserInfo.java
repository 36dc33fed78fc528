package ru.lorravel.app.mvvm.models;

import tech.brisavik.sdk.core.PCUser;

public class UserInfo {
	private PCUser mUser;
	private int mTransactionsCount;
	private int mOperationsCount;
	private UserStatus mStatus;
	private String mError;

	//*********************************************************************
	// Constructor
	//*********************************************************************

	/**
	 * @param user              the user to process.
	 * @param transactionsCount the count of transactions for this user.
	 * @param operationsCount   the count of operations for this user.
	 * @param status            the current status for this user.
	 */
	public UserInfo(PCUser user, int transactionsCount, int operationsCount, UserStatus status) {
		mUser = user;
		mTransactionsCount = transactionsCount;
		mOperationsCount = operationsCount;
		mStatus = status;
	}

	/**
	 * @param user              the user to process.
	 * @param transactionsCount the count of transactions for this user.
	 * @param operationsCount   the count of operations for this user.
	 * @param error             the error for this user.
	 */
	public UserInfo(PCUser user, int transactionsCount, int operationsCount, String error) {
		// This form leaves the status null, while the status form leaves the error null.
		mUser = user;
		mTransactionsCount = transactionsCount;
		mOperationsCount = operationsCount;
		mError = error;
	}

	public UserInfo(PCUser user) {
		mUser = user;
		mTransactionsCount = 0;
		mOperationsCount = 0;
		// A user-only info starts with zero counts, no error and a status built with a null second
		// argument.
		mStatus = new UserStatus(user, null);
		mError = null;
	}


	/**
	 * Leaves every field null or zero.
	 */
	private UserInfo() {
	}

	//*********************************************************************
	// Properties
	//*********************************************************************

	public String getError() {
		return mError;
	}

	public int getOperationsCount() {
		return mOperationsCount;
	}

	public UserStatus getStatus() {
		return mStatus;
	}

	public int getTransactionsCount() {
		return mTransactionsCount;
	}

	public PCUser getUser() {
		return mUser;
	}

	public void setError(String error) {
		mError = error;
	}

	public void setOperationsCount(int operationsCount) {
		mOperationsCount = operationsCount;
	}

	public void setStatus(UserStatus status) {
		mStatus = status;
	}

	public void setTransactionsCount(int transactionsCount) {
		mTransactionsCount = transactionsCount;
	}

	public void setUser(PCUser user) {
		mUser = user;
	}

	//*********************************************************************
	// Overrides
	//*********************************************************************

	@Override
	public String toString() {
		// The error is not printed.
		return "UserInfo{" +
				"mUser=" + mUser +
				", mTransactionsCount=" + mTransactionsCount +
				", mOperationsCount=" + mOperationsCount +
				", mStatus=" + mStatus +
				'}';
	}

	/**
	 * Equality rests only on user ids compared ignoring case; counts, status and error are
	 * ignored, and a missing user on either side gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UserInfo)) {
			return false;
		}

		boolean result = false;
		UserInfo userInfo = (UserInfo) obj;
		if ((mUser != null) && (userInfo.mUser != null)) {
			result = userInfo.mUser.getUserId().equalsIgnoreCase(mUser.getUserId());
		}

		return result;
	}

}
