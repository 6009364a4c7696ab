/*
 * Action description built with code 821 that carries a notification name and a string parameter;
 * both stay null until their setters are called, and no other logic touches them.
 */
package com.ralvavan.dp.reader.model.actions;

public class AveActionBroadcastNotification extends AveActionDescription
{

    private static final long serialVersionUID = -5797768785604516538L;
    private String _notificationName;
    private String _parameter;

    public AveActionBroadcastNotification()
    {
        super(821);
    }

    public String getNotificationName()
    {
        return _notificationName;
    }

    public String getParameter()
    {
        return _parameter;
    }

    public void setNotificationName(String notificationName)
    {
        _notificationName = notificationName;
    }

    public void setParameter(String parameter)
    {
        _parameter = parameter;
    }

}
