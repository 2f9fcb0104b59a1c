/*
 * A shared atomic counter, seeded from the clock's low 24 bits and incremented on each call, so
 * calls from any threads get distinct values.
 */
package lanvodor.takberat.al3ed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no earlier PendingIntent of this run used.
 */
final class UniqueIds {

    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFF));

    private UniqueIds() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
