// Stand-in for the host platform (kd.bos): plain in-memory clock (MemoryStore.setNow fixes it).
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.stub.MemoryStore;

public class TimeServiceHelper {
    public static Date now() {
        // Gives the time fixed by MemoryStore.setNow when one is set, else the local clock, unlike
        // the platform, which gives the server's time.
        return MemoryStore.now();
    }

    public static Date getCurrentSystemTime() {
        return MemoryStore.now();
    }

    /** Today at 00:00. */
    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.setTime(MemoryStore.now());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
