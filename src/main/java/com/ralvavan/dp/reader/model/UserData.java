/*
 * Serializable holder for two login strings: setCryptedLogin and setLogin each store exactly what
 * they receive, and nothing here transforms or checks the values.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

public class UserData implements Serializable
{
    private String _cryptedLogin;
    private String _login;
    
    public UserData()
    {
        
    }

    /**
     * @return the _cryptedLogin
     */
    public String getCryptedLogin()
    {
        return _cryptedLogin;
    }

    public String getLogin()
    {
        return _login;
    }

    public void setCryptedLogin(String login)
    {
        this._cryptedLogin = login;
    }

    public void setLogin(String login)
    {
        this._login = login;
    }
}
