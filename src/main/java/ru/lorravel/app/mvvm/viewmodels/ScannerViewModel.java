/*
 * Turns text decoded from camera frames or from a picked image into scanner states that the view
 * observes, along with a stream of status messages. checkRecognizedQR works out the payload type
 * from a deep link or the raw text. defineActionFromQR then imports a user, matches a transaction,
 * starts a login or keeps eKYC data, and either posts a READY_TO_* state or lets scanning resume.
 * startRecognize runs two ZXing decode passes on a background thread and passes any text to
 * checkRecognizedQR. The lock flag and the last type and value are written from worker threads,
 * and the view reads results through the getters after a READY_TO_* state arrives.
 */
package ru.lorravel.app.mvvm.viewmodels;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.lifecycle.MutableLiveData;

import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.DeepLink;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.TextTools;

import tech.brisavik.sdk.core.Login;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.PayControlSdk;
import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.core.TransactionsManager;
import tech.brisavik.sdk.v5.utils.PCError;

public class ScannerViewModel extends AbstractPayControlViewModel {
    
    /**
     * State codes sent through postState: NOT_CONSUMING_PICTURES is posted while a result is being
     * handled, and READY_TO_CONSUME_PICTURES is posted when scanning resumes.
     */
    public static final int NOT_CONSUMING_PICTURES = 1;
    public static final int READY_TO_CONSUME_PICTURES = 2;
    public static final int READY_TO_START_REGISTRATION = 3;
    public static final int READY_TO_OPEN_TRANSACTION = 4;
    public static final int READY_TO_LOGIN = 5;
    public static final int READY_TO_PERFORM_REMOTE_IDENTIFICATION = 6;
    
    private PayControlSdk.ScreenType mQRCodeType;
    private String mQRCodeValue;
    /**
     * Set by continueScanning for 1200 ms after each handled result; while it is true,
     * checkRecognizedQR drops incoming text without analysing it.
     */
    private boolean mRecognitionLocked;
    /**
     * Reset to false by initialize and changed only through setCameraAllowed; the scanning logic
     * in this class never reads it.
     */
    private boolean mIsCameraAllowed;

    private MutableLiveData<String> mScanningStatus;
    
    /**
     * Results of the last accepted QR code, read by the view through the getters once the matching
     * READY_TO_* state is posted.
     */
    private PCUser mUser;
    private Login mLoginInfo;
    private String mKYCJsonInfo;
    
    @Override
    public boolean initialize(Intent intent)
    {
        // The camera flag is reset only when base initialization succeeds; on failure no field is
        // touched.
        if (super.initialize(intent)) {
            mIsCameraAllowed = false;
            return true;
        }
        return false;
    }
    
    public void setCameraAllowed(boolean frameProcessorsShouldStart)
    {
        mIsCameraAllowed = frameProcessorsShouldStart;
    }
    
    public boolean isCameraAllowed()
    {
        return mIsCameraAllowed;
    }
    
    private void continueScanning()
    {
        // The wait runs on its own thread so the caller is not blocked. Scanning is announced
        // before the lock is lifted, so frames arriving in the first 1.2 s are seen but discarded.
        new Thread(() -> {
            try {
                // Лочим распознавание QR на 1.2 секунды
                mRecognitionLocked = true;
                postState(READY_TO_CONSUME_PICTURES);
                Thread.sleep(1200);
                mRecognitionLocked = false;
                getScanningStatus().postValue(getString(R.string.scanner_message_focus_camera));
            } catch (InterruptedException ignored) {}
        }).start();
    }

