/*
 * Gives its subclasses a view model of their chosen type, initializes it from the launching intent
 * once, and turns its LiveData streams (state, app events, short messages, extended errors and
 * messages, fatal exceptions, running and finished processes) into snack bars, loader and alert
 * dialogs, credential screens, biometric prompts and finishing the activity. Framework lifecycle
 * callbacks log and then call overridable ...PayControlActivity hooks. Fragment helpers add,
 * replace and remove fragments in container views, and a Google sign-in flow ends by handing a
 * Drive client to onGoogleDriveServiceReady. mViewModel and mBinding are shared with subclasses,
 * and mViewModel must exist before any observer or helper that reads it runs.
 */
package ru.lorravel.app.mvvm.views.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewbinding.ViewBinding;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.R;
import ru.lorravel.app.appearance.Theme;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.databinding.ActivitySingleFragmentWithToolbarBinding;
import ru.lorravel.app.databinding.ActivityTwoFragmentsWithToolbarBinding;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.viewmodels.AbstractPayControlViewModel;
import ru.lorravel.app.mvvm.viewmodels.AbstractViewModelWithUser;
import ru.lorravel.app.mvvm.views.dialogs.DialogAlertFragment;
import ru.lorravel.app.mvvm.views.dialogs.DialogLoaderFragment;
import ru.lorravel.app.utils.BiometryUtils;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.interfaces.Logger;

import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.v5.utils.SdkError;

/**
 * BINDING is the layout binding a subclass stores in mBinding; VIEW_MODEL is the class returned by
 * getViewModelClass. Implementing Logger supplies i, d, w, e, ms and the rest, which every method
 * here uses.
 */
