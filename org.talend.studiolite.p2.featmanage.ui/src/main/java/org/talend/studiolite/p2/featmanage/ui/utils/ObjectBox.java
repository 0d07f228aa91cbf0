/*
 * Mutable public holder for a single value of type T.
 */
package org.talend.studiolite.p2.featmanage.ui.utils;

public class ObjectBox<T> {

    public T value;

}
