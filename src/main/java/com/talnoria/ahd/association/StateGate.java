/*
 * Holds the states that are currently allowed and a single pending state that is set once and
 * wakes one waiting thread.
 */
package com.talnoria.ahd.association;

final class StateGate
{
    private AssociationState[] allowedStates = new AssociationState[0];
    private AssociationState pendingState;

    boolean isAllowed(AssociationState state) {
        // DISCONNECTED passes even while the allowed list is empty.
        if (state == AssociationState.DISCONNECTED) {
            return true;
        }
        for (int n = 0; n < allowedStates.length; ++n) {
            if (allowedStates[n] != state) {
                continue;
            }
            return true;
        }
        return false;
    }

    synchronized void complete(AssociationState state) {
        // A second completion throws while a state is still pending; notify needs the lock that
        // synchronized holds.
        if (pendingState != null) {
            throw new IllegalStateException();
        }
        pendingState = state;
        this.notify();
    }
}
