package org.libsdl.app;

public class EpisodeManager extends CommunicationResponder {

    /** The app side names no request type for episodes; unknown requests are reported as handled. */
    @Override
    public boolean handleMessageFromApp(int requestType, String message) {
        return true;
    }
}
