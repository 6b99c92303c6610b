package ObnoRix.Base;

// Mutable string holder (a Pascal var string), e.g. for a password asked from an event handler.
public class TSBString {
    protected String FValue;

    public TSBString() {
        FValue = "";
    }

    public TSBString(String Value) {
        FValue = Value;
    }

    public String getValue() {
        return FValue;
    }

    public void setValue(String Value) {
        FValue = Value;
    }
}
