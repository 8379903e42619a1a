// Part of the small working replacement of the smart camera's Wi-Fi library (see
// smartcamera.SmartCameraManager): the outcome of a connect or disconnect request.
package connection;

public interface ConnectionListener {
    void onConnected();

    void onConnectionFailed(ErrorCode error);
}
