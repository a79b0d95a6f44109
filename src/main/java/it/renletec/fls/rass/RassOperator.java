/*
 * A plain bean holding the operator's login, first and last name and UI version. Each getter
 * returns what its setter last stored, with no checks, and the class has no behaviour beyond these
 * accessors.
 */
package it.renletec.fls.rass;

/**
 * Operator identity sent with the offer; every field defaults to an empty string, never null.
 */
public class RassOperator {

    private String _login = "";
    private String _firstName = "";
    private String _lastName = "";
    private String _uiVersion = "";

    public RassOperator() {
    }

    public String getLogin() {
        return _login;
    }

    public void setLogin( String login ) {
        _login = login;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName( String firstName ) {
        _firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName( String lastName ) {
        _lastName = lastName;
    }

    public String getUIVersion() {
        return _uiVersion;
    }

    public void setUIVersion( String uiVersion ) {
        _uiVersion = uiVersion;
    }

}
