package tech.brisavik.kyc;

/**
 * One stored data object of PCSDKCore: its id and its data in Base64.
 */
class PCObject {
    private final String id;
    private final String dataAsBase64;

    PCObject(String id, String dataAsBase64) {
        this.id = id;
        this.dataAsBase64 = dataAsBase64;
    }

    String getId() {
        return id;
    }

    String getDataAsBase64() {
        return dataAsBase64;
    }
}