    /**
     * Returns true when no action was started and scanning should resume. Returns false once an
     * action is started; its READY_TO_* state is posted for the view to act on, for a login once
     * the login callback arrives.
     */
    private boolean defineActionFromQR()
    {
        // Callers reach this only with a non-null type other than None.
        switch (mQRCodeType)
        {
            case PCUser: {
                PCUser user;
                // A null import means the payload is not a usable key, so an error is shown and
                // true lets scanning resume.
                if ((user = PCUsersManager.importUser(mQRCodeValue)) == null) {
                    getScanningStatus().postValue(getString(R.string.scanner_error_wrong_qr_with_key));
                    return true;
                } else {
                    mUser = user;
                    postState(READY_TO_START_REGISTRATION);
                    return false;
                }
            }
            case PCTransaction: {
                Transaction transaction;
                // A transaction with no system id is rejected as well, because that id is what
                // gets matched against users below.
                if ((transaction = TransactionsManager.parseTransaction(mQRCodeValue)) == null ||
                        transaction.getSystemId() == null) {
                    getScanningStatus().postValue(getString(R.string.scanner_error_wrong_qr_with_transaction));
                   return true;
                }
    
                // Ищем существующего юзера
                for (PCUser user : PCUsersManager.getAllUsers()) {
                    if (user.getPublicId().equalsIgnoreCase(transaction.getSystemId())) {
                        // Найден. Устанавливаем его как активного и переходим к транзакции
                        SharedData.getInstance().setCurrentTransaction(transaction);
                        mUser = user;
                        postState(READY_TO_OPEN_TRANSACTION);
                        return false;
                    }
                }
    
                getScanningStatus().postValue(getString(R.string.common_error_no_target_user));
                return true;
            }
            case PCLogin:
                // Cleared so that getLoginInfo cannot return a previous login while this one is
                // pending.
                mLoginInfo = null;
                // The result arrives asynchronously. Since false is returned here and the caller
                // will not restart scanning, the error branch calls continueScanning itself.
                Login.login(mQRCodeValue, new Login.LoginCallback() {
                    @Override
                    public void error(PCError pcError) {
                        e("PCLogin was not imported from QR-code");
                        getScanningStatus().postValue(pcError.getMessage());
                        continueScanning();
                    }
                    
                    @Override
                    public void success(Login login) {
                        i("Imported PCLogin: " + login);
                        mLoginInfo = login;
                        postState(READY_TO_LOGIN);
                    }
                });
                // The callback either goes on to login or resumes scanning, whenever it arrives.
                return false;
            
            case PCeKYC:
                // The raw value is kept unparsed for remote identification.
                mKYCJsonInfo = mQRCodeValue;
                postState(READY_TO_PERFORM_REMOTE_IDENTIFICATION);
                return false;
                
            
            default: {
                return true;
            }
            
        }
    }
    
    /**
     * Entry point for decoded text from either source. restartScanning starts as true, so null
     * text, an unknown type or an exception all resume scanning in finally. Only a false from
     * defineActionFromQR keeps frames stopped until the view acts on the posted state.
     */
    public void checkRecognizedQR(String text)
    {
        if (mRecognitionLocked) {
            i("QR code will not be analysed for a while");
            // В прошлый раз еще не все обработалось
            return;
        }
        
        boolean restartScanning = true;
        postState(NOT_CONSUMING_PICTURES);
        
        try {
            i("Recognized QR code: " + text);
            if (text != null)
            {
                // Проверим, пришел ли deep link? Если да, то нас интересует
                // то, что в нем
                if (text.matches("^\\s?[\\w\\d_-]+://.*")) {
                    DeepLink deepLink = TextTools.analyseDeepLink(text);
                    if (deepLink != null) {
                        mQRCodeType = deepLink.type;
                        mQRCodeValue = deepLink.data;
                    } else {
                        // An unrecognized deep link leaves the type null, which leads to the
                        // "wrong QR" message below; the stale mQRCodeValue is not used on that
                        // path.
                        mQRCodeType = null;
                    }
                } else {
                    // Простейшие варианты
                    mQRCodeValue = text;
                    // Plain text is passed whole to the SDK, which decides its screen type.
                    mQRCodeType = PayControlSdk.parseScreenType(text);
                }
                
                i("Type of QR code is: " + mQRCodeType);
                
                if (mQRCodeType != null && mQRCodeType != PayControlSdk.ScreenType.None) {
                    restartScanning = defineActionFromQR();
                } else {
                    getScanningStatus().postValue(getString(R.string.scanner_message_wrong_qr));
                }
    
            } else {
                e("Text to be recognized is null");
            }
        } catch (Exception e) {
            e("Caught unexpected exception while checking recognized QR", e);
        } finally {
            // Продолжим распознавание, если по QR-коду не начато действие
            if (restartScanning) {
                continueScanning();
            }
        }
        
    }
    
