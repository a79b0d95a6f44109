/*
 * Called after a successful Rass mode switch, new mode first, old second.
 */
package it.renletec.fls.rass;

public interface RassModeListener {
    public void rassModeChanged( Object sender, Rass.RassMode mode, Rass.RassMode oldMode );
}
