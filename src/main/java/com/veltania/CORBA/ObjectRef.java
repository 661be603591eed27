package com.veltania.CORBA;

/**
 * A reference made by string_to_object and read_Object.
 **/
final class ObjectRef extends org.omg.CORBA.portable.ObjectImpl
{
    ObjectRef(Delegate delegate)
    {
        _set_delegate(delegate);
    }

    public String[] _ids()
    {
        // The only id reported is the type id carried in the IOR.
        return new String[] { ((Delegate)_get_delegate())._OB_ior().type_id };
    }
}
