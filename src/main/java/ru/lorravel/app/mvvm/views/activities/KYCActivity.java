/*
 * Runs the identity-verification flow. The view model posts integer states, and
 * onViewModelStateReceived turns each one into a screen or an external launch; results then flow
 * back into the view model. Photos go through the system camera, which writes to a file the view
 * model supplies, followed by checkPicture(). Liveness video goes through the liveness SDK once
 * its license is fetched, and the result goes to processOZResult. Two states hand the user to an
 * external identity provider and finish this Activity, while closing the Activity clears the KYC
 * session.
 */
package ru.lorravel.app.mvvm.views.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import app.liveness.capture.LivenessAction;
import app.errors.ApiError;
import app.license.LicenseSource;

import com.zenmebex.liveness.sdk.security.model.LicensePayload;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sdk.liveness.session.LivenessSdk;
import sdk.liveness.session.ResultListener;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.viewmodels.KYCViewModel;
import ru.lorravel.app.mvvm.views.fragments.ChooseKYCVerifierFragment;
import ru.lorravel.app.mvvm.views.fragments.KYCStepFragment;
import ru.lorravel.app.mvvm.views.fragments.OCRResultsFragment;

import tech.brisavik.kyc.KYCSession;

/**
 * Activity for the KYC journey. This Activity is responsible for displaying and handling
 * different KYC steps.
 */

public class KYCActivity extends AbstractSingleFragmentActivityWithToolbar<KYCViewModel> {
    /**
     * Launcher for the system camera. A cancelled capture shows a hint, and any other result code
     * asks the view model to check the saved picture.
     */
    ActivityResultLauncher<Intent> mCameraLauncher;
    /**
     * Launcher for the liveness SDK camera screen. Results that are not cancelled pass their data
     * intent to the view model.
     */
    ActivityResultLauncher<Intent> mOZLauncher;

