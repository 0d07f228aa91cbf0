package org.talend.studiolite.p2.tests;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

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

    /** Runs the code on the UI thread and returns its result; its exception or error (a failed assert) is thrown here. */
    public static <T> T sync(Callable<T> code) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        display().syncExec(() -> {
            try {
                result.set(code.call());
            } catch (Exception | Error e) {
                error.set(e);
            }
        });
        if (error.get() instanceof Error) {
            throw (Error) error.get();
        } else if (error.get() != null) {
            throw (Exception) error.get();
        }
        return result.get();
    }

    /** Starts the code on the UI thread without waiting, for code that opens a modal dialog. */
    public static void async(Runnable code) {
        display().asyncExec(code);
    }

    /** Runs the probe on the UI thread until it gives a value that is not null, up to the timeout, and returns it. */
    public static <T> T waitFor(String what, Callable<T> probe, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            T found = sync(probe);
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(what + " not seen within " + timeoutMillis + " ms");
    }

    /**
     * Expands every item of the tree as a click on its arrow does (a viewer then fetches the children) and returns
     * the items shown so far by their path of texts, such as "Data/Files/x"; call on the UI thread.
     */
    public static Map<String, TreeItem> expandAll(Tree tree) {
        Map<String, TreeItem> items = new LinkedHashMap<>();
        expand(tree, tree.getItems(), "", items);
        return items;
    }

    private static void expand(Tree tree, TreeItem[] level, String prefix, Map<String, TreeItem> items) {
        for (TreeItem item : level) {
            String path = prefix + item.getText();
            items.put(path, item);
            if (item.getItemCount() > 0 && !item.getExpanded()) {
                Event e = new Event();
                e.item = item;
                tree.notifyListeners(SWT.Expand, e);
                item.setExpanded(true);
            }
            expand(tree, item.getItems(), path + "/", items);
        }
    }

    /** Checks or unchecks the item as a click on its box does; call on the UI thread. */
    public static void check(TreeItem item, boolean checked) {
        item.setChecked(checked);
        Event e = new Event();
        e.item = item;
        e.detail = SWT.CHECK;
        item.getParent().notifyListeners(SWT.Selection, e);
    }

    /**
     * Waits up to the timeout for a job of this name to be scheduled, then cancels it, or waits for its end when it
     * already runs. For the update check that the startup task schedules 5 s after the start, which would otherwise
     * meet the update sites the tests set meanwhile.
     */
    public static void cancelJob(String name, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (Job job : Job.getJobManager().find(null)) {
                if (name.equals(job.getName())) {
                    if (!job.cancel()) {
                        job.join();
                    }
                    return;
                }
            }
            Thread.sleep(100);
        }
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
        List<String> shown = sync(() -> {
            List<String> texts = new ArrayList<>();
            for (Shell s : display().getShells()) {
                texts.add(s.getText() + (s.isVisible() ? "" : " (hidden)"));
            }
            return texts;
        });
        throw new AssertionError("No shell appeared within " + timeoutMillis + " ms; shells: " + shown);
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

    /**
     * Presses the button (or selects the radio button) with this label in the shell, without waiting for what it
     * does (which may open a modal dialog).
     */
    public static void press(Shell shell, String label) throws Exception {
        Button b = sync(() -> {
            List<Button> buttons = find(shell, Button.class, c -> label.equals(c.getText().replace("&", "")));
            if (buttons.isEmpty()) {
                throw new AssertionError("No button " + label + " in " + shell.getText());
            }
            return buttons.get(0);
        });
        async(() -> {
            if ((b.getStyle() & SWT.RADIO) != 0) {
                b.setSelection(true);
            }
            b.notifyListeners(SWT.Selection, new Event());
        });
    }
}
