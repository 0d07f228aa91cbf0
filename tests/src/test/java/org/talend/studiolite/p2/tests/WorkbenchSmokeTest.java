package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.commands.Command;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InFramework.class)
@InFramework.Workbench
public class WorkbenchSmokeTest {
    @Test
    public void windowIsOpen() throws Exception {
        assertTrue(PlatformUI.isWorkbenchRunning());
        assertNotNull(Ui.sync(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
        Command c = Ui.sync(() -> PlatformUI.getWorkbench().getService(ICommandService.class).getCommand("host.stubs.commands.featureManager"));
        assertTrue(c.isDefined());
    }
}
