/* Stand-in for the NetBeans Open API org.openide.NotifyDescriptor (used by JOpenideNotifyPane). */
package org.openide;

/**
 * What a notification dialog shows and, after it closed, the option the user chose.
 */
public class NotifyDescriptor {
    public static final Object YES_OPTION = new Integer(0);
    public static final Object NO_OPTION = new Integer(1);
    public static final Object CANCEL_OPTION = new Integer(2);
    public static final Object OK_OPTION = new Integer(0);
    public static final Object CLOSED_OPTION = new Integer(-1);

    public static final int OK_CANCEL_OPTION = 2;

    private Object message;
    private String title;
    private int optionType;
    private int messageType;
    private Object[] options;
    private Object value;

    public NotifyDescriptor(Object message, String title, int optionType, int messageType, Object[] options, Object initialValue) {
        this.message = message;
        this.title = title;
        this.optionType = optionType;
        this.messageType = messageType;
        this.options = options;
        this.value = initialValue;
    }

    public Object getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOptionType() {
        return optionType;
    }

    public int getMessageType() {
        return messageType;
    }

    public Object[] getOptions() {
        return options;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** Question answered by one of the option buttons. */
    public static class Confirmation extends NotifyDescriptor {
        public Confirmation(Object message, String title, int optionType) {
            this(message, title, optionType, 3);
        }

        public Confirmation(Object message, String title, int optionType, int messageType) {
            super(message, title, optionType, messageType, null, null);
        }
    }

    /** Line of text typed by the user. */
    public static class InputLine extends NotifyDescriptor {
        private String inputText = "";

        public InputLine(String text, String title, int optionType, int messageType) {
            super(text, title, optionType, messageType, null, null);
        }

        /**
         * Returns a field set only by setInputText, which starts empty; in NetBeans the input text
         * is read from a text field in the dialog.
         */
        public String getInputText() {
            return inputText;
        }

        public void setInputText(String text) {
            inputText = text;
        }
    }

    /** Plain message with an OK button. */
    public static class Message extends NotifyDescriptor {
        public Message(Object message, int messageType) {
            // Title and options stay null here, while NetBeans gives a message a default title and
            // an OK option.
            super(message, null, -1, messageType, null, null);
        }
    }
}
