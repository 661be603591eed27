/*
 * Represents every TypeCode this ORB makes with one class, leaving id, name and members null where
 * a kind has none. An accessor raises BadKind when its field is null, and the union, array, fixed
 * and value accessors always raise it. equal checks the kind, then the id and name, then each
 * member's name and, when stored, its type. Any BadKind or Bounds from the other TypeCode counts
 * as unequal, and equivalent is the same as equal.
 */
package com.veltania.CORBA;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * The TypeCodes this ORB makes: primitives and string, interfaces,
 * exceptions (with their members) and enums (members without a type).
 **/
final class TypeCode extends org.omg.CORBA.TypeCode
{
    TypeCode(TCKind kind, String id, String name, StructMember[] members)
    {
        kind_ = kind;
        id_ = id;
        name_ = name;
        members_ = members;
    }

    private StructMember member(int index)
        throws BadKind, Bounds
    {
        // A TypeCode without members raises BadKind before the index is checked; otherwise an
        // index outside 0 to length - 1 raises Bounds.
        if(members_ == null)
            throw new BadKind();
        if(index < 0 || index >= members_.length)
            throw new Bounds();
        return members_[index];
    }

    public boolean equal(org.omg.CORBA.TypeCode tc)
    {
        try
        {
            if(tc.kind().value() != kind_.value())
                return false;
            // A TypeCode without an id, such as a primitive, matches any TypeCode of the same
            // kind: tk_long equals tk_long.
            if(id_ == null)
                return true;
            // If the other TypeCode has no id, its id() raises BadKind, which the catch below
            // turns into false.
            if(!id_.equals(tc.id()) || !name_.equals(tc.name()))
                return false;
            // Interface TypeCodes have no members, so the id and name decide.
            if(members_ == null)
                return true;
            if(tc.member_count() != members_.length)
                return false;
            // Enum members store no type, so only their names are compared; member types are
            // compared only where one is stored.
            for(int i = 0; i < members_.length; i++)
                if(!members_[i].name.equals(tc.member_name(i)) ||
                   (members_[i].type != null && !members_[i].type.equal(tc.member_type(i))))
                    return false;
            return true;
        }
        catch(BadKind | Bounds ex)
        {
            return false;
        }
    }

    public boolean equivalent(org.omg.CORBA.TypeCode tc)
    {
        return equal(tc);
    }

    public org.omg.CORBA.TypeCode get_compact_typecode()
    {
        throw new NO_IMPLEMENT();
    }

    public TCKind kind()
    {
        return kind_;
    }

    public String id()
        throws BadKind
    {
        if(id_ == null)
            throw new BadKind();
        return id_;
    }

    public String name()
        throws BadKind
    {
        if(name_ == null)
            throw new BadKind();
        return name_;
    }

    public int member_count()
        throws BadKind
    {
        if(members_ == null)
            throw new BadKind();
        return members_.length;
    }

    public String member_name(int index)
        throws BadKind, Bounds
    {
        return member(index).name;
    }

    public org.omg.CORBA.TypeCode member_type(int index)
        throws BadKind, Bounds
    {
        // Enums hold member names but no types, so they raise BadKind here even though
        // member_count works for them.
        if(kind_.value() == TCKind._tk_enum)
            throw new BadKind();
        return member(index).type;
    }

    public org.omg.CORBA.Any member_label(int index)
        throws BadKind
    {
        throw new BadKind();
    }

    public org.omg.CORBA.TypeCode discriminator_type()
        throws BadKind
    {
        throw new BadKind();
    }

    public int default_index()
        throws BadKind
    {
        throw new BadKind();
    }

    public int length()
        throws BadKind
    {
        throw new BadKind();
    }

    public org.omg.CORBA.TypeCode content_type()
        throws BadKind
    {
        throw new BadKind();
    }

    public short fixed_digits()
        throws BadKind
    {
        throw new BadKind();
    }

    public short fixed_scale()
        throws BadKind
    {
        throw new BadKind();
    }

    public short member_visibility(int index)
        throws BadKind
    {
        throw new BadKind();
    }

    public short type_modifier()
        throws BadKind
    {
        throw new BadKind();
    }

    public org.omg.CORBA.TypeCode concrete_base_type()
        throws BadKind
    {
        throw new BadKind();
    }

    private TCKind kind_;
    private String id_;
    private String name_;
    private StructMember[] members_;
}
