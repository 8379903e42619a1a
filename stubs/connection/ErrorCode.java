// Part of the small working replacement of the smart camera's Wi-Fi library (see
// smartcamera.SmartCameraManager): why a connect or disconnect request failed.
package connection;

public enum ErrorCode {
    WIFI_DISABLED,
    NETWORK_NOT_FOUND,
    COULD_NOT_CONNECT,
    TIMEOUT,
    NOT_CONNECTED
}
