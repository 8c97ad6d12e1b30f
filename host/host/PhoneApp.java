/*
 * The app as the phone starts it under Robolectric: the phone's part first, then the app's own
 * onCreate, unchanged.
 */
package host;

import com.philips.projectors.remotecontrol.App;

public class PhoneApp extends App {

	@Override
	public void onCreate() {
		try {
			Phone.prepare(this);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
