/*
 * Base SWT composite for forms that show IFeatureUIModel objects in a one-column JFace tree. It
 * holds a FormRuntimeData that subclasses read while building their widgets, and it supplies the
 * spacing values they use for layout. It also provides three viewer helpers: a label provider that
 * also creates the single header column, a content provider that turns a Collection input into
 * root rows and can optionally expose children, and a check-state provider that mirrors each
 * model's checked flag. The subclasses here create a viewer, call initColumns, set the providers,
 * and later pass a list through setInput.
 */
package org.talend.studiolite.p2.featmanage.ui.form;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studiolite.p2.featmanage.i18n.Messages;

public abstract class AbsFeatureListForm extends Composite {
    /**
     * Assigned in the constructor before any subclass code runs, because subclass constructors
     * read it right after super() to fill their description label.
     */
    private FormRuntimeData runtimeData;

    public AbsFeatureListForm(Composite parent, FormRuntimeData runtimeData, int style) {
        super(parent, style);
        this.runtimeData = runtimeData;
    }

    public FormRuntimeData getRuntimeData() {
        return runtimeData;
    }

    public void setRuntimeData(FormRuntimeData runtimeData) {
        this.runtimeData = runtimeData;
    }

    /**
     * Horizontal gap in pixels (5) that subclasses leave between the tree and the side buttons;
     * subclasses may override it.
     */
    protected int getHorizonAlign() {
        return 5;
    }

    /**
     * Vertical gap in pixels (10) that subclasses leave between the description label and the
     * tree.
     */
    protected int getVerticalAlign() {
        return 10;
    }

    protected class FeatureLabelProvider implements ITableLabelProvider {

        /**
         * Adds the single column at index 0, which getColumnText fills, and makes the header
         * visible; the column is fixed at 450 pixels wide.
         */
        public void initColumns(TreeViewer featTreeViewer) {
            TreeViewerColumn featureColumn = new TreeViewerColumn(featTreeViewer, SWT.None);
            featTreeViewer.getTree().setHeaderVisible(true);
            featureColumn.getColumn().setWidth(450);
            featureColumn.getColumn().setText(Messages.getString("AbsFeatureListForm.column.feat"));
        }

        @Override
        public void addListener(ILabelProviderListener listener) {
        }

        @Override
        public void dispose() {
        }

        @Override
        public boolean isLabelProperty(Object element, String property) {
            // Returning false means no property-based update ever relabels an element.
            return false;
        }

        @Override
        public void removeListener(ILabelProviderListener listener) {
        }

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            // Only column 0 of an IFeatureUIModel row gets text; any other element or column gets
            // null text.
            if (element instanceof IFeatureUIModel && columnIndex == 0) {
                return ((IFeatureUIModel) element).getDisplayLabel();
            }
            return null;
        }

    }

    protected class FeaturesContentProvider implements ITreeContentProvider {
        /**
         * When false the tree is flat: getChildren and hasChildren report no children even if the
         * models have them.
         */
        private boolean showChild = false;

        public FeaturesContentProvider(boolean showChild) {
            this.showChild = showChild;
        }

        public Object[] getElements(Object inputElement) {
            // A List of two models gives two root rows; a non-Collection input is reported through
            // ExceptionHandler and yields null, while a null input yields null without a report.
            if (inputElement instanceof Collection<?>) {
                return ((Collection<?>) inputElement).toArray();
            } else {
                if (inputElement != null) {
                    ExceptionHandler.process(new Exception("Unknown input: " + inputElement)); //$NON-NLS-1$
                }
            }
            return null;
        }

        public Object[] getChildren(Object parentElement) {
            if (!showChild) {
                return null;
            }
            if (parentElement instanceof IFeatureUIModel) {
                List<IFeatureUIModel> children = ((IFeatureUIModel) parentElement).getChildren();
                if (children != null) {
                    return children.toArray();
                }
            }
            return null;
        }

        public Object getParent(Object element) {
            if (element instanceof IFeatureUIModel) {
                // The parent is returned whether or not showChild is set.
                return ((IFeatureUIModel) element).getParent();
            }
            return null;
        }

        public boolean hasChildren(Object element) {
            // Kept in step with getChildren, so that a model with a null or empty child list never
            // shows an expand arrow.
            if (!showChild) {
                return false;
            }
            if (element instanceof IFeatureUIModel) {
                List<IFeatureUIModel> children = ((IFeatureUIModel) element).getChildren();
                if (children != null) {
                    return !children.isEmpty();
                }
            }
            return false;
        }

    }

    protected class FeaturesCheckProvider implements ICheckStateProvider {

        @Override
        public boolean isChecked(Object element) {
            // The check state comes only from the model's isChecked flag; nothing in this provider
            // writes the viewer's check changes back to the model.
            if (element instanceof IFeatureUIModel) {
                return ((IFeatureUIModel) element).isChecked();
            }
            return false;
        }

        @Override
        public boolean isGrayed(Object element) {
            // Rows are never shown half-checked.
            return false;
        }

    }
}
