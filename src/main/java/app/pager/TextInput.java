package app.pager;

/**
 * The text being typed in a text-entry panel.
 */
public final class TextInput {

    public StringBuffer buffer = new StringBuffer();
    public boolean active;

    // An entry starts empty
    public void setActive(boolean active) {
        if (active) {
            buffer.setLength(0);
        }
        this.active = active;
    }
}
