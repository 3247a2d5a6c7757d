/*
 * Keeps its own copy of the given Vector as the focus order, so later changes to the caller's
 * Vector have no effect. Next and previous wrap around the ends, first and default both return
 * element 0, and the focus cycle root argument is ignored.
 */
package melbetix.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Vector;

/**
 * Moves the focus through the given components in their order, cycling.
 */
public class CTFocusTraversalPolicy extends FocusTraversalPolicy {

    private final Vector<Component> order;

    public CTFocusTraversalPolicy(Vector order) {
        this.order = new Vector<Component>(order);
    }

    @Override
    public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
        // A component not in the list has index -1, so focus moves to element 0, and after the
        // last element the modulo wraps to 0. An empty order throws ArithmeticException here.
        int idx = (order.indexOf(aComponent) + 1) % order.size();
        return order.get(idx);
    }

    @Override
    public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
        int idx = order.indexOf(aComponent) - 1;
        // Stepping back from the first element wraps to the last, and so does a component not in
        // the list, since its index becomes -2.
        if (idx < 0) {
            idx = order.size() - 1;
        }
        return order.get(idx);
    }

    @Override
    public Component getDefaultComponent(Container focusCycleRoot) {
        return order.get(0);
    }

    @Override
    public Component getLastComponent(Container focusCycleRoot) {
        return order.lastElement();
    }

    @Override
    public Component getFirstComponent(Container focusCycleRoot) {
        return order.get(0);
    }
}
