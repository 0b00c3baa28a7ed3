/*
 * Empty subclass of BaseActivity that adds no behaviour of its own.
 */
package arx.net.dranevex.utils;

import arx.net.dranevex.ui.BaseActivity;

public class FakeHome extends BaseActivity {
}
