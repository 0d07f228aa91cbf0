/*
 * Form where the user picks feature models by checking rows in a flat checkbox tree, with two
 * image buttons at the right that check or uncheck every root row. Each check change, whether from
 * clicking a row or from a button, ends in refreshWizard, which notifies the single optional
 * OnSelectionChangedListener. getSelections reads the checked rows back from the viewer, not from
 * the models' flags. The two button images are created on demand and released by a dispose
 * listener that the constructor registers after the widgets are built.
 */
package org.talend.studiolite.p2.featmanage.ui.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studiolite.p2.featmanage.i18n.Messages;

public class FeatureSelectionForm extends AbsFeatureListForm {

    /**
     * Resolved relative to this class by ImageDescriptor.createFromFile.
     */
    private static final String PATH_IMAGE_ALL = "/resources/images/all.png";

    private static final String PATH_IMAGE_NONE = "/resources/images/none.png";

    private CheckboxTreeViewer featTreeViewer;

    private Button allBtn;

    private Button noneBtn;

    private Image imageAll;

    private Image imageNone;

    /**
     * Null until setSelectionChangedListener is called; refreshWizard skips the notification while
     * it is null.
     */
    private OnSelectionChangedListener selectionChangedListener;

    public FeatureSelectionForm(Composite parent, FormRuntimeData runtimeData, int style) {
        super(parent, runtimeData, style);
        init(this);
        // A dispose listener also runs when the form goes with its parent, which doesn't call
        // dispose().
        addDisposeListener(e -> disposeImages());
    }

