/*
 * Holds three GATT UUIDs, one for a service and two for characteristics, each starting from a
 * default parsed with UUID.fromString. The fields are per instance, so a setter changes only the
 * object it is called on, and getters return whatever was last set.
 */
package com.sollavel;

import java.util.UUID;

public class Uuid {
    // update code
    private UUID UUID_UPDATE_CODE_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private UUID UUID_RESP_INDICATION_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private UUID UUID_WRITE_CODE_REQUEST_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    public UUID getUUID_UPDATE_CODE_SERVICE() {
        return UUID_UPDATE_CODE_SERVICE;
    }

    public UUID getUUID_RESP_INDICATION_CHARACTERISTIC() {
        return UUID_RESP_INDICATION_CHARACTERISTIC;
    }

    public UUID getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC() {
        return UUID_WRITE_CODE_REQUEST_CHARACTERISTIC;
    }

    public void setUUID_UPDATE_CODE_SERVICE(UUID uUID_UPDATE_CODE_SERVICE) {
        // Each setter assigns without a check, so a null is stored as given and the matching
        // getter then returns null.
        UUID_UPDATE_CODE_SERVICE = uUID_UPDATE_CODE_SERVICE;
    }

    public void setUUID_RESP_INDICATION_CHARACTERISTIC(
            UUID uUID_RESP_INDICATION_CHARACTERISTIC) {
        UUID_RESP_INDICATION_CHARACTERISTIC = uUID_RESP_INDICATION_CHARACTERISTIC;
    }

    public void setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(
            UUID uUID_WRITE_CODE_REQUEST_CHARACTERISTIC) {
        UUID_WRITE_CODE_REQUEST_CHARACTERISTIC = uUID_WRITE_CODE_REQUEST_CHARACTERISTIC;
    }
}
