/*
 * Holds a DII request's arguments as NamedValues in the order they are added. add and add_item
 * both go through add_value, with add_item supplying a fresh Any made by the ORB. An index is a
 * zero-based position in that order, and Request relies on that order when it marshals and
 * unmarshals the arguments.
 */
package com.veltania.CORBA;

import java.util.Vector;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The arguments of a DII Request.
 **/
final class NVList extends org.omg.CORBA.NVList
{
    NVList(ORB orb)
    {
        orb_ = orb;
    }

    public int count()
    {
        return items_.size();
    }

    public org.omg.CORBA.NamedValue add(int flags)
    {
        return add_item("", flags);
    }

    public org.omg.CORBA.NamedValue add_item(String name, int flags)
    {
        return add_value(name, orb_.create_any(), flags);
    }

    public org.omg.CORBA.NamedValue add_value(String name, org.omg.CORBA.Any value,
                                              int flags)
    {
        NamedValue item = new NamedValue(name, value, flags);
        items_.addElement(item);
        return item;
    }

    public org.omg.CORBA.NamedValue item(int index)
        throws Bounds
    {
        // Both a negative index and one at or past count() raise Bounds, so an empty list rejects
        // every index.
        if(index < 0 || index >= items_.size())
            throw new Bounds();
        return (org.omg.CORBA.NamedValue)items_.elementAt(index);
    }

    public void remove(int index)
    {
        throw new NO_IMPLEMENT();
    }

    private ORB orb_;
    private Vector items_ = new Vector();
}
