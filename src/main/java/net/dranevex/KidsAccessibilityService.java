package net.dranevex;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service, which the parent switches on in the system settings before
 * kids mode starts (PhoneUtils.isAccessibilityServiceEnabled, AccessibilityMessageActivity).
 */
public class KidsAccessibilityService extends AccessibilityService {

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
	}

	@Override
	public void onInterrupt() {
	}
}
