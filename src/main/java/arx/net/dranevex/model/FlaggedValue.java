/*
 * Pairs a string value with an on/off flag; the no-argument form gives an empty, disabled value.
 */
package arx.net.dranevex.model;

public class FlaggedValue {
    public String value = "";
    public boolean enabled = false;

    public FlaggedValue() {
    }

    public FlaggedValue(String value, boolean on) {
      this.value = value;
      this.enabled = on;
    }

}
