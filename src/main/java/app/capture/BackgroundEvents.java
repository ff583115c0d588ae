/*
 * Writes background events through ScreenEventSender, starting its sending only once per reset of
 * a shared flag, and keeps a separate atomic event counter.
 */
package app.capture;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import pro.userx.server.model.request.ClientParamsRequest;

public abstract class BackgroundEvents {

    private static final AtomicInteger eventCounter = new AtomicInteger(0);
    private static final AtomicBoolean backgroundWriteStarted = new AtomicBoolean(false);

    public static void resetWriteFlag() {
        backgroundWriteStarted.set(false);
    }

    public static void writeBackgroundEvent(ClientParamsRequest request) {
        UserXLog.logDebugTagged("UserEventsService", "write background event (firstArg: " + request.getFirstArg() + ")");
        ScreenEventSender.writeEvent(request.getFirstArg(), request.getSecondArg());
        // compareAndSet lets only the first caller after resetWriteFlag start sending, even with
        // concurrent writers; later events are written only.
        if (!backgroundWriteStarted.compareAndSet(false, true)) return;
        ScreenEventSender.startSending();
    }

    public static void resetEventCount() {
        eventCounter.set(0);
    }

    public static int getEventCount() {
        return eventCounter.get();
    }

    public static void incrementEventCount() {
        eventCounter.incrementAndGet();
    }

}
