/*
 * Shows the actual (Ist) stock by fixing the shared Soll/Ist fragment to AufnahmeActivity.IST.
 */
package de.ixnovo.kaidroid.inventur.fragments;

import de.ixnovo.kaidroid.inventur.activities.AufnahmeActivity;

/**
 * Das Fragment für "Ist".
 */
public class BestandIstFragment extends BestandSollIstFragment {
    public BestandIstFragment() {
        super(AufnahmeActivity.IST);
    }
}
