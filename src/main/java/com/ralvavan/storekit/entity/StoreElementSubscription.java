/*
 * Models a subscription container whose child elements hold the views for users without and with a
 * subscription, plus two persisted flags, hide-subscription and automatic. Each getter picks its
 * element from the first two children by their order values and caches the pick in a field. It may
 * also rewrite the picked element in place into a subscription element carrying this container's
 * references. The cached picks are not reset by setElements or by the flags, and equality and
 * hashing leave them out.
 */
package com.ralvavan.storekit.entity;

import android.text.TextUtils;

import com.ralvavan.storekit.entity.enums.StoreElementTarget;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.entity.interfaces.StoreElementSubscriptionInterface;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable (tableName = StoreElementSubscription.DB_TABLE_NAME)
public class StoreElementSubscription extends StoreElementContainer implements StoreElementSubscriptionInterface
{
    public static final String DB_TABLE_NAME = "StoreElementSubscription";

    public static final String HIDE_SUBSCRIPTION_FIELD_NAME = "hideSubscription"; // The field name where hideSubscription is saved

    @DatabaseField (columnName = HIDE_SUBSCRIPTION_FIELD_NAME)
    private boolean _hideSubscription;

    public static final String AUTOMATIC_SUBSCRIPTION_FIELD_NAME = "automaticSubscription"; // The field name where isAutomatic is saved

    @DatabaseField (columnName = AUTOMATIC_SUBSCRIPTION_FIELD_NAME)
    private boolean _isAutomatic;

    private StoreElement _subscribedStoreElement; // The subscribed StoreElement

    private StoreElement _noSubscribedStoreElement; // The non-subscribed StoreElement

    // Mutates the given child rather than a copy: it becomes a SUBSCRIPTION element with this
    // container's references and an empty single reference, and the same object stays inside the
    // elements list.
    private void overrideForSubscription(StoreElement storeElement)
    {
        storeElement.setType(StoreElementType.SUBSCRIPTION);
        storeElement.setReferences(getReferences());
        storeElement.setReference("");
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equals(o))
            return false;

        StoreElementSubscription that = (StoreElementSubscription) o;

        if (_hideSubscription != that._hideSubscription)
            return false;
        return _isAutomatic == that._isAutomatic;

    }

    @Override
    public StoreElement getNoSubscribedStoreElement()
    {
        if (_noSubscribedStoreElement == null)
        {
            if (_elements != null)
            {
                // Prefers the child whose order is 0 among the first two; for children [A order 1,
                // B order 0], A fails the check and B is chosen, and any further children are
                // ignored.
                if (_elements.size() > 1)
                {
                    _noSubscribedStoreElement = (_elements.get(0).getOrder() == 0) ? _elements.get(0) : _elements.get(1);
                }
                else if (_elements.size() == 1)
                {
                    _noSubscribedStoreElement = _elements.get(0);
                }

                if (_noSubscribedStoreElement != null)
                {
                    // HTML web elements opened in a _blank target, and anything that is neither HTML web nor video, become subscription elements
                    boolean forceSE = _noSubscribedStoreElement.getType().equals(StoreElementType.HTML_WEB) && _noSubscribedStoreElement.getTarget().equals(StoreElementTarget._blank);
                    // Rewrites the pick unless it is an HTML web element opened outside _blank, or
                    // a video; a category child, for example, is always rewritten.
                    forceSE = (forceSE || (!_noSubscribedStoreElement.getType().equals(StoreElementType.HTML_WEB) && !(_noSubscribedStoreElement.getType()
                                    .equals(StoreElementType.VIDEO))));

                    if (forceSE)
                    {
                        // We have to change the store element to redirect it to the subscription technology
                        overrideForSubscription(_noSubscribedStoreElement);
                    }
                }
            }
        }

        // Stays null while the list is null or empty, so the search repeats on later calls until a
        // child is found.
        return _noSubscribedStoreElement;
    }

    @Override
    public StoreElement getSubscribedStoreElement()
    {
        if (_subscribedStoreElement == null)
        {
            if (_elements != null)
            {
                // When subscriptions are hidden, nothing is picked and null is returned.
                if (hideSubscription() == false)
                {
                    if (_elements.size() > 1)
                    {
                        // Prefers the second child when its order is 1, else the first; for [A
                        // order 1, B order 0], B fails the check and A is chosen. With a single
                        // child both getters return the same object, so a rewrite made by one is
                        // seen through the other.
                        _subscribedStoreElement = (_elements.get(1).getOrder() == 1) ? _elements.get(1) : _elements.get(0);
                    }
                    else if (_elements.size() == 1)
                    {
                        _subscribedStoreElement = _elements.get(0);
                    }
                    if (_subscribedStoreElement != null && _subscribedStoreElement.getType() == StoreElementType.CATEGORY)
                    {
                        // Only a category with an empty reference and no references list is
                        // redirected to the subscription.
                        if (TextUtils.isEmpty(_subscribedStoreElement.getReference()) && (_subscribedStoreElement.getReferences() == null || _subscribedStoreElement.getReferences()
                                        .isEmpty()))
                        {
                            overrideForSubscription(_subscribedStoreElement);
                        }
                    }
                }
            }
        }
        return _subscribedStoreElement;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (_hideSubscription ? 1 : 0);
        result = 31 * result + (_isAutomatic ? 1 : 0);
        return result;
    }

    @Override
    public boolean hideSubscription()
    {
        return _hideSubscription;
    }

    @Override
    public boolean isAutomatic()
    {
        return _isAutomatic;
    }

    public void setAutomatic(boolean isAutomatic)
    {
        _isAutomatic = isAutomatic;
    }

    public void setHideSubscription(boolean hideSubscription)
    {
        _hideSubscription = hideSubscription;
    }
}
