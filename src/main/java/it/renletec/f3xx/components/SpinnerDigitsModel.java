/*
 * Number spinner model with two step modes. One mode uses a fixed step size. The other derives the
 * step from the current value and a digit count through Rounding.digitsToPrecision, and recomputes
 * it on every setValue.
 */
package it.renletec.f3xx.components;

import it.renletec.fls.Rounding;

import javax.swing.SpinnerNumberModel;

public class SpinnerDigitsModel extends SpinnerNumberModel {
	private static final long serialVersionUID = 1L;
	private int digits = 0;
	private boolean digitsMode;

	public SpinnerDigitsModel() {
	}

	@SuppressWarnings("unchecked")
	public SpinnerDigitsModel(Number value, Comparable minimum, Comparable maximum, int digits) {
		super(value, minimum, maximum, Rounding.digitsToPrecision(value.doubleValue(), digits));
		digitsMode = true;
		this.digits = digits;
	}

	@SuppressWarnings("unchecked")
	public SpinnerDigitsModel(Number value, Comparable minimum, Comparable maximum, Number stepSize) {
		super(value, minimum, maximum, stepSize);
		digitsMode = false;
	}

	/**
	 * Overloads are chosen by the last argument: (1.0, 0.0, 10.0, 2) selects this digit form,
	 * while (1.0, 0.0, 10.0, 0.5f) selects the fixed-step form.
	 */
	public SpinnerDigitsModel(double value, double minimum, double maximum, int digits) {
		this(Double.valueOf(value), Double.valueOf(minimum), Double.valueOf(maximum), digits);
	}

	public SpinnerDigitsModel(double value, double minimum, double maximum, float stepSize) {
		this(Double.valueOf(value), Double.valueOf(minimum), Double.valueOf(maximum), Double.valueOf(stepSize));
	}

	public int getDigits() {
		return digits;
	}

	public void setDigits(int digits) {
		this.digits = digits;
		digitsMode = true;
		// The step is not recomputed here; it only changes on the next setValue.
		fireStateChanged();
	}

	public boolean isDigitsMode() {
		return digitsMode;
	}

	public void setStepSize(Number stepSize) {
		// Fixed mode is set before the superclass fires its change event, so listeners already see
		// it.
		digitsMode = false;
		super.setStepSize(stepSize);
	}

	@Override
	public void setValue(Object value) {
		if (digitsMode) {
			// In digit mode the value must be a Number, and the step is updated before the value
			// is stored.
			super.setStepSize(Rounding.digitsToPrecision(((Number) value).doubleValue(), digits));
		}
		super.setValue(value);
	}

}
