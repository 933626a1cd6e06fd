/*
 * Picks one dpi value and a pixel flag for the current device, once, when the singleton is first
 * created. detectDpi matches Build.MODEL, and for a few entries Build.MANUFACTURER, against a
 * fixed table of models; when nothing matches it derives a value from the display metrics. getDpi
 * and isPixelDevice then return the stored results without detecting again.
 */
package app.ui;

import android.content.Context;

import kit.android.AppContext;
import core.android.platform.utils.DisplayUtils;

public class DeviceDensity {

	private int dpi = -1;
	private int fallbackDpi = -1;
	private boolean pixelDevice = false;

	private static DeviceDensity instance;

	public static synchronized DeviceDensity getInstance() {
		if (instance == null)
			instance = new DeviceDensity();

		return instance;
	}

	/**
	 * Detection runs in the constructor, so the values are fixed for the life of the process.
	 */
	private DeviceDensity() {
		detectDpi();
	}

	/**
	 * Each check is a separate if, so when several match, the last one wins; models that match
	 * only on name ignore the manufacturer.
	 */
	private int detectDpi() {
		String name = android.os.Build.MODEL;
		String manufacturer = android.os.Build.MANUFACTURER;
		boolean pixel = false;
		int dpi = -1;

		if ("HTC Incredible S".equals(name)) {
			dpi = 78;
			pixel = true;
		}

		if ("HTC One X".equals(name)) {
			dpi = 110;
			pixel = true;
		}

		if ("HTC One_M8".equals(name)) {
			dpi = 310;
			pixel = true;
		}

		if ("ME173X".equals(name)) {
			dpi = 130;
		}

		if ("SPH-M820-BST".equals(name)) {
			dpi = 80;
			pixel = true;
		}

		if ("SPH-L720".equals(name)) {
			dpi = 170;
			pixel = true;
		}

		if ("SM-A510".equals(name)) {
			dpi = 270;
		}

		if ("SM-G930F".equals(name)) {
			dpi = 460;
		}

		if ("SM-P601".equals(name)) {
			dpi = 60;
		}

		if ("SM-N900".equals(name) || "SM-N900A".equals(name)) {
			dpi = 400;
		}

		if ("SM-N910F".equals(name)) {
			dpi = 520;
		}

		if ("SM-N9005".equals(name)) {
			dpi = 320;
		}

		if ("SM-S890L".equals(name)) {
			dpi = 130;
		}

		if ("SM-T705".equals(name)) {
			dpi = 175;
		}

		if ("C5170".equals(name) || "C5155".equals(name)) {
			dpi = 66;
		}

		if ("\u04216603".equals(name)) {
			dpi = 340;
		}

		if("GT-I9190".equalsIgnoreCase(name)) {
			dpi = 150;
		}

		// Matches every model name that holds "GT-I930", such as "GT-I9300".
		if(name.indexOf("GT-I930") != -1) {
			dpi = 210;
		}

		if("GT-I9505".equalsIgnoreCase(name)) {
			dpi = 290;
		}

		if("GT-N7000".equalsIgnoreCase(name)) {
			dpi = 200;
		}

		if("GT-N7100".equalsIgnoreCase(name)) {
			dpi = 170;
		}

		if ("IQ238".equals(name)) {
			dpi = 90;
			pixel = true;
		}

		if ("M1".equals(name) && "HT".equals(manufacturer)) {
			dpi = 90;
		}

		if ("ALCATEL ONE TOUCH 7047D".equals(name) && "TCT".equals(manufacturer)) {
			dpi = 100;
		}

		if ("Philips W3500".equals(name) && "Philips".equals(manufacturer)) {
			dpi = 100;
		}

		if ("K01A".equals(name) && "asus".equals(manufacturer)) {
			dpi = 120;
		}

		if ("MT13".equals(name)) {
			dpi = 190;
		}

		if ("Lenovo K900_ROW".equalsIgnoreCase(name)) {
			dpi = 260;
		}

		if ("Lenovo A7000-a".equalsIgnoreCase(name)) {
			dpi = 200;
		}

		if ("A1-840FHD".equals(name)) {
			dpi = 285;
		}

		if ("D6653".equals(name)) {
			dpi = 105;
		}

		if ("D6503".equals(name)) {
			dpi = 420;
		}

		if ("ZTE V807".equals(name)) {
			dpi = 70;
		}

		if ("LG-D802".equals(name)) {
			dpi = 400;
		}

		if ("7043K".equals(name)) {
			dpi = 100;
		}

		if ("M353".equals(name)) {
			dpi = 200;
		}

		// Pixel XL is tested first because the startsWith branch would also match it; every other
		// name starting with Pixel gets 400.
		if (name.equals("Pixel XL")) {
			dpi = 470;
			pixel = true;
		} else if (name.equals("Pixel") || name.startsWith("Pixel")) {
			dpi = 400;
			pixel = true;
		}

		if ("Android SDK built for x86".equals(name)) {
			dpi = 400;
			pixel = true;
		}

		if ("Nexus 5".equals(name)) {
			dpi = 460;
		}

		// Fallback needs AppContext's app to be set: half the screen's densityDpi, truncated, plus
		// the navigation bar height when there is one; e.g. densityDpi 420 gives 210 before that
		// addition.
		if (dpi == -1) {
			Context context = AppContext.getApp().getContext();
			dpi = (int)(context.getResources().getDisplayMetrics().densityDpi * 0.5f);
			if (DisplayUtils.hasNavigationBar(context)) dpi += DisplayUtils.getNavigationBarHeight(context);
		}

		this.dpi = dpi;
		this.fallbackDpi = dpi;
		this.pixelDevice = pixel;

		return dpi;
	}

	public int getDpi() {
		return dpi;
	}

	public boolean isPixelDevice() {
		return pixelDevice;
	}
}
