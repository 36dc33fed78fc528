/*
 * Builds a PCUser from a session XML string. The text is stripped of whitespace around tags and of
 * line breaks, then fed to a pull parser, and each text node is routed by its enclosing element
 * name into a user field or a bit of user.flags. A parsed user is marked NOT_ACTIVATED and given a
 * fresh random handle seed. Null or empty input returns null, and any exception during parsing is
 * logged and also returns null, so a partly filled user is never handed back.
 */
package tech.brisavik.sdk.core;

import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

class UserXmlParser implements SessionParser {
    private static final String TAG;

    @Override
    public PCUser parseSession(String xml) {
        PCUser user = null;
        
        // A null or empty string skips parsing entirely and falls through to return the still-null
        // user.
        if ((xml != null) && (!xml.isEmpty())) {
            try {
                // Process input string:
                // - remove whitespaces next to tags
                // - remove endline symbols
                xml = xml.trim().replaceAll(">\\s+", ">").replaceAll("\\s+<", "<").replaceAll("\n", "").replaceAll("\r", "");
                XmlPullParser parser = Utilities.createXmlParser(xml);
                user = new PCUser();
                // Type starts at 0, and no element handled below changes it.
                user.type = 0;

                // Holds the name of the most recent start tag. End tags clear it, so each text
                // event is matched only against the element it lies directly inside.
                String tagName = "";

                int eventType = parser.getEventType();
                // Element names are compared case-insensitively, and elements not listed here are
                // skipped without error.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            tagName = parser.getName();
                            break;
                        case XmlPullParser.END_TAG:
                            tagName = "";
                            break;
                        case XmlPullParser.TEXT:
                            if (tagName.equalsIgnoreCase("userId")) {
                                user.userId = parser.getText();
                            } else if (tagName.equalsIgnoreCase("expDate")) {
                                user.createdDate = SyncTimeUtils.parseDate(parser.getText());
                            } else if (tagName.equalsIgnoreCase("encryptedKey")) {
                                // The element text is Base64-decoded and the raw bytes are passed
                                // to splitAndStoreKeys on the user.
                                user.splitAndStoreKeys(CodecUtils.base64Decode(parser.getText()));
                            } else if (tagName.equalsIgnoreCase("systemId")) {
                                user.publicId = parser.getText();
                            } else if (tagName.equalsIgnoreCase("withFingerPrint")) {
                                // This element sets both the pinEnabled field and the matching bit
                                // in flags, so both record the same value.
                                user.pinEnabled = Utilities.parseBoolean(parser.getText());
                                user.flags = UserFlags.withMask1(user.flags, user.pinEnabled);
                            } else if (tagName.equalsIgnoreCase("collectDeviceInfo")) {
                                // Boolean elements go through Boolean.parseBoolean, so only a
                                // case-insensitive "true" sets a flag; any other text, such as "1"
                                // or "yes", counts as false.
                                user.flags = UserFlags.withMask4(user.flags,
                                        Utilities.parseBoolean(parser.getText()));
                            } else if (tagName.equalsIgnoreCase("collectEvent")) {
                                user.flags = UserFlags.withMask2(user.flags,
                                        Utilities.parseBoolean(parser.getText()));
                            } else if (tagName.equalsIgnoreCase("collectDeviceSIMInfo")) {
                                user.flags = UserFlags.withMask8(user.flags,
                                        Utilities.parseBoolean(parser.getText()));
                            } else if (tagName.equalsIgnoreCase("collectDeviceLocation")) {
                                user.flags = UserFlags.withMask10(user.flags,
                                        Utilities.parseBoolean(parser.getText()));
                            } else if (tagName.equalsIgnoreCase("denyRenewPublicKey")) {
                                user.flags = UserFlags.withMask100(user.flags,
                                        Utilities.parseBoolean(parser.getText()));
                            } else if (tagName.equalsIgnoreCase("passPolicy")) {
                                // The policy is read by parseIntFromString, so non-digit
                                // characters are dropped and text with no digits becomes -1 before
                                // it goes into the mode bits.
                                user.flags = UserFlags.withModeBits(user.flags,
                                        Utilities.parseIntFromString(parser.getText()));
                            } else if (tagName.equalsIgnoreCase("denyStoreWithOSProtection")) {
                                user.flags = UserFlags.withMask80(user.flags,
                                        Utilities.parseBoolean(parser.getText()));
                            } else if (tagName.equalsIgnoreCase("interactionExternalURL")) {
                                user.deviceId = parser.getText();
                            }
                            break;
                    }
                    parser.next();
                    eventType = parser.getEventType();
                }

                // Status and seed are set only after the loop completes. A failure mid-document
                // never reaches them, and the seed differs on every call, even for identical XML.
                user.status = PCUser.Status2.NOT_ACTIVATED;
                user.handleSeed = UUID.randomUUID().toString();
            } catch (Exception e) {
                PcLogger.error(TAG, "Cannot parse PCUser from XML", e);
                return null;
            }
        }
        return user;
    }

    static {
        TAG = "h0";
    }
}
