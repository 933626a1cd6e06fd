/*
 * Lazily creates one shared instance whose storeUrl the resource-error dialog opens.
 */
package app.res;

public class AppInfo {

	private static AppInfo instance;
	public String storeUrl;

	public static synchronized AppInfo getInstance() {
		if (instance == null)
			instance = new AppInfo();
		return instance;
	}
}