public abstract class AbstractPayControlActivity<BINDING extends ViewBinding, VIEW_MODEL extends AbstractPayControlViewModel>
		extends AppCompatActivity
		implements Logger
{
	/**
	 * Tag used to find the loader dialog again, so showDialogLoader can refresh an existing one
	 * and showDialogSuccess and hideDialogLoader can reach it.
	 */
	private final static String DIALOG_LOADER_FRAGMENT_TAG = "dialog_loader_fragment_tag";
	/**
	 * Tag for alert dialogs added by showExtendedMessage; it is never looked up here, so each call
	 * adds another dialog under it.
	 */
	private final static String DIALOG_ALERT_FRAGMENT_TAG = "dialog_alert_fragment_tag";

	/**
	 * Assigned by provideCustomViewModelFactory in onCreate; the observers, the result launchers
	 * and onDestroy all dereference it, so an override of that factory method must set it.
	 */
	protected VIEW_MODEL mViewModel;
	/**
	 * Nothing in this class assigns it, yet prepareSnackBar, showSnackBarWithAction and getToolbar
	 * read it, so a subclass must set it during creation.
	 */
	protected BINDING mBinding;
	/**
	 * Main-looper handler made in onCreate; loader, success and alert dialog work is posted
	 * through it, so that fragment work runs on the UI thread in posting order.
	 */
	protected Handler handler;
	private InputMethodManager mInputMethodManager;
	/**
	 * mSnackBar is one instance prepared in onCreate and reused for every message;
	 * mSnackBarWithAction is rebuilt on each call and cleared when its action is tapped.
	 */
	private Snackbar mSnackBar, mSnackBarWithAction;

	/**
	 * Registered as a field initializer so registration happens before the activity is started, as
	 * the Activity Result API requires. RESULT_OK reports success through
	 * onCorrectCredentialsProvided; any other result, including leaving the credentials screen
	 * with back, calls onCancelledProvidingCredentials.
	 */
	ActivityResultLauncher<Intent> mRequestPasswordLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> {
				if (result.getResultCode() == RESULT_OK)
				{
					// The user is only replaced when the view model holds users and the result
					// carries the extra; otherwise success is still reported and the view model
					// keeps its current user.
					if (mViewModel instanceof AbstractViewModelWithUser &&
							result.getData() != null &&
							result.getData().hasExtra("data_user"))
					{
						Serializable serializableUser = result.getData().getSerializableExtra("data_user");
						// The instanceof check also rejects a null extra, so setUser never
						// receives null here.
						if (serializableUser instanceof PCUser)
							((AbstractViewModelWithUser) mViewModel).setUser((PCUser) serializableUser);
					}
					onCorrectCredentialsProvided();
				}
				else
				{
					onCancelledProvidingCredentials();
				}
			});

	/**
	 * Used for fingerprint resets of keys that are not smart-card protected: whatever the result
	 * code, a user-holding view model rereads its protection method, and neither credential hook
	 * is called.
	 */
	ActivityResultLauncher<Intent> mRequestPasswordForFingerprintResetLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> {
		if (mViewModel instanceof AbstractViewModelWithUser)
		{
			((AbstractViewModelWithUser) mViewModel).updateProtectionMethod();
		}
	});

	/**
	 * A non-OK result or a missing data intent goes straight to onSignInFailed without parsing the
	 * account.
	 */
	ActivityResultLauncher<Intent> mGoogleSignInLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> {
				if (result.getResultCode() == RESULT_OK && result.getData() != null)
				{
					handleSignInResult(result.getData());
				}
				else
				{
					onSignInFailed();
				}
			});

	/**
	 * Class handed to ViewModelProvider; it is also named in the log when initialization is
	 * rejected.
	 */
	public abstract Class<VIEW_MODEL> getViewModelClass();

	/**
	 * Receives each non-null value of the view model's state LiveData, unless the view model asks
	 * to skip that delivery.
	 */
	protected abstract void onViewModelStateReceived(int state);

	/**
	 * Builds an otherwise empty Configuration holding only the Russian locale and applies it to
	 * the base context's resources, so resources fetched after this call in onCreate use that
	 * locale.
	 */
	private void forceLocale()
	{
		Configuration conf = new Configuration();
		conf.locale = new Locale("RU");
		getBaseContext().getResources().updateConfiguration(conf, null);
	}

	/**
	 * Exit animation passed to overridePendingTransition by onBackPressed and finishWithResult;
	 * the default 0 means no exit animation.
	 */
	protected int exitingAnimation()
	{
		return 0;
	}

	/**
	 * Caps the system font scale at 1.2 and recomputes scaledDensity to match: a fontScale of 1.3
	 * on a density of 2.0 becomes 1.2 with scaledDensity 2.4, while 1.15 is left alone. Failures
	 * are logged and creation continues with the unmodified scale.
	 */
	public void adjustFontScale()
	{
		try
		{
			Configuration configuration = getResources().getConfiguration();
			float maxFontScale = 1.2F;
			i("Current font scale: " + configuration.fontScale);
			if (configuration.fontScale > 1.2)
			{
				configuration.fontScale = maxFontScale;
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				// Metrics are refreshed from the display before scaledDensity is overwritten, so
				// the other density fields stay current.
				windowManager.getDefaultDisplay().getMetrics(metrics);
				metrics.scaledDensity = configuration.fontScale * metrics.density;
				getBaseContext().getResources().updateConfiguration(configuration, metrics);
				i("Restricted font scale to " + configuration.fontScale);
			}
		}
		catch (Exception e)
		{
			e("Failed to restrict font scale", e);
		}
	}

	/**
	 * Only acts when the user has stored a preference; a null preference leaves whatever mode is
	 * in effect. When the stored and the actual mode differ, ThemesManager is asked to switch.
	 */
	public void changeDayNightModeIfNecessary()
	{
		Boolean isDarkModePreferred = SharedData.getInstance().isDarkModePreferred();
		if (isDarkModePreferred == null)
		{
			i("No value for preferred day/night mode");
			return;
		}

		boolean isDarkModeNow = ThemesManager.getInstance().isNightModeOn(this);
		if (isDarkModePreferred && !isDarkModeNow)
		{
			i("Night mode not applied but must be applied. Applying");
			ThemesManager.getInstance().switchDayNightMode(this, false);
		}
		else if (!isDarkModePreferred && isDarkModeNow)
		{
			i("Day mode not applied but must be applied. Applying");
			ThemesManager.getInstance().switchDayNightMode(this, false);
		}
	}

	public Fragment getCurrentFragment(@IdRes int containerId)
	{
		return getSupportFragmentManager().findFragmentById(containerId);
	}

	public Handler getHandler()
	{
		return handler;
	}

	public VIEW_MODEL getViewModel()
	{
		return mViewModel;
	}

	/**
	 * The toolbar is taken from the binding of the two toolbar activity bases, and the cast relies
	 * on those subclasses storing that binding type in mBinding; any other activity gets null.
	 */
	public Toolbar getToolbar()
	{
		if (this instanceof AbstractSingleFragmentActivityWithToolbar)
			return ((ActivitySingleFragmentWithToolbarBinding)mBinding).layoutToolbar.toolbar;
		else if (this instanceof AbstractTwoFragmentsActivityWithToolbar)
			return ((ActivityTwoFragmentsWithToolbarBinding)mBinding).layoutToolbar.toolbar;
		else
			return null;
	}

	/**
	 * Does nothing unless the input method is active and some view has focus, because hiding needs
	 * that view's window token; failures are logged, not thrown.
	 */
	public void hideSoftKeyboard()
	{
		try
		{
			if (mInputMethodManager.isActive())
			{
				if (getCurrentFocus() != null)
				{
					mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
			}
		}
		catch (Exception e)
		{
			e("Cannot hide keyboard", e);
		}
	}

	/**
	 * Focus is requested first and the show request is posted to the view's queue, so it runs
	 * after the focus change has been processed rather than in the same pass.
	 */
	public void openSoftKeyboard(EditText editText)
	{
		try
		{
			editText.requestFocus();
			editText.post(() -> mInputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Title passed to setTitle() in onCreate()
	 *
	 * @return null
	 */
	protected String initialTitle()
	{
		return null;
	}

	/**
	 * Enables the up button and tints its icon with the theme's bar-button colour using SRC_IN,
	 * which keeps the icon's shape and replaces its colours. If the resource fails to load, null
	 * is passed, which makes the action bar fall back to its theme's indicator. Without a support
	 * action bar nothing happens.
	 */
	public void setHomeButton(@DrawableRes int drawableResourceId)
	{
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null)
		{
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			Drawable originalDrawable = ResourcesCompat.getDrawable(getResources(), drawableResourceId, null);
			d("Drawable for toolbar button: " + originalDrawable);
			if (originalDrawable != null)
			{
				originalDrawable.setColorFilter(
						ThemesManager.getInstance().getColor(this, Theme.Colours.barButton),
						PorterDuff.Mode.SRC_IN);
			}
			supportActionBar.setHomeAsUpIndicator(originalDrawable);
		}
	}

	/**
	 * Order: framework resume, then registering this activity as the currently visible one, then
	 * the subclass hook.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		ms("onResume()");
		PayControlApplication.setCurrentlyVisibleActivity(this);
		onResumePayControlActivity();
	}

	protected void onResumePayControlActivity()
	{
		d("Default implementation of onResumePayControlActivity() does nothing");
	}

	protected void onPausePayControlActivity()
	{
		d("Default implementation of onPausePayControlActivity() does nothing");
	}

	/**
	 * Reverse of onResume: the visible-activity slot is cleared and the hook runs before the
	 * framework pause.
	 */
	@Override
	protected void onPause()
	{
		ms("onPause()");
		PayControlApplication.setCurrentlyVisibleActivity(null);
		onPausePayControlActivity();
		super.onPause();
	}

	/**
	 * The view model must exist before initialization and before the observers; a failed
	 * initialization finishes the activity before any observer or subclass hook is set up.
	 * Observers are registered before onCreatePayControlActivity, and LiveData delivers held
	 * values once the activity is started, so values the view model already holds reach the
	 * handlers after creation.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ms("onCreate()");
		adjustFontScale();

		// The callback returns true, marking plain messages as handled; posted runnables run their
		// own code.
		handler = new Handler(Looper.getMainLooper(), message -> true);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		try
		{
			// Logs every extra of the launching intent with its runtime type; an exception while
			// reading or printing them is caught so it cannot stop creation.
			if (getIntent() != null)
			{
				w("Activity is passed the intent: ");
				Bundle extras = getIntent().getExtras();
				if (extras != null)
					for (String key : extras.keySet())
					{
						Object object = extras.get(key);
						w(key + ": " +
								(object == null ?
										"null" :
										"[" + object.getClass().getSimpleName() + "] " + object.toString()));
					}
			}
		}
		catch (Exception e)
		{
			e("Unexpected exception (while checking if the activity was passed any intent)", e);
		}

		// Subclasses may override this to supply a factory, but they must assign mViewModel, since
		// the next lines dereference it.
		provideCustomViewModelFactory();

		forceLocale();


		// A view model survives configuration changes, so after recreation it is usually already
		// initialized and the intent is not applied a second time.
		if (!mViewModel.isInitialized())
		{
			i("Initializing new " + mViewModel.getClass().getSimpleName());
			// A false result means the intent does not describe a usable scenario: a toast is
			// shown and the activity finishes and returns before any observer is registered.
			if (!mViewModel.initialize(getIntent()))
			{
				e("Initialization of " + getViewModelClass().getSimpleName() + " failed");
				Toast.makeText(AbstractPayControlActivity.this, getString(R.string.common_error_wrong_scenario), Toast.LENGTH_SHORT).show();
				AbstractPayControlActivity.this.finish();
				return;
			}
			mViewModel.setInitialized();
		}
		else
		{
			i(mViewModel.getClass().getSimpleName() + " already initialized");
		}

		// Each observer asks the view model whether to skip this delivery before looking at the
		// value, so a skip request applies even when the value is null.
		mViewModel.getState().observe(this, state -> {
			i("Observed state: " + state);
			if (mViewModel.isPreventStateObservationOnce())
				return;
			if (state != null)
			{
				i("Will process observed state");
				onViewModelStateReceived(state);
			}
		});

		// Turns app events into navigation: finishing with RESULT_CANCELED after cancelling tasks,
		// a back press, the credentials screen, a biometric prompt, the credentials-accepted hook,
		// or a password prompt for resetting the fingerprint. Events that need a user are ignored
		// when the view model does not hold users.
		mViewModel.getAppEvent().observe(this, event -> {
			i("Observed event: " + event);
			if (mViewModel.isPreventAppEventObservationOnce())
				return;
			if (event != null)
			{
				i("Will process observed app event");
				switch (event)
				{
					case ScreenFinished:
						onBeforeFinishPayControlActivity();
						AbstractPayControlActivity.this.setResult(Activity.RESULT_CANCELED);
						AbstractPayControlActivity.this.finish();
						break;
					case BackPressed:
						AbstractPayControlActivity.this.onBackPressed();
						break;
					case PasswordIsRequired:
						if (mViewModel instanceof AbstractViewModelWithUser)
							requestPassword(((AbstractViewModelWithUser) mViewModel).getUser(),
									((AbstractViewModelWithUser) mViewModel).getProtectionMethod());
						break;
					case FingerprintIsRequired:
						if (mViewModel instanceof AbstractViewModelWithUser)
						{
							// The negative button names the fallback that exists: fingerprint-only
							// keys just close, smart-card keys offer the PIN, and any other type
							// offers the password.
							ProtectionMethod.Type type = ((AbstractViewModelWithUser) mViewModel).getProtectionMethod().getType();
							int negativeButtonStringId;
							if (type == ProtectionMethod.Type.Fingerprint)
								negativeButtonStringId = R.string.common_action_close;
							else if (type == ProtectionMethod.Type.SmartCard)
								negativeButtonStringId = R.string.common_action_use_pin;
							else
								negativeButtonStringId = R.string.common_action_use_password;
							requireFingerprint(
									getString(R.string.common_title_fingerprint_required),
									getString(R.string.common_message_fingerprint_required_for_key,
											TextTools.name(((AbstractViewModelWithUser) mViewModel).getUser())),
									getString(negativeButtonStringId),
									((AbstractViewModelWithUser) mViewModel).getCryptoObject(),
									new FingerprintCallback()
									{
										@Override
										public void onSuccess(BiometricPrompt.CryptoObject crypto)
										{
											((AbstractViewModelWithUser) mViewModel).tryDecryptKeyWithFingerprint(crypto);
										}

										// Any biometric error, including unavailable biometry,
										// shows its message and then falls back to the password or
										// PIN screen.
										@Override
										public void onError(String errorMessage)
										{
											AbstractPayControlActivity.this.showSnackBar(errorMessage);
											requestPassword(((AbstractViewModelWithUser) mViewModel).getUser(),
													((AbstractViewModelWithUser) mViewModel).getProtectionMethod());
										}

										// The negative button leads to the PIN or password screen
										// only when such a fallback exists; for a fingerprint-only
										// key, and for any user or system cancel, the credential
										// request is reported as cancelled.
										@Override
										public void onCancelled(int cancelCode)
										{
											if (type != ProtectionMethod.Type.Fingerprint && cancelCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON)
												requestPassword(((AbstractViewModelWithUser) mViewModel).getUser(),
														((AbstractViewModelWithUser) mViewModel).getProtectionMethod());
											else
												onCancelledProvidingCredentials();
										}
									});
						}
						break;
					case CorrectCredentialsProvided:
						onCorrectCredentialsProvided();
						break;
					case FingerprintReset:
						if (mViewModel instanceof AbstractViewModelWithUser)
						{
							requestPasswordToResetFingerprint(
									((AbstractViewModelWithUser) mViewModel).getUser(),
									((AbstractViewModelWithUser) mViewModel).getProtectionMethod());
						}
						break;
				}
			}
		});

		// Short messages go to the snack bar; extended errors and messages below go to
		// showExtendedError and showExtendedMessage, which read the LiveData value themselves
		// rather than receiving it.
		mViewModel.getDispensableError().observe(this, dispensableMessage -> {
			i("Observed message: " + dispensableMessage);
			if (mViewModel.isPreventDispensableErrorObservationOnce())
				return;
			if (dispensableMessage != null)
			{
				i("Will process observed message");
				showSnackBar(dispensableMessage);
			}
		});

		mViewModel.getExtendedError().observe(this, extendedError -> {
			i("Observed extended error: " + extendedError);
			if (mViewModel.isPreventExtendedErrorObservationOnce())
				return;
			if (extendedError != null)
			{
				i("Will process observed extended error");
				showExtendedError();
			}
		});

		mViewModel.getExtendedMessage().observe(this, extendedMessage -> {
			i("Observed extended message: " + extendedMessage);
			if (mViewModel.isPreventExtendedMessageObservationOnce())
				return;
			if (extendedMessage != null)
			{
				i("Will process observed extended message");
				showExtendedMessage();
			}
		});

		// Any fatal exception ends the screen with RESULT_CANCELED; unlike ScreenFinished,
		// onBeforeFinishPayControlActivity is not called first.
		mViewModel.getFatalException().observe(this, fatalException -> {
			i("Observed exception: " + fatalException);
			if (mViewModel.isPreventFatalExceptionObservationOnce())
				return;
			if (fatalException != null)
			{
				e("Will process observed exception", fatalException);
				AbstractPayControlActivity.this.setResult(Activity.RESULT_CANCELED);
				AbstractPayControlActivity.this.finish();
			}
		});

		// A non-null process shows or refreshes the loader; a null value does nothing here, since
		// closing is driven by the finished-process stream below.
		mViewModel.getCurrentLiveProcess().observe(this, liveProcess -> {
			i("Observed data for loader: " + liveProcess);
			if (mViewModel.isPreventCurrentLiveProcessObservationOnce())
				return;
			if (liveProcess != null)
			{
				i("Will process observed data for loader");
				showDialogLoader();
			}
		});

		// A finished-process value shows success and then closes the loader; a null value closes
		// the loader without the success view.
		mViewModel.getCurrentFinishedLiveProcess().observe(this, liveProcessDone -> {
			i("Observed data before closing loader: " + liveProcessDone);
			if (mViewModel.isPreventCurrentFinishedLiveProcessObservationOnce())
				return;
			i("Will process observed data before closing loader");
			if (liveProcessDone != null)
				showDialogSuccess();
			else
				hideDialogLoader();
		});

		// Only a non-null saved state counts as recreation, as when the system restores this
		// activity after a configuration change or after the process was killed.
		boolean isRecreated = savedInstanceState != null;
		i("Is activity recreated? " + isRecreated);

		onCreatePayControlActivity(isRecreated);

		changeDayNightModeIfNecessary();

		// Runs after the subclass hook, so a toolbar set up as the action bar there receives the
		// title.
		setTitle(initialTitle());

		// If mBinding is still null here, the exception is logged, mSnackBar stays null and
		// showSnackBar then shows nothing.
		prepareSnackBar();


		// On API 23 and above a light status bar, with dark icons, is requested only in day mode;
		// in night mode the flags are set to 0, giving light icons.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (getWindow() != null && getWindow().getDecorView() != null)
			{
				int flags = 0;
				int defaultFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				int resultFlags = ThemesManager.getInstance().isNightModeOn(this) ? flags : flags | defaultFlags;
				getWindow().getDecorView().setSystemUiVisibility(resultFlags);
			}
		}

		// In night mode the navigation bar is painted black to match the dark theme.
		if (getWindow() != null && ThemesManager.getInstance().isNightModeOn(this))
		{
			getWindow().setNavigationBarColor(ResourcesCompat.getColor(getResources(), R.color.colorBlack, null));
		}
	}

	protected void onCreatePayControlActivity(boolean recreated)
	{
		d("Default implementation of onCreatePayControlActivity() does nothing");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ms("onStart()");
		onStartPayControlActivity();
	}

	protected void onStartPayControlActivity()
	{
		d("Default implementation of onStartPayControlActivity() does nothing");
	}

	@Override
	protected void onStop()
	{
		ms("onStop()");
		onStopPayControlActivity();
		super.onStop();
	}

	protected void onStopPayControlActivity()
	{
		d("Default implementation of onStopPayControlActivity() does nothing");
	}

	/**
	 * The view model outlives a recreated activity, so it is called here before the framework
	 * destroy, while this activity's observers are still attached.
	 */
	@Override
	protected void onDestroy()
	{
		ms("onDestroy()");
		onDestroyPayControlActivity();
		mViewModel.skipFirstObservationOfLiveData();
		super.onDestroy();
	}

	protected void onDestroyPayControlActivity()
	{
		d("Default implementation of onDestroyPayControlActivity() does nothing");
	}

	/**
	 * Prepares one reusable snack bar with small text and up to four lines; showSnackBar later
	 * only changes its text and duration.
	 */
	private void prepareSnackBar()
	{
		try
		{
			mSnackBar = Snackbar.make(mBinding.getRoot(), "", Snackbar.LENGTH_LONG);
			View snackBarView = mSnackBar.getView();
			TextView tv = snackBarView.findViewById(R.id.snackbar_text);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
			tv.setMaxLines(4);
		}
		catch (Exception e)
		{
			e("Caught exception trying to prepare snack bar", e);
		}
	}

	/**
	 * Duration grows with text length at 23 characters per second plus half a second, with 2000 ms
	 * as the floor: 46 characters give 2500 ms, while 10 characters give 934.78, rounded up to 935
	 * and raised to 2000. Null text or an unprepared snack bar is ignored. Runs on the UI thread,
	 * so callers may be on any thread.
	 */
	public void showSnackBar(String string)
	{
		runOnUiThread(() -> {
			if (mSnackBar != null && string != null)
			{
				mSnackBar.setText(string);
				double calculatedDuration = string.length() / 23.0 * 1000 + 500;
				int finalDuration = Math.max(2000, (int) Math.ceil(calculatedDuration));
				d("SnackBar duration: calculated = " + calculatedDuration + "; final = " + finalDuration);
				mSnackBar.setDuration(finalDuration);
				mSnackBar.show();
			}
		});
	}

	/**
	 * Replaces any visible action snack bar with a new one lasting 10 seconds; tapping the action
	 * runs it and then drops the instance, so hideSnackBarWithAction no longer dismisses it.
	 */
	public void showSnackBarWithAction(String text, String actionButtonText, Runnable action)
	{
		runOnUiThread(() -> {
			try
			{
				if (mSnackBarWithAction != null)
				{
					mSnackBarWithAction.dismiss();
				}

				// Duration in milliseconds
				mSnackBarWithAction = Snackbar.make(mBinding.getRoot(), text, 10000);

				View snackBarView = mSnackBarWithAction.getView();
				TextView tv = snackBarView.findViewById(R.id.snackbar_text);
				tv.setMaxLines(4);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));

				TextView actionButton = snackBarView.findViewById(R.id.snackbar_action);
				actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
				actionButton.setTypeface(Typeface.DEFAULT_BOLD);
				actionButton.setTextColor(getResources().getColor(R.color.colorBackground));

				mSnackBarWithAction.setText(text);
				mSnackBarWithAction.setAction(actionButtonText, view -> {
					action.run();
					mSnackBarWithAction = null;
				});
				mSnackBarWithAction.show();
			}
			catch (Exception e)
			{
				e("Caught exception trying to show snack bar with action", e);
			}
		});
	}

	/**
	 * Dismisses the last action snack bar unless its action was tapped, which clears the field.
	 */
	public void hideSnackBarWithAction()
	{
		runOnUiThread(() -> {
			if (mSnackBarWithAction != null)
			{
				mSnackBarWithAction.dismiss();
			}
		});
	}

	/**
	 * Posted to the main handler so calls from any thread are serialized with the success and hide
	 * posts. An existing loader only refreshes its data; a new one is cancelable only when the
	 * current process has a cancel action, and both cancel and dismiss then post that action and
	 * close the dialog. The add uses commit, which is asynchronous, which is why showDialogSuccess
	 * runs pending transactions first.
	 */
	public void showDialogLoader()
	{
		handler.post(() -> {
			try
			{
				FragmentManager fragmentManager = getSupportFragmentManager();
				Fragment fragmentWithLoader = fragmentManager.findFragmentByTag(DIALOG_LOADER_FRAGMENT_TAG);
				if (fragmentWithLoader instanceof DialogLoaderFragment)
				{
					i("Updating data on existing dialog loader");
					((DialogLoaderFragment) fragmentWithLoader).updateData();
				}
				else
				{
					i("Creating new dialog loader");
					DialogLoaderFragment dialogFragment = new DialogLoaderFragment();
					// Reads the LiveData value when the post runs, which may be newer than the
					// value that triggered it.
					final AbstractPayControlViewModel.LiveProcess liveProcess = mViewModel.getCurrentLiveProcess().getValue();
					Runnable runnableOnCancel = liveProcess == null ? null : liveProcess.onCancelAction;
					dialogFragment.setCancelable(runnableOnCancel != null);
					if (runnableOnCancel != null)
					{
						dialogFragment.setListener(new DialogInterface()
						{
							@Override
							public void cancel()
							{
								getHandler().post(runnableOnCancel);
								dialogFragment.tryDismiss();
							}

							@Override
							public void dismiss()
							{
								getHandler().post(runnableOnCancel);
								dialogFragment.tryDismiss();
							}
						});
					}
					fragmentManager.beginTransaction().add(dialogFragment, DIALOG_LOADER_FRAGMENT_TAG).commit();
				}
			}
			catch (Exception e)
			{
				e("Exception caught while displaying a dialog with loader", e);
			}
		});
	}

	/**
	 * The dialog stops being cancelable once success is shown. With a delay of 0 the dialog closes
	 * and the done action runs at once within this post; otherwise both wait delay milliseconds.
	 * In both paths dismissal comes before the done action.
	 */
	public void showDialogSuccess()
	{
		handler.post(() -> {
			try
			{
				// A loader whose adding is still pending (a fast end) is added first
				getSupportFragmentManager().executePendingTransactions();
				Fragment fragmentWithLoader = getSupportFragmentManager().findFragmentByTag(DIALOG_LOADER_FRAGMENT_TAG);
				AbstractPayControlViewModel.LiveProcessResults liveProcessDoneData = mViewModel.getCurrentFinishedLiveProcess().getValue();
				// Without a loader (its start was posted together with this end, and LiveData kept
				// only the end) the next step still runs, at once.
				if (!(fragmentWithLoader instanceof DialogLoaderFragment) && liveProcessDoneData != null && liveProcessDoneData.onDoneAction != null)
					liveProcessDoneData.onDoneAction.run();
				if (fragmentWithLoader instanceof DialogLoaderFragment && liveProcessDoneData != null)
				{
					i("Showing success on existing dialog loader");
					DialogLoaderFragment dialogFragment = (DialogLoaderFragment) fragmentWithLoader;
					dialogFragment.setCancelable(false);
					dialogFragment.showSuccess();

					if (liveProcessDoneData.onDoneAction != null)
					{
						if (liveProcessDoneData.delay == 0)
						{
							dialogFragment.tryDismiss();
							liveProcessDoneData.onDoneAction.run();
						}
						else
						{
							handler.postDelayed(() -> {
								dialogFragment.tryDismiss();
								liveProcessDoneData.onDoneAction.run();
							}, liveProcessDoneData.delay);
						}
					}
					else if (liveProcessDoneData.delay == 0)
					{
						dialogFragment.tryDismiss();
					}
					else
					{
						handler.postDelayed(() -> dialogFragment.tryDismiss(), liveProcessDoneData.delay);
					}
				}
			}
			catch (Exception e)
			{
				e("Exception caught while displaying a dialog with loader", e);
			}
		});
	}

	/**
	 * Dismisses the dialog and also removes the fragment, so later tag lookups stop finding it and
	 * the next showDialogLoader creates a fresh loader.
	 */
	public void hideDialogLoader()
	{
		handler.post(() -> {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragmentWithLoader = fragmentManager.findFragmentByTag(DIALOG_LOADER_FRAGMENT_TAG);
			if (fragmentWithLoader instanceof DialogLoaderFragment)
			{
				((DialogLoaderFragment) fragmentWithLoader).tryDismiss();
				fragmentManager.beginTransaction().remove(fragmentWithLoader).commit();
			}
		});
	}

	/**
	 * Subclasses override this to display the view model's extended error; the base only logs it,
	 * so an error's action, such as the one built in suggestUsingFingerprint, never runs by
	 * default.
	 */
	protected void showExtendedError()
	{
		d("Default implementation of showExtendedError() just logs it: " + mViewModel.getExtendedError().getValue());
	}

	/**
	 * Every call adds a new non-cancelable alert dialog; no dialog already under the tag is looked
	 * up or replaced.
	 */
	public void showExtendedMessage()
	{
		handler.post(() -> {
			try
			{
				i("Creating new dialog with extended message");

				DialogFragment dialogFragment = new DialogAlertFragment();
				dialogFragment.setCancelable(false);

				getSupportFragmentManager().beginTransaction().add(dialogFragment, DIALOG_ALERT_FRAGMENT_TAG).commit();
			}
			catch (Exception e)
			{
				e("Exception caught while displaying a dialog with extended message", e);
			}
		});
	}

	/**
	 * Default provider is scoped to this activity, so the same view model instance is returned
	 * after a configuration change.
	 */
	protected void provideCustomViewModelFactory()
	{
		d("Default implementation of ViewModel Factory just logs it: ");
		mViewModel = new ViewModelProvider(this).get(getViewModelClass());
	}

	/**
	 * Shortcut with no custom animations (0, 0).
	 */
	public void showFragment(Fragment fragment, int containerId, boolean replaceIfTheSameTypeFound)
	{
		this.showFragment(fragment, containerId, 0, 0, replaceIfTheSameTypeFound);
	}

	/**
	 * A fragment is added when the container is empty or holds a different class, replaced when
	 * replaceIfTheSameTypeFound is true and the container is occupied, and skipped when the
	 * container holds the same class and replacing was not asked for. With the flag false and a
	 * different class, the new fragment is added on top. The tag is the container id in hex, so
	 * 0x7f0a0012 becomes "7f0a0012". Commits are asynchronous, so an immediate findFragmentById
	 * may still return the old fragment.
	 */
	public void showFragment(Fragment fragmentToNavigate, int containerId, int animationEnter, int animationExit, boolean replaceIfTheSameTypeFound)
	{
		try
		{
			FragmentManager fragmentManager = getSupportFragmentManager();

			d("Showing fragment of type " + fragmentToNavigate.getClass().getSimpleName());
			Fragment fragmentInContainer = fragmentManager.findFragmentById(containerId);
			d(" -- Current fragment is " + (fragmentInContainer == null ? null : fragmentInContainer.getClass().getSimpleName()));

			if (fragmentInContainer == null || replaceIfTheSameTypeFound || !fragmentInContainer.getClass().equals(fragmentToNavigate.getClass()))
			{
				if (fragmentInContainer != null && replaceIfTheSameTypeFound)
				{
					d(" -- Replacing existing fragment with a new one");
					fragmentManager.beginTransaction()
							.setCustomAnimations(animationEnter, animationExit)
							.replace(containerId, fragmentToNavigate, Integer.toHexString(containerId))
							.commit();
				}
				else
				{
					d(" -- Adding a new fragment without replacing any existing ones");
					fragmentManager.beginTransaction()
							.setCustomAnimations(animationEnter, animationExit)
							.add(containerId, fragmentToNavigate, Integer.toHexString(containerId))
							.commit();
				}
			}
			else
			{
				i(fragmentToNavigate.getClass().getSimpleName() + " already exists, not adding a new one");
			}
		}
		catch (Exception e)
		{
			e("Unexpected exception while showing fragment", e);
		}
	}

	/**
	 * Called before finishing from ScreenFinished, onBackPressed and finishWithResult; overrides
	 * should keep the super call so the view model's tasks are still cancelled.
	 */
	protected void onBeforeFinishPayControlActivity()
	{
		ms("onBeforeFinishPayControlActivity()");
		mViewModel.cancelAllTasks();
	}

	public void removeCurrentFragment(@IdRes int containerId)
	{
		removeCurrentFragment(containerId, 0, 0);
	}

	/**
	 * The keyboard is hidden first because the focused view may belong to the fragment being
	 * removed. commitNow applies the removal synchronously, so the lookup that follows sees
	 * whatever fragment now sits in the container. Custom animations are set only when at least
	 * one of them is non-zero.
	 */
	public void removeCurrentFragment(@IdRes int containerId, int animationEnter, int animationExit)
	{
		ms("removeCurrentFragment()");
		try
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragmentInContainer = fragmentManager.findFragmentById(containerId);

			if (fragmentInContainer != null)
			{
				hideSoftKeyboard();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				if (animationEnter != 0 || animationExit != 0)
				{
					fragmentTransaction.setCustomAnimations(animationEnter, animationExit);
				}
				fragmentTransaction.remove(fragmentInContainer).commitNow();
				Fragment previousFragment = fragmentManager.findFragmentById(containerId);
				if (previousFragment != null)
				{
					d("Previous fragment of type " + previousFragment.getClass().getSimpleName() + " found in given container");
				}
			}
			else
			{
				w("No fragment found in target container to be removed");
			}
		}
		catch (Exception e)
		{
			e("Unexpected exception while removing fragment", e);
		}
	}

	/**
	 * Below API 23 nothing is requested, since permissions are granted at install time there.
	 * Request code 0 is used for every request, so results cannot be told apart by code.
	 */
	public void requestPermission(String manifestPermission)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			requestPermissions(new String[] {manifestPermission}, 0);
		}
	}

	/**
	 * Same as requestPermission for several permissions at once, with the same API check and
	 * request code.
	 */
	public void requestPermissions(List<String> list)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			requestPermissions(list.toArray(new String[list.size()]), 0);
		}
	}

	/**
	 * Opens the credentials screen for the user, asking for a PIN instead of a password when the
	 * key is smart-card protected; a null protection method counts as not smart card. CLEAR_TOP
	 * brings an existing credentials activity to the top by clearing anything above it. The
	 * outcome arrives in mRequestPasswordLauncher.
	 */
	public void requestPassword(PCUser user, ProtectionMethod protectionMethod)
	{
		boolean isSmartCard = protectionMethod != null && protectionMethod.getType() == ProtectionMethod.Type.SmartCard;
		Intent intent = new Intent(this, CredentialsActivity.class);
		intent.putExtra("data_user", user);
		intent.putExtra("is_fingerprint_reset_required", false);
		intent.putExtra("is_pin_required_instead_of_password", isSmartCard);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mRequestPasswordLauncher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(
				this, R.anim.slide_in_from_bottom, 0));
	}

	/**
	 * Opens the same screen in reset mode. Smart-card keys go through the normal password
	 * launcher, so success calls onCorrectCredentialsProvided; other keys use the reset launcher,
	 * which only refreshes the protection method.
	 */
	public void requestPasswordToResetFingerprint(PCUser user, ProtectionMethod protectionMethod)
	{
		boolean isSmartCard = protectionMethod != null && protectionMethod.getType() == ProtectionMethod.Type.SmartCard;
		Intent intent = new Intent(this, CredentialsActivity.class);
		intent.putExtra("data_user", user);
		intent.putExtra("is_fingerprint_reset_required", true);
		intent.putExtra("is_pin_required_instead_of_password", isSmartCard);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (isSmartCard)
			mRequestPasswordLauncher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(
					this, R.anim.slide_in_from_bottom, 0));
		else
			mRequestPasswordForFingerprintResetLauncher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(
					this, R.anim.slide_in_from_bottom, 0));
	}

	protected void onCancelledProvidingCredentials()
	{
		d("Default implementation of onCancelledProvidingCredentials() does nothing");
	}

	protected void onCorrectCredentialsProvided()
	{
		d("Default implementation of onCorrectCredentialsProvided() does nothing");
	}

	/**
	 * Callback for requireFingerprint: onCancelled gets the BiometricPrompt code of a user, system
	 * or negative-button cancel, and onError gets a displayable message.
	 */
	protected interface FingerprintCallback
	{
		void onSuccess(BiometricPrompt.CryptoObject crypto);

		void onError(String errorMessage);

		void onCancelled(int cancelCode);
	}

	/**
	 * Reduced callback for suggestUsingFingerprint: success with the unlocked crypto object, or
	 * failure when the user declines or continues past an error.
	 */
	protected interface SuggestFingerprintUsageCallback
	{
		void onSuccess(BiometricPrompt.CryptoObject crypto);

		void onFailure();
	}

	public boolean isPermissionGranted(String permission)
	{
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Reports missing biometry through onError synchronously, without showing any prompt. The
	 * prompt is bound to cryptoObject, success is reported only when the result hands a crypto
	 * object back, and every callback arrives on the main thread.
	 */
	public void requireFingerprint(String title,
							String description,
							String cancelText,
							BiometricPrompt.CryptoObject cryptoObject,
							final FingerprintCallback callback)
	{
		boolean isBiometryAvailable = BiometryUtils.getInstance().isBiometryAvailable();
		if (!isBiometryAvailable)
		{
			callback.onError(getString(R.string.common_error_fingerprint_not_supported));
			return;
		}

		final BiometricPrompt.PromptInfo mBiometricPromptInfo = new BiometricPrompt.PromptInfo.Builder()
				.setTitle(title)
				.setDescription(description)
				.setNegativeButtonText(cancelText)
				.build();
		BiometricPrompt mBiometricPrompt = new BiometricPrompt(
				AbstractPayControlActivity.this, ContextCompat.getMainExecutor(AbstractPayControlActivity.this),
				new BiometricPrompt.AuthenticationCallback()
				{
					@Override
					public void onAuthenticationError(int errorCode, @NonNull CharSequence errString)
					{
						w("Authentication with fingerprint came to error: code = " + errorCode + "; error = " + errString);
						// These three codes count as cancellation; any other code, such as a
						// lockout, goes to onError with the system's text.
						if (errorCode == BiometricPrompt.ERROR_USER_CANCELED
								|| errorCode == BiometricPrompt.ERROR_CANCELED
								|| errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON)
						{
							i("User cancelled submitting fingerprint");
							callback.onCancelled(errorCode);
						}
						else
						{
							callback.onError(errString.toString());
						}
					}

					@Override
					public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result)
					{
						BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
						if (crypto == null)
						{
							callback.onError(getString(R.string.common_error_fingerprint_no_crypto_object));
						}
						else
						{
							callback.onSuccess(crypto);
						}
					}

					//called on authentication failure (ex: finger recognized but doesn't match keys)
					@Override
					public void onAuthenticationFailed()
					{
						// Only logged: the prompt stays open for another attempt, and a final
						// failure arrives through onAuthenticationError.
						w("Authentication with provided fingerprint failed");
					}
				});

		mBiometricPrompt.authenticate(mBiometricPromptInfo, cryptoObject);
	}

	/**
	 * Offers fingerprint rather than requiring it: declining with the negative button calls
	 * onFailure, while a user or system cancel calls neither callback. An error becomes an
	 * extended error whose continue action calls onFailure, so the flow resumes only after a
	 * subclass shows that error and the user acts on it.
	 */
	protected void suggestUsingFingerprint(BiometricPrompt.CryptoObject cryptoObject,
							String description,
							final SuggestFingerprintUsageCallback callback)
	{
		requireFingerprint(
				getString(R.string.common_title_use_fingerprint),
				description,
				getString(R.string.common_action_no_thanks),
				cryptoObject,
				new FingerprintCallback()
				{
					@Override
					public void onSuccess(BiometricPrompt.CryptoObject crypto)
					{
						callback.onSuccess(crypto);
					}

					@Override
					public void onError(String errorMessage)
					{
						ExtendedInfo extendedInfo = new ExtendedInfo();
						extendedInfo.setTitle(getString(R.string.common_title_fingerprint_cannot_be_used));
						extendedInfo.setDescription(errorMessage);
						extendedInfo.setActionText(getString(R.string.common_action_continue));
						extendedInfo.setAction(callback::onFailure);
						mViewModel.postExtendedError(extendedInfo);
					}

					@Override
					public void onCancelled(int cancelCode)
					{
						if (cancelCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON)
							callback.onFailure();
					}
				});
	}

	/**
	 * Only logs the request, result and each extra; the launcher callbacks declared above do the
	 * actual handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		ms("onActivityResult()");
		i("Request code = " + requestCode + "; result code = " + resultCode + "; data = " + data);
		if (data != null && data.getExtras() != null)
		{
			for (String key : data.getExtras().keySet())
			{
				i("data[" + key + "] = " + data.getExtras().get(key));
			}
		}
	}

	/**
	 * Only logs; the per-permission outcomes are logged only when both arrays have the same
	 * length.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		super.onRequestPermissionsResult(requestCode, permissions, results);
		ms("onRequestPermissionsResult()");
		i("Request code = " + requestCode + "; number of permissions: " + permissions.length);
		if (permissions.length == results.length)
		{
			for (int i = 0; i < permissions.length; i++)
			{
				i("Permission " + permissions[i] + " is granted: " + (results[i] == PackageManager.PERMISSION_GRANTED));
			}
		}
	}

	/**
	 * Hands the text to the view model as an extended message with only a description set.
	 */
	public void showInstructions(String description)
	{
		mViewModel.postExtendedMessage(new ExtendedInfo().setDescription(description));
	}

	/**
	 * Back always ends this screen with RESULT_CANCELED after cancelling tasks; super is not
	 * called, so the framework's default back handling, such as popping the fragment back stack,
	 * does not run.
	 */
	@Override
	public void onBackPressed()
	{
		ms("onBackPressed()");
		onBeforeFinishPayControlActivity();
		setResult(Activity.RESULT_CANCELED);
		finish();
		overridePendingTransition(0, exitingAnimation());
	}

	/**
	 * A null data intent still yields RESULT_OK, just without extras.
	 */
	public void finishWithResult(@Nullable Intent data)
	{
		onBeforeFinishPayControlActivity();
		if (data == null)
			setResult(Activity.RESULT_OK);
		else
			setResult(Activity.RESULT_OK, data);
		finish();
		overridePendingTransition(0, exitingAnimation());
	}

	/**
	 * Each of these overrides forwards unchanged to the Logger interface's default method.
	 */
	@Override
	public String tag()
	{
		return Logger.super.tag();
	}

	@Override
	public void d(String message)
	{
		Logger.super.d(message);
	}

	@Override
	public void e(String message)
	{
		Logger.super.e(message);
	}

	@Override
	public void e(String message, Throwable t)
	{
		Logger.super.e(message, t);
	}

	@Override
	public void i(String message)
	{
		Logger.super.i(message);
	}

	@Override
	public void mf(String method)
	{
		Logger.super.mf(method);
	}

	@Override
	public void ms(String method)
	{
		Logger.super.ms(method);
	}

	@Override
	public void v(String message)
	{
		Logger.super.v(message);
	}

	@Override
	public void w(String message)
	{
		Logger.super.w(message);
	}

	@Override
	public void e(SdkError sdkError)
	{
		Logger.super.e(sdkError);
	}

	@Override
	public void w(String message, Throwable t)
	{
		Logger.super.w(message, t);
	}

	/**
	 * With an account already signed in, the user is asked whether to keep it or change it;
	 * otherwise the account picker opens. A successful path ends in onGoogleDriveServiceReady.
	 */
	protected void resolveSignIn() {
		GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
		if (signInAccount != null)
		{
			i("The user is already signed in as " + signInAccount.getEmail());
			showLastAccountDialog(signInAccount);
		}
		else
		{
			chooseAccountToSign();
		}
	}

	/**
	 * Continue builds the Drive client for the remembered account without a new sign-in. Change
	 * signs out first, and the picker opens once the sign-out task completes, whether or not it
	 * succeeded.
	 */
	private void showLastAccountDialog(GoogleSignInAccount signInAccount)
	{
		mViewModel.postExtendedMessage(
				new ExtendedInfo()
				.setTitle(getString(R.string.common_title_account_for_backups))
				.setDescription(getString(R.string.common_message_account_for_backups,
						signInAccount.getEmail()))
				.setAction(() -> {
					getDriveServiceForAccount(signInAccount);
				})
				.setActionText(getString(R.string.common_action_continue))
				.setAlternativeAction(() -> {
					GoogleSignInOptions signInOptions =
							new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
									.build();
					GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

					client.signOut().addOnCompleteListener(this,
							task -> chooseAccountToSign());
				})
				.setAlternativeActionText(getString(R.string.common_action_change)));
	}

	protected void chooseAccountToSign()
	{
		i("Choosing account to signing in");
		// Requests the email and the app-data Drive scope; the credential in
		// getDriveServiceForAccount uses the same scope.
		GoogleSignInOptions signInOptions =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestEmail()
						.requestScopes(new Scope(DriveScopes.DRIVE_APPDATA))
						.build();

		GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

		// The result of the sign-in Intent is handled by mGoogleSignInLauncher
		mGoogleSignInLauncher.launch(client.getSignInIntent());
	}

	/**
	 * Parses the account from the sign-in result; success builds the Drive client, and failure
	 * logs and calls onSignInFailed.
	 */
	private void handleSignInResult(Intent result) {
		GoogleSignIn.getSignedInAccountFromIntent(result)
				.addOnSuccessListener(googleAccount -> {
					getDriveServiceForAccount(googleAccount);
				})
				.addOnFailureListener(exception -> {
					e("Unable to sign in", exception);
					onSignInFailed();
				});
	}

	/**
	 * The credential is limited to the app-data folder scope. The root URL comes from the
	 * drive.rootUrl system property when set and otherwise uses the library's default. Only the
	 * client is built here; no request is sent.
	 */
	private void getDriveServiceForAccount(GoogleSignInAccount googleAccount)
	{
		i("Signed in as " + googleAccount.getEmail());

		// Use the authenticated account to sign in to the Drive service.
		GoogleAccountCredential credential =
				GoogleAccountCredential.usingOAuth2(
						this, Collections.singleton(DriveScopes.DRIVE_APPDATA));
		credential.setSelectedAccount(googleAccount.getAccount());

		Drive googleDriveService =
				new Drive.Builder(
						new com.google.api.client.http.javanet.NetHttpTransport(),
						new com.google.api.client.json.gson.GsonFactory(),
						credential)
						.setApplicationName(getString(R.string.app_name))
						.setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
						.build();

		onGoogleDriveServiceReady(googleDriveService);
	}

	/**
	 * Hook for subclasses, reached when the picker returns no result or the account cannot be read
	 * from it.
	 */
	protected void onSignInFailed()
	{
		d("Default implementation of onSignInFailed() does nothing");
	}

	/**
	 * Hook for subclasses, receiving the Drive client built for the chosen account.
	 */
	protected void onGoogleDriveServiceReady(Drive mDriveService)
	{
		d("Default implementation of onGoogleDriveServiceReady() does nothing");
	}
}
