package ru.lorravel.app.mvvm.models;

import java.util.ArrayList;

import tech.brisavik.sdk.core.PCUser;

/**
 * Users sharing one system id. The public constructor takes the id and name from its first user,
 * so a group built that way is never empty.
 */
public class UserGroup {
	private PCSystem mPCSystem;
	private ArrayList<UserInfo> mUsersInfo;

	//*********************************************************************
	// Constructor
	//*********************************************************************

	/**
	 * @param userInfo        the info related to user.
	 */
	public UserGroup(UserInfo userInfo) {
		mPCSystem = new PCSystem(userInfo.getUser().getPublicId(), userInfo.getUser().getLabel());
		mUsersInfo = new ArrayList<UserInfo>();
		mUsersInfo.add(userInfo);
	}

	private UserGroup() {
	}

	//*********************************************************************
	// Properties
	//*********************************************************************

	public PCSystem getPCSystem() {
		return mPCSystem;
	}

	public ArrayList<UserInfo> getUsersInfo() {
		return mUsersInfo;
	}

	//*********************************************************************
	// Public methods
	//*********************************************************************

	/**
	 * @param userInfo user information to add.
	 */
	public void addUserInfo(UserInfo userInfo) {
		// Membership is not checked here; the name is filled from a later user only while still
		// null.
		if ((mPCSystem.getName() == null) && (userInfo.getUser().getLabel() != null)) {
			mPCSystem.setName(userInfo.getUser().getLabel());
		}

		mUsersInfo.add(userInfo);
	}

	/**
	 * @param user the user to test.
	 * @return true if {@code user} belongs to the current group.
	 */
	public boolean isUserBelongingToGroup(PCUser user) {
		// A null system id matches only a group whose id is also null.
		return (user.getPublicId() == null) ? (mPCSystem.getId() == null) : user.getPublicId().equals(mPCSystem.getId());
	}

}
