package tech.brisavik.sdk.core;

import java.util.UUID;

class TextLicenseParser implements SessionParser {

    private void fillFields(PCUser u, String[] cont) {
        for (int i = 0; i < cont.length; i++) {
            switch (i) {
                case 1:
                    u.publicId = cont[i].trim();
                    break;
                case 2:
                    u.userId = cont[i].trim();
                    break;
                case 5:
                    u.createdDate = SyncTimeUtils.parseDate(cont[i].trim());
                    break;
                case 6:
                    u.flags = Utilities.parseIntFromString(cont[i].trim());
                    break;
                case 8:
                    u.deviceId = cont[i].trim();
                    break;
            }
        }
        // Every parse assigns a new random seed, so parsing the same text twice gives different
        // seeds.
        u.handleSeed = UUID.randomUUID().toString();
    }

    @Override
    public PCUser parseSession(String content) {
        PCUser user = null;
        if (content == null || content.isEmpty()) {
            return user;
        }
        String[] cont = content.split("\n");

        // expected number of lines
        if (cont.length < 6 || cont.length > 9) {
            return user;
        }

        if (cont[0].length() != 3) {
            return user;
        }

        user = new PCUser();
        user.type = 0;

        // A three-character code that matches neither constant still returns a user with type 0,
        // but with no fields or keys filled.
        if (cont[0].equals(String.valueOf(SyncTimeUtils.alreadyCorrectCode))) {
            user.status = PCUser.Status2.ACTIVATED;
            fillFields(user, cont);
            // keys are hex-encoded in content[4]
            user.importRawKeys(CodecUtils.fromHex(cont[4].trim().toUpperCase()));
        }

        if (cont[0].equals(String.valueOf(SyncTimeUtils.correctedCode))) {
            user.status = PCUser.Status2.NOT_ACTIVATED;
            fillFields(user, cont);
            // keys are hex-encoded in content[4]
            user.splitAndStoreKeys(CodecUtils.fromHex(cont[4].trim().toUpperCase()));
        }

        return user;
    }
}
