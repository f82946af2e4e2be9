package org.libsdl.app;

/**
 * Base of every manager that the activity registers. The app side addresses a manager by its class
 * simple name; request and response types are the ordinals of the manager's shared_enums enum.
 */
public abstract class CommunicationResponder {

    private SlateMathV2Activity mActivity;

    public void setActivity(SlateMathV2Activity activity) {
        mActivity = activity;
    }

    public SlateMathV2Activity getActivity() {
        return mActivity;
    }

    public abstract boolean handleMessageFromApp(int requestType, String message);

    public void sendMessageToApp(int responseType, String payload) {
        SlateMathV2Activity.nativeSendMessageToApp(getClass().getSimpleName(), responseType, payload);
    }
}
