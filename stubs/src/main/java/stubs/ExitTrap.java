/*
 * arm clears the recorded statuses and installs this manager once; disarm only forgets the thread,
 * so exits then proceed. All other permissions pass.
 */
package stubs;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test and example support, not product code: while armed, System.exit does not end the JVM (it
 * runs with -Djava.security.manager=allow); its status is recorded and, as after a real exit, the
 * calling thread goes no further: on the thread that armed the trap it throws, on any other it
 * stops for good.
 */
public final class ExitTrap extends SecurityManager {
    public static final List<Integer> exits = new CopyOnWriteArrayList<>();
    private static volatile Thread armedBy;

    @SuppressWarnings("removal")
    public static synchronized void arm() {
        exits.clear();
        armedBy = Thread.currentThread();
        if (!(System.getSecurityManager() instanceof ExitTrap)) {
            System.setSecurityManager(new ExitTrap());
        }
    }

    public static void disarm() {
        armedBy = null;
    }

    @Override
    public void checkExit(int status) {
        Thread by = armedBy;
        if (by == null) {
            return;
        }
        exits.add(status);
        if (by == Thread.currentThread()) {
            throw new SecurityException("System.exit(" + status + ") trapped");
        }
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                // an exited thread stays stopped
            }
        }
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }
}