    private void init(Composite parent) {
        Composite panel = parent;
        FormLayout panelLayout = new FormLayout();
        panelLayout.marginWidth = 5;
        panelLayout.marginHeight = 5;
        panel.setLayout(panelLayout);

        int horizonAlign = getHorizonAlign();
        int verticalAlign = getVerticalAlign();

        Label descLabel = new Label(panel, SWT.None);
        // All controls are created before any layout data is set, because the tree's FormData
        // attaches to allBtn, which must already exist.
        featTreeViewer = new CheckboxTreeViewer(panel, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        allBtn = new Button(parent, SWT.PUSH);
        allBtn.setImage(getImageAll());
        allBtn.setToolTipText(Messages.getString("FeatureSelectionForm.allBtn.tooltip"));
        noneBtn = new Button(parent, SWT.PUSH);
        noneBtn.setImage(getImageNone());
        noneBtn.setToolTipText(Messages.getString("FeatureSelectionForm.noneBtn.tooltip"));
        FormData fd = new FormData();
        fd.left = new FormAttachment(0, 0);
        fd.right = new FormAttachment(100, 0);
        fd.top = new FormAttachment(0, 0);
        descLabel.setLayoutData(fd);
        descLabel.setText(getRuntimeData().getDesc());

        fd = new FormData();
        fd.left = new FormAttachment(0, 0);
        // The tree's right edge stops horizonAlign pixels (5 by default) left of the buttons,
        // leaving room for the button column.
        fd.right = new FormAttachment(allBtn, -1 * horizonAlign, SWT.LEFT);
        fd.top = new FormAttachment(descLabel, verticalAlign, SWT.BOTTOM);
        fd.bottom = new FormAttachment(100, 0);
        featTreeViewer.getControl().setLayoutData(fd);
        featTreeViewer.getTree().setLinesVisible(true);
        FeatureLabelProvider labelProvider = new FeatureLabelProvider();
        labelProvider.initColumns(featTreeViewer);
        featTreeViewer.setLabelProvider(labelProvider);
        // false keeps the list flat, so only root rows are shown and can be checked.
        featTreeViewer.setContentProvider(new FeaturesContentProvider(false));
        featTreeViewer.setCheckStateProvider(new FeaturesCheckProvider());

        fd = new FormData();
        // The button column's top lines up with the tree's top; noneBtn sits 5 pixels below allBtn
        // and takes allBtn's left and right edges, so both buttons share one width.
        fd.top = new FormAttachment(featTreeViewer.getControl(), 0, SWT.TOP);
        fd.right = new FormAttachment(100, 0);
        allBtn.setLayoutData(fd);
        fd = new FormData();
        fd.top = new FormAttachment(allBtn, 5, SWT.BOTTOM);
        fd.left = new FormAttachment(allBtn, 0, SWT.LEFT);
        fd.right = new FormAttachment(allBtn, 0, SWT.RIGHT);
        noneBtn.setLayoutData(fd);

        addListeners();
    }

    private void addListeners() {
        featTreeViewer.addCheckStateListener(new ICheckStateListener() {

            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                refreshWizard();
            }
        });
        allBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Object input = featTreeViewer.getInput();
                Object[] elems = null;
                // A non-Collection input is wrapped as a single element, so the loop below still
                // has something to iterate.
                if (input instanceof Collection<?>) {
                    elems = ((Collection<?>) input).toArray();
                } else {
                    elems = new Object[] { input };
                }
                // setCheckedElements replaces the checked set with exactly these roots;
                // setSubtreeChecked then covers descendants, of which the flat content provider
                // exposes none.
                featTreeViewer.setCheckedElements(elems);
                for (Object elem : elems) {
                    featTreeViewer.setSubtreeChecked(elem, true);
                }
                refreshWizard();
            }
        });
        noneBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Object input = featTreeViewer.getInput();
                Object[] elems = null;
                if (input instanceof Collection<?>) {
                    elems = ((Collection<?>) input).toArray();
                } else {
                    elems = new Object[] { input };
                }
                // Clears every check first, then unchecks each root's subtree.
                featTreeViewer.setCheckedElements(new Object[0]);
                for (Object elem : elems) {
                    featTreeViewer.setSubtreeChecked(elem, false);
                }
                refreshWizard();
            }
        });
    }

    private void refreshWizard() {
        // Runs after row clicks and after both buttons, so the listener always sees the latest
        // state through getSelections.
        if (selectionChangedListener != null) {
            selectionChangedListener.onSelectionChanged();
        }
    }

    public void setInput(List<IFeatureUIModel> input) {
        featTreeViewer.setInput(input);
    }

    public List<IFeatureUIModel> getSelections() {
        // Because this reads the viewer's check state, rows checked in the UI are returned even
        // though the models' isChecked flags are not updated; the cast throws ClassCastException
        // if any input element is not an IFeatureUIModel.
        Object[] selArr = featTreeViewer.getCheckedElements();
        List<IFeatureUIModel> result = new ArrayList<>(selArr.length);
        for (Object obj : selArr) {
            result.add((IFeatureUIModel) obj);
        }
        return result;
    }

    /**
     * Created lazily and recreated if it was disposed. This form owns the image and releases it when
     * it is disposed.
     */
    private Image getImageAll() {
        if (imageAll == null || imageAll.isDisposed()) {
            ImageDescriptor imgDesc = ImageDescriptor.createFromFile(getClass(), PATH_IMAGE_ALL);
            imageAll = imgDesc.createImage();
        }
        return imageAll;
    }

    private Image getImageNone() {
        // Uses the same lazy, recreate-if-disposed scheme as getImageAll.
        if (imageNone == null || imageNone.isDisposed()) {
            ImageDescriptor imgDesc = ImageDescriptor.createFromFile(getClass(), PATH_IMAGE_NONE);
            imageNone = imgDesc.createImage();
        }
        return imageNone;
    }

    private void disposeImages() {
        // Each image is disposed in its own try, so a failure on the first still lets the second
        // be released; errors go to ExceptionHandler.
        try {
            if (imageAll != null && !imageAll.isDisposed()) {
                imageAll.dispose();
            }
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
        try {
            if (imageNone != null && !imageNone.isDisposed()) {
                imageNone.dispose();
            }
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Sets the selectionChangedListener.
     * 
     * @param listener the selectionChangedListener to set
     */
    public void setSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }

    /**
     * Callback type whose onSelectionChanged takes no arguments; the new state is read through
     * getSelections.
     */
    public static abstract class OnSelectionChangedListener {

        public abstract void onSelectionChanged();

    }

}
