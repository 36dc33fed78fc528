/*
 * Device kinds, each with the label sent to the server as device_type.
 */
package tech.brisavik.sdk.core;

public enum DeviceType {
    Firebase("Android"), HMS("Huawei"), Edna("Edna");

    String label;

    DeviceType(String label) {this.label = label;}

}
