/*
 * Converts lengths, distances and weights between metric and imperial units and returns each
 * result as text with at most two decimal places. The "#.##" pattern drops trailing zeros and uses
 * the default locale's decimal separator. Each static method stands alone, and all but the
 * feet-to-centimetre one return "0" directly for a zero input.
 */
package com.velnelio.max.until;

import java.text.DecimalFormat;

public class ChangeUnit {

	public static String changeCmtoFt(Double cm) {
		String ft;
		// Comparing the boxed Double with 0 unboxes it, so a null argument throws
		// NullPointerException.
		if (cm != 0) {
			// For example, 100 cm times 0.0328084 gives 3.28084, which is formatted as "3.28".
			double feet = cm * 0.0328084;
			DecimalFormat df = new DecimalFormat("#.##");
			ft = df.format(feet);
		} else {
			ft = "0";
		}
		return ft;
	}

	public static String changeFttoCm(Double ft) {
		// There is no zero branch here, but 0 still formats as "0". For example, 1 ft divided by
		// 0.0328084 gives about 30.47999, formatted as "30.48".
		return new DecimalFormat("#.##").format(ft / 0.0328084);
	}
	
	public static String changeIntoCm(Double in) {
		String f;
		if (in != 0) {
			double centimetres = in / 0.3937;
			DecimalFormat df = new DecimalFormat("#.##");
			f = df.format(centimetres);
		} else {
			f = "0";
		}
		return f;
	}

	public static String changeCmtoIn(Double cm) {
		String f;
		if (cm != 0) {
			double inches = cm * 0.3937;
			DecimalFormat df = new DecimalFormat("#.##");
			f = df.format(inches);
		} else {
			f = "0";
		}
		return f;
	}
	
	
	public static String changeKmtoMi(Double km) {
		String f;
		if (km != 0) {
			double miles = km * 0.6213712;
			DecimalFormat df = new DecimalFormat("#.##");
			f = df.format(miles);
		} else {
			f = "0";
		}
		return f;
	}
	
	
	public static String changeMitoKm(Double mi) {
		String f;
		if (mi != 0) {
			// Dividing by the km-to-mile factor inverts it, so 1 mi gives 1.609344, formatted as
			// "1.61".
			double kilometres = mi / 0.6213712;
			DecimalFormat df = new DecimalFormat("#.##");
			f = df.format(kilometres);
		} else {
			f = "0";
		}
		return f;
	}

	public static String changeKgtoLb(Double kg) {
		String f;
		if (kg != 0) {
			double lb = kg * 2.2046226;
			DecimalFormat df = new DecimalFormat("#.##");
			f = df.format(lb);
		} else {
			f = "0";
		}
		return f;
	}

	public static String changeLbtoKg(Double Lb) {

		String kg;
		if (Lb != 0) {
			double kilograms = Lb / 2.2046226;
			DecimalFormat df = new DecimalFormat("#.##");
			kg = df.format(kilograms);
		} else {
			kg = "0";
		}
		return kg;
	}
}
