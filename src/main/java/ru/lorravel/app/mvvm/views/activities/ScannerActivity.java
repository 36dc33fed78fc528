/*
 * Runs a full-screen QR scanner and passes what the view model recognizes back to the calling
 * activity. The camera permission is checked on creation. Only once it is granted does allowCamera
 * set up the scanner view for continuous QR-only decoding, and the camera-allowed flag it sets
 * gates pause and resume. Decoded text, or an image picked through the upload button, goes to
 * ScannerViewModel. Its posted states either pause or resume scanning or finish with a result
 * intent, and its status LiveData is mirrored into the scanner's status line.
 */
package ru.lorravel.app.mvvm.views.activities;

import com.google.zxing.ResultPoint;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;

import java.util.Collections;
import java.util.List;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.ActivityScannerBinding;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.viewmodels.ScannerViewModel;
import ru.lorravel.app.utils.ViewEditor;

import com.journeyapps.barcodescanner.BarcodeResult;

public class ScannerActivity extends AbstractPayControlActivity<ActivityScannerBinding, ScannerViewModel> {
    /**
     * ClipData is preferred, and only its first item is used; without ClipData the single data URI
     * is used. An empty ClipData or an exception while reading leaves the URI null, which shows a
     * file-not-found status instead of starting recognition.
     */
    ActivityResultLauncher<Intent> mPicturePickerLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK && (result.getData() != null && (result.getData().getData() != null || result.getData().getClipData() != null)))
        {
            Uri uri = null;

            try {
                ClipData data = result.getData().getClipData();

                if (data == null)
                    uri = result.getData().getData();
                else if (data.getItemCount() > 0)
                    uri = data.getItemAt(0).getUri();
            } catch (Exception exception) {
                e("Caught exception while trying to get image URI", exception);
            }

            if (uri == null)
                mBinding.viewBarcodeScanner.getStatusView().setText(R.string.scanner_message_file_not_found);
            else
                mViewModel.startRecognize(getContentResolver(), uri);
        }
    });

    @Override
    protected int exitingAnimation() {
        return 0;
    }

    /**
     * States 3 to 6 finish with a result that carries data_qr_code_type plus a payload. States 1
     * and 2 pause and resume decoding without leaving.
     */
    @Override
    protected void onViewModelStateReceived(int state) {
        switch (state) {
            case 3:
            case 4:
                Intent intent = new Intent();
                intent.putExtra("data_user", mViewModel.getUser());
                intent.putExtra("data_qr_code_type", mViewModel.getQRCodeType());
                finishWithResult(intent);
                break;
            case 5:
                // The intent variable declared under case 3 stays in scope for the later cases but
                // is not assigned there, so each case builds its own.
                intent = new Intent();
                intent.putExtra("data_login_info", mViewModel.getLoginInfo());
                intent.putExtra("data_qr_code_type", mViewModel.getQRCodeType());
                finishWithResult(intent);
                break;
            case 6:
                intent = new Intent();
                intent.putExtra("data_kyc_json_info", mViewModel.getKYCJsonInfo());
                intent.putExtra("data_qr_code_type", mViewModel.getQRCodeType());
                finishWithResult(intent);
                break;
            case 1:
                mBinding.viewBarcodeScanner.pause();
                break;
            case 2:
                mBinding.viewBarcodeScanner.resume();
                break;
        }
    }

    @Override
    protected void onResumePayControlActivity() {
        // The scanner is set up only in allowCamera, so pause and resume skip it until the camera
        // flag is set.
        if (mViewModel.isCameraAllowed())
            mBinding.viewBarcodeScanner.resume();
    }

    @Override
    protected void onPausePayControlActivity() {
        if (mViewModel.isCameraAllowed())
            mBinding.viewBarcodeScanner.pause();
    }

    @Override
    protected void onCreatePayControlActivity(boolean recreated) {
        mBinding = ActivityScannerBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // Close goes through onBackPressed, so it follows the same path as the system back button.
        mBinding.buttonClose.setOnClickListener(view -> {
            ViewEditor.getInstance().registerClick((View)view,"Button \"Close\" on ScannerActivity");
            onBackPressed();
        });
        // Opens an image picker for a single file; the choice comes back to
        // mPicturePickerLauncher.
        mBinding.buttonUpload.setOnClickListener(view -> {
            ViewEditor.getInstance().registerClick((View)view,"Button \"Upload\" on ScannerActivity");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            mPicturePickerLauncher.launch(intent);
        });

        // This runs at every creation, so a recreated activity sets up the scanner again when the
        // permission is already granted.
        checkCameraPermission();
        // A null status hides the status line; any other message shows it centred.
        mViewModel.getScanningStatus().observe(this, message -> {
            if (message != null) {
                mBinding.viewBarcodeScanner.getStatusView().setVisibility(View.VISIBLE);
                mBinding.viewBarcodeScanner.getStatusView().setGravity(Gravity.CENTER_HORIZONTAL);
                mBinding.viewBarcodeScanner.getStatusView().setText(message);
            }
            else
                mBinding.viewBarcodeScanner.getStatusView().setVisibility(View.GONE);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Empty results mean the request was interrupted, so no dialog is shown.
        if (grantResults.length == 0)
            return;

        // Only the first entry is checked. A granted camera starts scanning; anything else shows
        // the dialog that closes the screen.
        if (permissions[0].equals(android.Manifest.permission.CAMERA)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            allowCamera();
        else
            criticizeForNotGrantingPermission();
    }

    @Override
    public Class<ScannerViewModel> getViewModelClass() {
        return ScannerViewModel.class;
    }

    /**
     * Sets the camera flag before configuring the views so the lifecycle handlers start driving
     * the scanner. If an exception occurs it is only logged, and the flag stays set.
     */
    private void allowCamera() {
        ms("allowCamera()");

        try {
            mViewModel.setCameraAllowed(true);

            new com.google.zxing.client.android.BeepManager(this).setBeepEnabled(false);
            mBinding.buttonUpload.setVisibility(View.VISIBLE);
            mBinding.viewBarcodeScanner.getViewFinder().setVisibility(View.VISIBLE);
            mBinding.viewBarcodeScanner.getStatusView().setVisibility(View.VISIBLE);
            mBinding.viewBarcodeScanner.getStatusView().setText(R.string.scanner_message_focus_camera);
            mBinding.viewBarcodeScanner.getStatusView().setTextAppearance(this, R.style.StyleCaptionForScanner);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mBinding.viewBarcodeScanner.getStatusView().getLayoutParams();
            // The same margin_medium value is applied to all four sides of the status line.
            int dimension = (int)getResources().getDimension(R.dimen.margin_medium);

            layoutParams.setMargins(dimension, dimension, dimension, dimension);
            mBinding.viewBarcodeScanner.getStatusView().setLayoutParams(layoutParams);
            // The decoder factory limits recognition to QR_CODE. Each continuous result's text
            // goes to checkRecognizedQR, and candidate points are ignored.
            List<com.google.zxing.BarcodeFormat> formats = Collections.singletonList(com.google.zxing.BarcodeFormat.QR_CODE);
            mBinding.viewBarcodeScanner.getBarcodeView().setDecoderFactory(new com.journeyapps.barcodescanner.DefaultDecoderFactory(formats));
            mBinding.viewBarcodeScanner.initializeFromIntent(getIntent());
            mBinding.viewBarcodeScanner.setVisibility(View.VISIBLE);
            mBinding.viewBarcodeScanner.decodeContinuous(new com.journeyapps.barcodescanner.BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult barcodeResult) {
                    mViewModel.checkRecognizedQR(barcodeResult.getText());
                }

                @Override
                public void possibleResultPoints(List<ResultPoint> resultPoints) {
                }
            });
        } catch (Exception exception) {
            e("Unexpected exception", exception);
        }
    }

    private void checkCameraPermission() {
        // Below API M, permissions are granted at install time, so the camera opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isPermissionGranted(android.Manifest.permission.CAMERA))
            {
                i("Permission for camera is granted, opening camera");
                allowCamera();
            }
            else {
                // The rationale flag is true after an earlier denial, so the user first sees an
                // explanation; otherwise the system request is shown directly.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA))
                {
                    i("Permission for camera is not granted, explaining the necessity of permission");
                    explainCameraNecessity();
                }
                else
                {
                    i("Permission for camera is not granted, requesting permission");
                    requestPermission(Manifest.permission.CAMERA);
                }
            }
        }
        else {
            i("Permission for camera not required (enabled by default), opening camera");
            allowCamera();
        }
    }

    private void explainCameraNecessity() {
        // OK requests camera access again, and Cancel leads to the dialog that finishes the
        // activity.
        mViewModel.postExtendedMessage(new ExtendedInfo()
                .setDescription(getString(R.string.scanner_message_permission_required))
                .setAction(() -> requestPermission(Manifest.permission.CAMERA))
                .setActionText(getString(R.string.common_action_ok))
                .setAlternativeAction(() -> criticizeForNotGrantingPermission())
                .setAlternativeActionText(getString(R.string.common_action_cancel)));
    }

    private void criticizeForNotGrantingPermission() {
        // The only action finishes the scanner without setting a result.
        mViewModel.postExtendedMessage(new ExtendedInfo()
                .setDescription(getString(R.string.scanner_message_permission_not_granted))
                .setAction(this::finish)
                .setActionText(getString(R.string.common_action_ok)));
    }
}
