package com.ti.dvt.energytrace;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Helpers for tests, which run off the UI thread while the IDE's workbench runs on its own thread.
 * call/run do their work on the UI thread and rethrow what it threw (assertion errors too).
 */
public final class UITest {

    /** Work that may throw. */
    public interface Block {
        void run() throws Exception;
    }

    private UITest() {
    }

    public static Display display() {
        return PlatformUI.getWorkbench().getDisplay();
    }

    /** Runs the block on the UI thread and returns when it is done. */
    public static void run(Block block) throws Exception {
        call(() -> {
            block.run();
            return null;
        });
    }

    /** Computes a value on the UI thread. */
    public static <T> T call(Callable<T> callable) throws Exception {
        Object[] result = new Object[1];
        Throwable[] thrown = new Throwable[1];
        display().syncExec(() -> {
            try {
                result[0] = callable.call();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        if (thrown[0] instanceof Exception) {
            throw (Exception) thrown[0];
        }
        if (thrown[0] != null) {
            throw (Error) thrown[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Waits, with the UI free to run, until the condition (checked on the UI thread) holds; fails after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            Thread.sleep(50);
        }
    }

    /** Called by the test runner: whether the workbench window is open. */
    public static boolean workbenchReady() throws Exception {
        return PlatformUI.isWorkbenchRunning() && call(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null);
    }

    /** Called by the test runner after the tests. */
    public static void closeWorkbench() throws Exception {
        run(() -> PlatformUI.getWorkbench().close());
    }
}
