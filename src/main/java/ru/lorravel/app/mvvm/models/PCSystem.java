package ru.lorravel.app.mvvm.models;

/**
 * The system (the bank's service) that keys belong to: its id and, once known, its name.
 */
public class PCSystem {
	private final String mId;
	private String mName;

	public PCSystem(String id, String name) {
		mId = id;
		mName = name;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
}
