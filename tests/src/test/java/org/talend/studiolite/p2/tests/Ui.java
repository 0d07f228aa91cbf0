package org.talend.studiolite.p2.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives the workbench from the test thread of an {@link InFramework.Workbench} class: runs code on the UI thread,
 * waits for shells and finds their controls.
 */
public final class Ui {

    private Ui() {
    }

    public static Display display() {
        return Display.getDefault();
    }

    /** Runs the code on the UI thread and returns its result; its exception is thrown here. */
    public static <T> T sync(Callable<T> code) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        display().syncExec(() -> {
            try {
                result.set(code.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Starts the code on the UI thread without waiting, for code that opens a modal dialog. */
    public static void async(Runnable code) {
        display().asyncExec(code);
    }

    /** Waits up to the timeout for a visible shell whose text matches. */
    public static Shell waitForShell(Predicate<String> title, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Shell shell = sync(() -> {
                for (Shell s : display().getShells()) {
                    if (s.isVisible() && title.test(s.getText())) {
                        return s;
                    }
                }
                return null;
            });
            if (shell != null) {
                return shell;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No shell appeared within " + timeoutMillis + " ms");
    }

    /** The controls of the given type under the parent, in tree order; call on the UI thread. */
    public static <T extends Control> List<T> find(Composite parent, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        for (Control c : parent.getChildren()) {
            if (type.isInstance(c) && filter.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            if (c instanceof Composite) {
                found.addAll(find((Composite) c, type, filter));
            }
        }
        return found;
    }

    /** Presses the button with this label in the shell. */
    public static void press(Shell shell, String label) throws Exception {
        sync(() -> {
            List<Button> buttons = find(shell, Button.class, b -> label.equals(b.getText().replace("&", "")));
            if (buttons.isEmpty()) {
                throw new AssertionError("No button " + label + " in " + shell.getText());
            }
            Button b = buttons.get(0);
            b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
            return null;
        });
    }
}
