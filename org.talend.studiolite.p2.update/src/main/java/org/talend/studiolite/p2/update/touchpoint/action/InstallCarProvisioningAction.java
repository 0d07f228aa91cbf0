/*
 * Defines a p2 provisioning action whose execute does no work; its undo passes an exception
 * stating that uninstallation is not supported to ExceptionHandler.
 */
package org.talend.studiolite.p2.update.touchpoint.action;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.talend.commons.exception.ExceptionHandler;

public class InstallCarProvisioningAction extends ProvisioningAction {

    @Override
    public IStatus execute(Map<String, Object> parameters) {
        return null;
    }

    @Override
    public IStatus undo(Map<String, Object> parameters) {
        ExceptionHandler.process(new Exception("Uninstallation is not supported"));
        return null;
    }

}
