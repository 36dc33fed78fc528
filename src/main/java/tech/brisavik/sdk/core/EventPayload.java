/*
 * Holds a security event for sending: an event type plus an optional map of string details, which
 * the one-argument constructor leaves null.
 */
package tech.brisavik.sdk.core;

import java.util.HashMap;

class EventPayload {

    protected EventType type;
    protected HashMap<String, String> data;

    EventPayload(EventType type) {
        this.type = type;
    }

    EventPayload(EventType type, HashMap<String, String> data) {
        this.data = data;
        this.type = type;
    }

    protected enum EventType {
        KeyDeleted("key_deleted"),
        RootDetected("root_detected"),
        HighRiskAppsDetected("high_risk_apps_detected"),
        PasswordCorrect("password_correct"),
        PasswordChanged("password_changed"),
        PasswordIncorrect("password_incorrect");

        /**
         * Each constant carries a snake_case string, returned by getValue, that is separate from
         * its Java name.
         */
        private final String value;

        EventType(String value) {
            this.value = value;
        }

        protected String getValue() {
            return value;
        }
    }
}
