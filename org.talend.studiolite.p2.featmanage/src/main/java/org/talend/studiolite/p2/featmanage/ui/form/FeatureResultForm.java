/*
 * Read-only form that shows a description line above a tree of feature models, with child models
 * expandable. A FormLayout places the label across the top and lets the tree fill the space below
 * it. Callers pass the rows to show through setInput after construction.
 */
package org.talend.studiolite.p2.featmanage.ui.form;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FeatureResultForm extends AbsFeatureListForm {

    private TreeViewer featTreeViewer;

    public FeatureResultForm(Composite parent, FormRuntimeData runtimeData, int style) {
        super(parent, runtimeData, style);
        init(this);
    }

    private void init(Composite parent) {
        Composite panel = parent;
        FormLayout panelLayout = new FormLayout();
        panelLayout.marginWidth = 5;
        panelLayout.marginHeight = 5;
        panel.setLayout(panelLayout);

        int verticalAlign = getVerticalAlign();

        Label descLabel = new Label(panel, SWT.None);
        FormData fd = new FormData();
        fd.left = new FormAttachment(0, 0);
        fd.right = new FormAttachment(100, 0);
        fd.top = new FormAttachment(0, 0);
        descLabel.setLayoutData(fd);
        // The runtime data must be set at construction, because the description is read here.
        descLabel.setText(getRuntimeData().getDesc());

        featTreeViewer = new TreeViewer(panel, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        fd = new FormData();
        fd.left = new FormAttachment(0, 0);
        fd.right = new FormAttachment(100, 0);
        // The tree starts getVerticalAlign() pixels (10 by default) below the label and stretches
        // to the bottom edge and to both sides.
        fd.top = new FormAttachment(descLabel, verticalAlign, SWT.BOTTOM);
        fd.bottom = new FormAttachment(100, 0);
        featTreeViewer.getControl().setLayoutData(fd);
        featTreeViewer.getTree().setLinesVisible(true);
        FeatureLabelProvider labelProvider = new FeatureLabelProvider();
        labelProvider.initColumns(featTreeViewer);
        featTreeViewer.setLabelProvider(labelProvider);
        // true makes child models expandable, unlike the flat list in the selection form.
        featTreeViewer.setContentProvider(new FeaturesContentProvider(true));

    }

    /**
     * Replaces the tree's rows; each list element becomes a root row.
     */
    public void setInput(List<IFeatureUIModel> input) {
        featTreeViewer.setInput(input);
    }

}
