package extra.chan.audio.extraeq.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Hands queued buffers to its listener in order, on its own thread. The constructor starts it.
 */
public class SpeakerThread extends Thread {
    private static final LinkedBlockingQueue<short[]> queue = new LinkedBlockingQueue<>();

    private final Listener listener;
    private volatile boolean is_run = true;

    public interface Listener {
        void onBuffer(short[] pcm);
    }

    public SpeakerThread(Listener listener) {
        this.listener = listener;
        start();
    }

    public static void add(short[] pcm) {
        queue.add(pcm);
    }

    public void run() {
        while (is_run) {
            try {
                short[] pcm = queue.poll(100, TimeUnit.MILLISECONDS);
                if (pcm != null && is_run) {
                    listener.onBuffer(pcm);
                }
            } catch (InterruptedException e) {
                // end() interrupts the wait.
            }
        }
    }

    public boolean isRunning() {
        return is_run;
    }

    /**
     * Stops the thread and drops the buffers that are still queued.
     */
    public void end() {
        is_run = false;
        queue.clear();
        interrupt();
    }
}
