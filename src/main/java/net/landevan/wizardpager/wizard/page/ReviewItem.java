package net.landevan.wizardpager.wizard.page;

/**
 * One answer of the wizard as the review shows it: the page title, the answer as text and the
 * order it is listed in.
 */
public class ReviewItem {

    private String title;
    private String displayValue;
    private int position;

    public ReviewItem(String title, String displayValue, String pageKey) {
        this(title, displayValue, pageKey, 0);
    }

    public ReviewItem(String title, int value, String pageKey) {
        this(title, String.valueOf(value), pageKey, 0);
    }

    public ReviewItem(String title, String displayValue, String pageKey, int position) {
        this.title = title;
        this.displayValue = displayValue;
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public int getPosition() {
        return position;
    }
}
