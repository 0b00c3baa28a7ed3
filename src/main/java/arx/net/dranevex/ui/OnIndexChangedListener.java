/*
 * Single-method callback that notifies an implementer of a new integer index.
 */
package arx.net.dranevex.ui;

public interface OnIndexChangedListener {
    public void onIndexChanged(int index);
}
