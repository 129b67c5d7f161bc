/*
 * Called with the dialog and true when its primary button was chosen.
 */
package com.norderia.torvoDor.carlocator;

/**
 * Callback on selection of an option in ChoiceDialog
 */

public interface ChoiceListener {
    public void onChoice(ChoiceDialog dialog, boolean primary);
}
