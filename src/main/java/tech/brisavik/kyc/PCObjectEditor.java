/*
 * Keeps an id fixed at construction plus data and a place set later; finishEditTask passes all
 * three to KYC.getInstance().getPCSDK().storeObject and wraps the code it returns in a Result.
 */
package tech.brisavik.kyc;

/**
 * Collects an object's data and place name; finishEditTask writes it to the store.
 */
class PCObjectEditor {
    private final String id;
    private byte[] rawData;
    private String placeName;

    PCObjectEditor(String id) {
        this.id = id;
    }

    void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    /**
     * Each call stores again with the current field values, and nothing is cleared afterwards.
     */
    Result finishEditTask() {
        return new Result(KYC.getInstance().getPCSDK().storeObject(id, placeName, rawData));
    }

    static class Result {
        private final int resultCode;

        Result(int resultCode) {
            this.resultCode = resultCode;
        }

        int getResultCode() {
            return resultCode;
        }
    }
}
