package com.zenvirio.trucktax.eld;

import com.zenvirio.stubs.server.EldServerStub;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric runner that first starts the backend stand-in (stubs/server) on a free port of this
 * machine and points the app at it through the "eld.baseUrl" setting, before the app is loaded
 * (and the OBD unit's addresses at this machine through "eld.deviceHost" and "eld.p2pHost").
 * The stand-in and this runner stay outside Robolectric's sandbox, so tests see the one server.
 * A test ends as the app's process does: its timers end with it (endTimers) before the next test starts.
 */
public class AppRunner extends RobolectricTestRunner {
    public static final EldServerStub server = EldServerStub.start(0);

    static {
        System.setProperty("eld.baseUrl", "http://127.0.0.1:" + server.port() + "/app/");
        if (System.getProperty("eld.deviceHost") == null) { // no run reaches the device's fixed address
            System.setProperty("eld.deviceHost", "127.0.0.1");
        }
        System.setProperty("eld.p2pHost", "127.0.0.1"); // nor the Wi-Fi Direct group's addresses
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.zenvirio.stubs.server")
                .doNotAcquireClass(AppRunner.class)
                .build();
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        endTimers(); // before Robolectric clears the main looper, so nothing that they post reaches the next test
        super.afterTest(method, bootstrappedMethod);
    }

    /**
     * Ends the app's timers, as the end of its process does (the java.util.Timer threads of the thread group that the app
     * runs in, Robolectric's sandbox; the stand-in server's HTTP idle timer is in another): each is
     * cancelled as Timer.cancel() does (no new runs, its queue cleared) and its thread waited for until the task in
     * flight is done (Timer.cancel() alone does not wait), so nothing that they post reaches what runs next.
     */
    public static void endTimers() {
        for (List<Thread> timers = timerThreads(); !timers.isEmpty(); timers = timerThreads()) { // a task in flight may start a timer
            for (Thread timer : timers) {
                try {
                    Object queue = field(timer, "queue").get(timer);
                    synchronized (queue) {
                        field(timer, "newTasksMayBeScheduled").setBoolean(timer, false);
                        Method clear = queue.getClass().getDeclaredMethod("clear");
                        clear.setAccessible(true);
                        clear.invoke(queue);
                        queue.notify();
                    }
                    timer.join(60000);
                } catch (ReflectiveOperationException | InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                if (timer.isAlive()) {
                    throw new IllegalStateException(timer.getName() + " did not end: " + Arrays.toString(timer.getStackTrace()));
                }
            }
        }
    }

    private static List<Thread> timerThreads() {
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("java.util.TimerThread") && thread.isAlive()
                    && thread.getThreadGroup() == Thread.currentThread().getThreadGroup()) {
                timers.add(thread);
            }
        }
        return timers;
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
