package ru.lorravel.app.mvvm.models;

import tech.brisavik.sdk.core.UserBackupData;

/**
 * Mutable holder filled through setters after the no-arg constructor. Every reference field stays
 * null, and the restored flag stays false, so a new holder reads as not yet restored.
 */
public class BackupInfo {
	private String mFileId;
	private UserBackupData mBackupData;
	private boolean mIsAlreadyRestored;
	private String mNameOnDevice;

	//*********************************************************************
	// Constructor
	//*********************************************************************

	public BackupInfo() {
	}

	//*********************************************************************
	// Methods.
	//*********************************************************************

	/**
	 * @return the backup data.
	 */
	public UserBackupData getBackupData() {
		return mBackupData;
	}

	/**
	 * @return id of the backup file.
	 */
	public String getFileId() {
		return mFileId;
	}

	/**
	 * @return the name of the dowloaded backup file.
	 */
	public String getNameOnDevice() {
		return mNameOnDevice;
	}

	/**
	 * @return true if the backup has already been restored.
	 */
	public boolean isAlreadyRestored() {
		return mIsAlreadyRestored;
	}

	/**
	 * @param isAlreadyRestored shows if the backup has already been restored.
	 */
	public void setAlreadyRestored(boolean isAlreadyRestored) {
		mIsAlreadyRestored = isAlreadyRestored;
	}

	/**
	 * @param data the backup data.
	 */
	public void setBackupData(UserBackupData data) {
		mBackupData = data;
	}

	/**
	 * @param fileId id of the backup file.
	 */
	public void setFileId(String fileId) {
		mFileId = fileId;
	}

	/**
	 * @param nameOnDevice the new name of the dowloaded backup file.
	 */
	public void setNameOnDevice(String nameOnDevice) {
		mNameOnDevice = nameOnDevice;
	}

	/**
	 * The backup data is printed through UserBackupData's own toString, and a null field prints as
	 * "null".
	 */
	@Override
	public String toString() {
		return "BackupInfo{" +
				"mFileId='" + mFileId + '\'' +
				", mBackupData=" + mBackupData +
				", mIsAlreadyRestored=" + mIsAlreadyRestored +
				", mNameOnDevice='" + mNameOnDevice + '\'' +
				'}';
	}

}