    //Registering result handlers for the liveness SDK and the camera
    public KYCActivity() {
        // Both launchers are registered in the constructor because the Activity Result API needs
        // them registered before the Activity reaches STARTED. Registering later throws, so they
        // must exist before any state asks to launch them.
        mOZLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_CANCELED counts as a failure. Every other code, including custom
                    // ones, goes to the view model together with whatever data intent came back.
                    if (result.getResultCode() == RESULT_CANCELED) {
                        showSnackBar(getString(R.string.kyc_message_follow_instructions));
                    }
                    else {
                        mViewModel.processOZResult(result.getData());
                    }
                });
        mCameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_CANCELED) {
                        showSnackBar(getString(R.string.kyc_message_follow_instructions));
                    }
                    else {
                        // The picture is not carried in the result intent. The camera wrote it to
                        // the EXTRA_OUTPUT file set in openCamera, so this call is only the signal
                        // to go on.
                        mViewModel.checkPicture();
                    }
                });
    }

    //Exit animation slides the screen to the bottom
    @Override
    protected int exitingAnimation() {
        return R.anim.slide_out_to_bottom;
    }

    //Display action bar back action as "Close"
    @Override
    protected int getActionBarBackActionDrawable() {
        return R.drawable.icon_toolbar_close;
    }

    //Title shown when the Activity opens
    @Override
    protected String initialTitle() {
        return getString(R.string.common_title_online_registration);
    }

    @Override
    protected void onBeforeFinishPayControlActivity() {
        // The base class's pre-finish work runs first, and then the view model drops the KYC
        // session.
        super.onBeforeFinishPayControlActivity();
        //Clearing the KYC session
        mViewModel.clearSession();
    }

    //Handling permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted, as the Android permission API
        // documents. Nothing is decided then, and the pending action is not run.
        if (grantResults.length == 0) return;

        //In case if user or another party chose for camera to be denied
        if (permissions[0].equals(Manifest.permission.CAMERA)) {
            // Only the first permission is checked. A denial closes the flow through
            // onBackPressed, and a grant runs the action the view model stored before asking, so
            // the step that needed the camera resumes.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // User cancelled, closing the KYCActivity
                onBackPressed();
            }
            else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //The permission is now granted, running the pending action
                mViewModel.getAction().run();
            }
        }
    }

    //Handling UI on each state
    @Override
    protected void onViewModelStateReceived(int state) {
        // States map as follows: 4 takes a photo, 3 records liveness video, 7 shows OCR results
        // and 9 lets the user choose a verifier. States 10 and 11 leave to an external provider.
        // States 1, 2, 5, 6 and 8 all show a KYCStepFragment.
        switch (state) {
            case 4:
                //Taking a picture
                openCamera();
                break;
            case 7:
                //Got OCR result, going to input fields
                showFragment(new OCRResultsFragment());
                break;
            // States 2, 5 and 6 show the same step screen as 1 and 8, but with fade animations
            // instead of the default transition.
            case 2:
            case 5:
            case 6:
                //Showing KYC screen with fading
                showFragment(new KYCStepFragment(), R.anim.fade_in, R.anim.fade_out);
                break;
            case 1:
            case 8:
                //Showing KYC screen
                showFragment(new KYCStepFragment());
                break;
            case 3:
                //Opening camera for recording OZLiveness session
                openOzLiveness();
                break;
            case 9:
                //Letting user choose the verifier
                showFragment(new ChooseKYCVerifierFragment(), R.anim.fade_in, R.anim.fade_out);
                break;
            case 10:
                //Opening ESIA, leaving this Activity further
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mViewModel.getEsiaUrl())));
                finish();
                break;
            case 11:
                //Opening Sber, leaving this Activity further
                try {
                    // The inner try first targets the provider's own app through its custom
                    // scheme. If building the URI or startActivity throws, for example because no
                    // app handles the scheme, the same parameters go to the https authorization
                    // page instead.
                    try {
                        // The parameters form an OpenID Connect authorization request with PKCE.
                        // client_id, state, nonce, redirect_uri and the code challenge with its
                        // method come from the view model's credentials, and the scope is fixed.
                        Uri uri = new Uri.Builder()
                                .scheme("sberbankidlogin")
                                .authority("sberbankid")
                                .appendQueryParameter("client_id", mViewModel.getSberCredentials().getString("clientId"))
                                .appendQueryParameter("state", mViewModel.getSberCredentials().getString("state"))
                                .appendQueryParameter("nonce", mViewModel.getSberCredentials().getString("nonce"))
                                .appendQueryParameter("scope", "openid name email mobile")
                                .appendQueryParameter("redirect_uri", mViewModel.getSberCredentials().getString("redirectUrl"))
                                .appendQueryParameter("code_challenge", mViewModel.getSberCredentials().getString("codeChallenge"))
                                .appendQueryParameter("code_challenge_method", mViewModel.getSberCredentials().getString("codeChallengeMethod"))
                                .build();
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception e) {
                        //App could not open, using browser
                        w("SberBank app is not installed, trying to use web browser", e);
                        // The web variant adds response_type=code, which the app-scheme request
                        // leaves out. The path is appended encoded so its slashes stay path
                        // separators.
                        Uri uri = new Uri.Builder()
                                .scheme("https")
                                .authority("online.sberbank.ru")
                                .appendEncodedPath("CSAFront/oidc/authorize.do")
                                .appendQueryParameter("response_type", "code")
                                .appendQueryParameter("client_id", mViewModel.getSberCredentials().getString("clientId"))
                                .appendQueryParameter("state", mViewModel.getSberCredentials().getString("state"))
                                .appendQueryParameter("nonce", mViewModel.getSberCredentials().getString("nonce"))
                                .appendQueryParameter("scope", "openid name email mobile")
                                .appendQueryParameter("redirect_uri", mViewModel.getSberCredentials().getString("redirectUrl"))
                                .appendQueryParameter("code_challenge", mViewModel.getSberCredentials().getString("codeChallenge"))
                                .appendQueryParameter("code_challenge_method", mViewModel.getSberCredentials().getString("codeChallengeMethod"))
                                .build();
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                    // This line is reached after either launch succeeds, so the Activity finishes
                    // only when one of the two requests actually started.
                    finish();
                } catch (Exception ex) {
                    // The outer catch is reached when the fallback fails too, for example with no
                    // browser or a missing credential value. The Activity stays open and shows an
                    // error.
                    e("Caught exception while working with Sber ID", ex);
                    showSnackBar(getString(R.string.kyc_error_opening_sber_app));
                }
                break;
        }
    }

    //Requesting camera
    public void openCamera() {
        // The view model decides which media type is captured next. The selfie type switches the
        // lens hints below to the front camera.
        KYCSession.MediaSourceType type = mViewModel.getNextSourceType();
        i( "Taking photo with request code " + type);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // A null file means no file could be prepared, which is reported as a filesystem
            // error. Any exception while creating the file, the content URI or the launch shows
            // the no-camera error instead.
            File file = mViewModel.getUniqueFileForSourceType(type);
            if (file != null) {
                // The camera app writes the full image to this FileProvider content URI. Its
                // authority comes from the common_config_file_provider string, which must match
                // the provider the app declares.
                intent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(
                                this,
                                getString(R.string.common_config_file_provider),
                                file));
                if (type == KYCSession.MediaSourceType.PHOTO_SELFIE) {
                    // These lens extras are not part of the documented MediaStore API. Camera apps
                    // that ignore them open their default lens.
                    intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                    intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                    intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                } else {
                    intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", false);
                    intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
                    intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
                }
                // launch throws ActivityNotFoundException when no camera app exists, and the catch
                // below turns that into a snackbar.
                mCameraLauncher.launch(intent);
            }
            else {
                showSnackBar(getString(R.string.kyc_error_with_filesystem));
            }
        }
        catch (Exception e) {
            showSnackBar(getString(R.string.kyc_error_no_way_to_take_photo));
        }
    }

    //Opening liveness
    public void openOzLiveness() {
        try {
            // The license is loaded from a raw resource and checked asynchronously. The camera
            // intent is built only in onSuccess, after the license is accepted.
            LivenessSdk.INSTANCE.fetchLicense(Collections.singletonList(
                            new LicenseSource.LicenseAssetSource(R.raw.oz_license)),
                    new ResultListener<LicensePayload>() {
                        @Override
                        public void onError(final ApiError apiError) {
                            // A failed license fetch logs the error and shows its text in a
                            // snackbar. The view model state is left unchanged.
                            e("Failed to init OZ SDK", apiError);
                            showSnackBar(getString(R.string.kyc_error_oz_unavailable, apiError.toString()));
                        }

                        public void onStatusChanged(final String s) {
                            d("Changed OZ SDK status: " + s);
                        }

                        @Override
                        public void onSuccess(LicensePayload licensePayload) {
                            try {
                                List<LivenessAction> actions = new ArrayList<>();
                                // Actions are added in a fixed order, smile before scan, and only
                                // for the types the view model still needs. If neither type is
                                // present, the SDK is launched with an empty list.
                                if (mViewModel.getSourcesToTake().contains(KYCSession.MediaSourceType.VIDEO_LIVENESS_SMILE)) actions.add(LivenessAction.Smile);
                                if (mViewModel.getSourcesToTake().contains(KYCSession.MediaSourceType.VIDEO_LIVENESS_SCAN)) actions.add(LivenessAction.Scan);
                                d("Initialized OZ SDK with app ids: " + licensePayload.getAppIds());
                                Intent intent = LivenessSdk.INSTANCE.buildCameraIntent(actions);
                                mOZLauncher.launch(intent);
                            } catch (Throwable e) {
                                KYCActivity.this.e("Caught exception opening OZ liveness", e);
                                showSnackBar(getString(R.string.kyc_error_oz_unavailable, e.toString()));
                            }
                        }
                    });
        } catch (Throwable e) {
            // This outer catch covers only failures thrown while starting the license fetch.
            // Failures inside the callbacks are handled in the callbacks themselves.
            e("Caught exception initializing OZ liveness", e);
            showSnackBar(getString(R.string.kyc_error_oz_unavailable, e.toString()));
        }
    }

    @Override
    public Class<KYCViewModel> getViewModelClass() {
        return KYCViewModel.class;
    }
}
