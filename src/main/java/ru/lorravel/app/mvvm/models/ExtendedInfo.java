/*
 * Holds the content of an informational message: a title, a description, labelled actions given as
 * Runnables, a toolbar action and a few layout flags. Every setter returns this, so calls can be
 * chained after one of the constructors. Each constructor with arguments resolves the title and,
 * when given, a description taken from a resource id, text or an SDK error. It sets the action
 * label to the common close string and attaches no action Runnable. Text lookups go through the
 * ResourcesAccessor methods at the end, so strings are resolved when the object is built rather
 * than when it is shown.
 */
package ru.lorravel.app.mvvm.models;

import android.content.Context;
import android.content.res.Resources;

import resources.ResourcesAccessorKt;

import ru.lorravel.app.R;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SdkError;

public class ExtendedInfo implements ResourcesAccessor {
	private String mTitle;
	private CharSequence mDescription;
	private CharSequence mActionText;
	private Runnable mAction;
	private Runnable mAlternativeAction;
	private CharSequence mAlternativeActionText;
	/**
	 * Boxed, so it stays null until a background is set.
	 */
	private Integer mAlternativeBackground;
	private boolean mAlignTextLeft;
	private Runnable mOnStateCheckedAction;
	private Runnable mToolbarAction;
	private CharSequence mOnStateCheckedActionText;
	private boolean mUseExplicitPrimaryAndSecondaryAction;

	//*********************************************************************
	// Constructor
	//*********************************************************************

	public ExtendedInfo() {
	}

	//*********************************************************************
	// Methods.
	//*********************************************************************

	public String getTitle() {
		return mTitle;
	}

	public ExtendedInfo setTitle(String title) {
		mTitle = title;
		return this;
	}

	public CharSequence getDescription() {
		return mDescription;
	}

	public ExtendedInfo setDescription(CharSequence description) {
		mDescription = description;
		return this;
	}

	public CharSequence getActionText() {
		return mActionText;
	}

	/**
	 * Takes a String, although the field and getter use CharSequence, unlike the other text
	 * setters.
	 */
	public ExtendedInfo setActionText(String actionText) {
		mActionText = actionText;
		return this;
	}

	public Runnable getAction() {
		return mAction;
	}

	public ExtendedInfo setAction(Runnable action) {
		mAction = action;
		return this;
	}

	public Runnable getAlternativeAction() {
		return mAlternativeAction;
	}

	public ExtendedInfo setAlternativeAction(Runnable alternativeAction) {
		mAlternativeAction = alternativeAction;
		return this;
	}

	public CharSequence getAlternativeActionText() {
		return mAlternativeActionText;
	}

	public ExtendedInfo setAlternativeActionText(CharSequence alternativeActionText) {
		mAlternativeActionText = alternativeActionText;
		return this;
	}

	public Integer getAlternativeBackground() {
		return mAlternativeBackground;
	}

	public ExtendedInfo setAlternativeBackground(Integer alternativeBackground) {
		mAlternativeBackground = alternativeBackground;
		return this;
	}

	public boolean isAlignTextLeft() {
		return mAlignTextLeft;
	}

	public ExtendedInfo setAlignTextLeft(boolean alignTextLeft) {
		mAlignTextLeft = alignTextLeft;
		return this;
	}

	public Runnable getOnStateCheckedAction() {
		return mOnStateCheckedAction;
	}

	public ExtendedInfo setOnStateCheckedAction(Runnable onStateCheckedAction) {
		mOnStateCheckedAction = onStateCheckedAction;
		return this;
	}

	public Runnable getToolbarAction() {
		return mToolbarAction;
	}

	public ExtendedInfo setToolbarAction(Runnable toolbarAction) {
		mToolbarAction = toolbarAction;
		return this;
	}

	public CharSequence getOnStateCheckedActionText() {
		return mOnStateCheckedActionText;
	}

	public ExtendedInfo setOnStateCheckedActionText(CharSequence onStateCheckedActionText) {
		mOnStateCheckedActionText = onStateCheckedActionText;
		return this;
	}

