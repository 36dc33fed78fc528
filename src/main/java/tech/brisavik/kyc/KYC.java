/*
 * Process-wide singleton, created on first use, that holds the PCSDKCore passed to init. getPCSDK
 * returns null until init has been called.
 */
package tech.brisavik.kyc;

public class KYC {

    /**
     * @return the version of the KYC SDK
     */
    public static String getVersion() {
        return "1.0.31";
    }

    private PCSDKCore pcsdk;


    private static KYC instance;

    public static KYC getInstance() {
        if(instance==null) {
            instance=new KYC();
        }
        return instance;
    }

    private KYC() { }

    public PCSDKCore getPCSDK() {
        return pcsdk;
    }

    /**
     * A later call replaces the stored core.
     */
    public void init(PCSDKCore psdk) {
        pcsdk=psdk;
    }
}