    /**
     * Camera frames are stopped first, so a picked image and camera results are not handled
     * together.
     */
    public void startRecognize(ContentResolver resolver, Uri uri)
    {
        new Thread(() -> {
            try {
                postState(NOT_CONSUMING_PICTURES);
                Bitmap bitmap;
                // try-with-resources closes the stream. If the stream cannot be opened, the outer
                // catch resets the view to the scanning prompt.
                try (InputStream imageStream = resolver.openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(imageStream);
                }
                // decodeStream gives null when the content is not a decodable image. The message
                // is shown for 1.3 s, then the prompt returns and frames resume.
                if (bitmap == null) {
                    getScanningStatus().postValue(getString(R.string.scanner_message_file_is_not_image));
                    try {
                        Thread.sleep(1300);
                        getScanningStatus().postValue(getString(R.string.scanner_message_focus_camera));
                        postState(READY_TO_CONSUME_PICTURES);
                    } catch (InterruptedException ignored) {}
                    return;
                }
                getScanningStatus().postValue(getString(R.string.scanner_message_analysing_image));
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // One ARGB int per pixel, so a 1000×800 image needs 800,000 ints. The stride
                // equals the width, so rows are packed with no gaps.
                int[] imagePixels = new int[width * height];
                bitmap.getPixels(imagePixels, 0, width,
                        0, 0, width, height);
                // Only the pixel array is used from here on, so the bitmap memory is released
                // early.
                bitmap.recycle();
                
                // Первый проход распознавания
                String recognizedText = null;
                try {
                    i("Image bitmap is ready, setting up QR recognizer");
                    RGBLuminanceSource source = new RGBLuminanceSource(width, height, imagePixels);
                    Map<DecodeHintType, Object> hints = new HashMap<>();
                    // The first pass allows only BarcodeFormat.QR_CODE.
                    List<BarcodeFormat> formats = new ArrayList<>(1);
                    formats.add(BarcodeFormat.QR_CODE);
                    hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        
                    // The first pass is the quick one, with no TRY_HARDER and QR_CODE as the only
                    // allowed format.
                    MultiFormatReader multiFormatReader = new MultiFormatReader();
                    multiFormatReader.setHints(hints);
        
                    BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                    i("QR recognizer is set up, trying to decode QR-code");
                    recognizedText = multiFormatReader.decodeWithState(binaryBitmap).getText();
                } catch (com.google.zxing.NotFoundException e) {
                    // Повторная попытка: все форматы, TRY_HARDER и PURE_BARCODE
                    try {
                        w("Failed to decode QR, retrying");
                        RGBLuminanceSource source =
                                new RGBLuminanceSource(width, height, imagePixels);
                        Map<DecodeHintType, Object> hints = new HashMap<>();
                        // The second pass uses a fresh source and reader. TRY_HARDER spends more
                        // time searching, PURE_BARCODE treats the image as a bare code, and
                        // allowing every format means a non-QR barcode's text can also go on to
                        // checkRecognizedQR.
                        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
                        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
                        
                        MultiFormatReader multiFormatReader = new MultiFormatReader();
                        multiFormatReader.setHints(hints);
            
                        recognizedText = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
                    } catch (com.google.zxing.NotFoundException e2) {
                        // After two misses, recognizedText stays null and the branch below reports
                        // it.
                        w("Failed to decode QR twice, quitting");
                        // OK. Уже не прочитаем (
                    }
                }
    
                if (recognizedText != null) {
                    // Text from the image goes through the same path as camera frames; a picked
                    // image is not held back by the camera lock.
                    mRecognitionLocked = false;
                    // Runs on this worker thread; if no action starts, it schedules the usual 1.2
                    // s lock through continueScanning.
                    checkRecognizedQR(recognizedText);
                } else {
                    // Uses the same 1.3 s back-off as the non-image case before frames are
                    // accepted again.
                    getScanningStatus().postValue(getString(R.string.scanner_message_wrong_qr));
                    try {
                        Thread.sleep(1300);
                        getScanningStatus().postValue(getString(R.string.scanner_message_focus_camera));
                        postState(READY_TO_CONSUME_PICTURES);
                    } catch (InterruptedException ignored) {}
                }
            } catch (Exception e) {
                // Any other Exception from reading or decoding resets the prompt and resumes
                // scanning at once, with no delay.
                e("Caught exception while parsing image from gallery", e);
                getScanningStatus().postValue(getString(R.string.scanner_message_focus_camera));
                postState(READY_TO_CONSUME_PICTURES);
            }
        }).start();
    }
    
    /**
     * Created on first use; every writer in this class uses postValue, so updates can come from
     * worker threads.
     */
    public MutableLiveData<String> getScanningStatus() {
        if (mScanningStatus == null) {
            mScanningStatus = new MutableLiveData<>();
        }
        return mScanningStatus;
    }
    
    public PCUser getUser() {
        return mUser;
    }
    
    public PayControlSdk.ScreenType getQRCodeType() {
        return mQRCodeType;
    }
    
    public Login getLoginInfo() { return mLoginInfo; }
    
    public String getKYCJsonInfo() { return mKYCJsonInfo; }
}
