package com.caltafen.ble;

/**
 * Steps of the firmware update run by EldDeviceManager's FirmwareUpdater.
 */
enum UpdateState {
    CHECK_DOWNLOAD,
    INIT_UPDATE,
    WAIT_UPDATE_START,
    SEND_FILE_BYTES,
    WAIT_NEXT_PKT,
    FINALIZE_UPDATE,
    EXIT_UPDATE
}
