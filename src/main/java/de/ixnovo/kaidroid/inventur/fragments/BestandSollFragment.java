/*
 * Shows the target (Soll) stock by fixing the shared Soll/Ist fragment to AufnahmeActivity.SOLL.
 */
package de.ixnovo.kaidroid.inventur.fragments;

import de.ixnovo.kaidroid.inventur.activities.AufnahmeActivity;

/**
 * Das Fragment für "Soll".
 */
public class BestandSollFragment extends BestandSollIstFragment {

    public BestandSollFragment() {
        super(AufnahmeActivity.SOLL);
    }
}
