/*
 * Runs its own HandlerThread and hands queued DeviceSession packets to the current Attachable
 * consumer on that thread. Packets, consumer changes and quit requests all travel as messages. The
 * consumer field is therefore only touched on the handler thread, and a new consumer applies to
 * packets queued after it.
 */
package app.output;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.research.device.Attachable;

import ru.ixrevia.transport.device.DeviceSession;

public class OutputHandler extends Handler {
    private Attachable consumer;

    public OutputHandler(int index) {
        super(OutputHandler.createThread(index).getLooper());
    }

    private static HandlerThread createThread(int index) {
        HandlerThread t = new HandlerThread("Dongle output thread " + index);
        t.start();
        return t;
    }

    /**
     * The extra reference keeps the packet alive while queued; if sendMessage fails, e.g. after
     * the looper has quit, the reference is dropped at once.
     */
    public void enqueue(DeviceSession packet) {
        packet.acquire();
        if (!this.sendMessage(this.obtainMessage(1, packet)))
            packet.release();
    }

    public void requestQuit() {
        if (this.getLooper().getThread().isAlive())
            this.sendMessage(this.obtainMessage(2));
    }

    public void setConsumer(Attachable newConsumer) {
        if (this.getLooper().getThread().isAlive())
            this.sendMessage(this.obtainMessage(3, newConsumer));
    }

    /**
     * Overriding dispatchMessage bypasses handleMessage and Runnable callbacks, so a Runnable
     * posted here arrives with what 0 and throws.
     */
    @Override
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 2:
                // Looper.quitSafely still delivers messages that are already due before stopping.
                this.getLooper().quitSafely();
                return;
            case 1:
                DeviceSession packet = (DeviceSession)msg.obj;
                if (this.consumer != null) {
                    this.consumer.attachListener(packet);
                }

                // Balances the acquire in enqueue whether or not a consumer was set.
                packet.release();
                return;
            case 3:
                this.consumer = (Attachable)msg.obj;
                return;
            default:
                throw new IllegalArgumentException("unknown message: " + msg.what);
        }
    }
}
