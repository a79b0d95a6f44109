/*
 * Holds the contact details of a person asking for assistance, and every field starts as an empty
 * string. Rass reads these details to fill the request it sends when switching to client mode.
 * RassServerSession builds one from a received request. The getters and setters only read and
 * write the fields.
 */
package it.renletec.fls.rass;

import flssvc.Messages;

public class RassCustomer {

    private String _company = "";
    private String _country = "";
    private String _email = "";
    private String _firstName = "";
    private String _lastName = "";
    private String _phone = "";
    private String _mobile = "";
    private String _comment = "";
    private String _uiVersion = "";

    public RassCustomer() {
    }

    /**
     * Copies only the fields the request marks as present, so absent ones stay empty. The UI
     * version is never taken from the request, so it stays empty for objects built here.
     */
    public RassCustomer( Messages.rassRequestT rreq ) {
        if( rreq.hasCompany() ) {
            _company = rreq.getCompany();
        }
        if( rreq.hasCountry() ) {
            _country = rreq.getCountry();
        }
        if( rreq.hasEmail() ) {
            _email = rreq.getEmail();
        }
        if( rreq.hasName() ) {
            // The request's name field becomes the first name and its surname the last name,
            // matching how Rass fills these fields when it builds a request.
            _firstName = rreq.getName();
        }
        if( rreq.hasSurname() ) {
            _lastName = rreq.getSurname();
        }
        if( rreq.hasPhone() ) {
            _phone = rreq.getPhone();
        }
        if( rreq.hasMobile() ) {
            _mobile = rreq.getMobile();
        }
        if( rreq.hasComment() ) {
            _comment = rreq.getComment();
        }
    }

    public String getCompany() {
        return _company;
    }

    public void setCompany( String company ) {
        _company = company;
    }

    public String getCountry() {
        return _country;
    }

    public void setCountry( String country ) {
        _country = country;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail( String email ) {
        _email = email;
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

    public String getPhone() {
        return _phone;
    }

    public void setPhone( String phone ) {
        _phone = phone;
    }

    public String getMobile() {
        return _mobile;
    }

    public void setMobile( String mobile ) {
        _mobile = mobile;
    }

    public String getComment() {
        return _comment;
    }

    public void setComment( String comment ) {
        _comment = comment;
    }

    public String getUIVersion() {
        return _uiVersion;
    }

    public void setUIVersion( String uiVersion ) {
        _uiVersion = uiVersion;
    }

}
