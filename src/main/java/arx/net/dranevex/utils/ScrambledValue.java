package arx.net.dranevex.utils;

public class ScrambledValue {
	private static ScrambledValue instance = null;
	private String value = xorChars("M\u0004M" + separator() + reverse2("\u001aI\u0017") + "HU" + reverse2("\u0015")
		+ reverse2("Xs") + "}get{".substring(0, 3) + "\u0018", 38);

	public static synchronized ScrambledValue getInstance() {
		if (instance == null)
			instance = new ScrambledValue();
		return instance;
	}

	private ScrambledValue() {
		
	}
	
	public String doubled() {
		return value+value;
	}
	
	public String getValue() {
		return value;
	}
	
	public static String xorChars(String value, int ref) {
		char tempVal[] = value.toCharArray();
		for (int i = 0; i<tempVal.length; i++) {
			tempVal[i] = (char)(tempVal[i] ^ ref);
		}
		return String.valueOf(tempVal);
	}	
	
	public static String reverse2(String value) {
		return new StringBuffer(value).reverse().toString();
	}
	
	public static String separator() {
		return "|";
    }
}