	public boolean isExplicitPrimaryAndSecondaryActionUsed() {
		return mUseExplicitPrimaryAndSecondaryAction;
	}

	public ExtendedInfo setUseExplicitPrimaryAndSecondaryAction(boolean useExplicitPrimaryAndSecondaryAction) {
		mUseExplicitPrimaryAndSecondaryAction = useExplicitPrimaryAndSecondaryAction;
		return this;
	}

	@Override
	public String toString() {
		// Prints only the four text fields; actions, background and flags are left out.
		return "ExtendedInfo{" +
				"mTitle='" + mTitle + '\'' +
				", mDescription='" + mDescription + '\'' +
				", mActionText='" + mActionText + '\'' +
				", mAlternativeActionText='" + mAlternativeActionText + '\'' +
				'}';
	}

	public ExtendedInfo(int titleId) {
		// Uses this object's own getString, which can run inside the constructor because it only
		// forwards to ResourcesAccessorKt and reads no fields.
		mTitle = getString(titleId);
		mActionText = getString(R.string.common_action_close);
		// Only the close label is set; the action remains null until setAction supplies a
		// Runnable.
		mAction = null;
	}

	public ExtendedInfo(String title) {
		mTitle = title;
		mActionText = getString(R.string.common_action_close);
		mAction = null;
	}

	public ExtendedInfo(int titleId, int descId) {
		mTitle = getString(titleId);
		mDescription = getString(descId);
		mActionText = getString(R.string.common_action_close);
		mAction = null;
	}

	public ExtendedInfo(int titleId, CharSequence description) {
		mTitle = getString(titleId);
		mDescription = description;
		mActionText = getString(R.string.common_action_close);
		mAction = null;
	}

	public ExtendedInfo(String title, CharSequence description) {
		mTitle = title;
		mDescription = description;
		mActionText = getString(R.string.common_action_close);
		mAction = null;
	}

	public ExtendedInfo(int titleId, SdkError error) {
		mTitle = getString(titleId);
		// The description comes from the SDK error through TextTools.getErrorText, while the title
		// still comes from the resource id.
		mDescription = TextTools.getErrorText(error);
		mActionText = getString(R.string.common_action_close);
		mAction = null;
	}

	public ExtendedInfo(String title, SdkError error) {
		mTitle = title;
		mDescription = TextTools.getErrorText(error);
		mActionText = getString(R.string.common_action_close);
		mAction = null;
	}

	public ExtendedInfo(int titleId, PCError pcError, ApiError apiError) {
		mTitle = getString(titleId);
		// A non-null PCError takes priority, and the ApiError is used only when pcError is null.
		// For example, (null, apiError) describes apiError, while (pcError, apiError) describes
		// pcError alone.
		mDescription = TextTools.getErrorText((pcError != null) ? pcError : apiError);
		mActionText = getString(R.string.common_action_close);
		mAction = null;
	}

	public ExtendedInfo(String title, PCError pcError, ApiError apiError) {
		mTitle = title;
		mDescription = TextTools.getErrorText((pcError != null) ? pcError : apiError);
		mActionText = getString(R.string.common_action_close);
		mAction = null;
	}
	/**
	 * Each ResourcesAccessor method forwards to the function of the same name in
	 * ResourcesAccessorKt, passing this as the receiver.
	 */
	@Override
	public Context getContext() {
		return ResourcesAccessorKt.getContext(this);
	}

	@Override
	public boolean isOnline() {
		return ResourcesAccessorKt.isOnline(this);
	}

	@Override
	public String getQuantityString(int resourceId, int quantity) {
		return ResourcesAccessorKt.getQuantityString(this, resourceId, quantity);
	}

	@Override
	public Resources getResources() {
		return ResourcesAccessorKt.getResources(this);
	}

	@Override
	public float getDimension(int resourceId) {
		return ResourcesAccessorKt.getDimension(this, resourceId);
	}

	@Override
	public String getString(int resourceId, Object... parameters) {
		// The varargs parameters are handed on unchanged with the resource id.
		return ResourcesAccessorKt.getString(this, resourceId, parameters);
	}

}
