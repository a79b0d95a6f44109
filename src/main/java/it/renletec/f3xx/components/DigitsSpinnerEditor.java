/*
 * A spinner number editor whose display pattern is either recomputed from the current value and a
 * digit count on each state change, or held at a fixed pattern. setDigits and setFormat switch
 * between the two modes, and both go through applyPattern.
 */
package it.renletec.f3xx.components;

import it.renletec.fls.Rounding;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;

/**
 * Number editor paired with SpinnerDigitsModel: in digits mode the display pattern follows the
 * value (Rounding.digitsToFormat), in pattern mode it is fixed.
 */
public class DigitsSpinnerEditor extends JSpinner.NumberEditor {
	private static final long serialVersionUID = 1L;
	private int digits;
	private boolean digitsMode;

	public DigitsSpinnerEditor(JSpinner spinner, int digits) {
		super(spinner, Rounding.digitsToFormat(((Number) spinner.getValue()).doubleValue(), digits));
		this.digits = digits;
		digitsMode = true;
	}

	public DigitsSpinnerEditor(JSpinner spinner, String pattern) {
		super(spinner, pattern);
		digitsMode = false;
	}

	public void setDigits(int digits) {
		this.digits = digits;
		digitsMode = true;
		applyPattern(Rounding.digitsToFormat(((Number) getSpinner().getValue()).doubleValue(), digits));
	}

	public void setFormat(String pattern) {
		digitsMode = false;
		applyPattern(pattern);
	}

	private void applyPattern(String pattern) {
		// Comparing first means an unchanged pattern does not reset the text field on every
		// change. After a real change the value is set again so the field redraws it in the new
		// pattern.
		if (!pattern.equals(getFormat().toPattern())) {
			getFormat().applyPattern(pattern);
			getTextField().setValue(getSpinner().getValue());
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (digitsMode)
			applyPattern(Rounding.digitsToFormat(((Number) getSpinner().getValue()).doubleValue(), digits));
		super.stateChanged(e);
	}
}
