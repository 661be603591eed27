package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper class for the TypedefDef interface.
 **/
public final class TypedefDefHelper
{
  /**
   * Built on the first call to type() and reused afterwards.
   */
  private static TypeCode typeCode_;

  public static void insert(Any any, TypedefDef typedefDef)
  {
    OutputStream outputStream;

    // The reference is written to a scratch stream and read back into the Any, so the Any holds
    // the value and this interface TypeCode.
    outputStream = any.create_output_stream();
    TypedefDefHelper.write(outputStream, typedefDef);
    any.read_value(outputStream.create_input_stream(), type());
  }

  public static TypedefDef extract(Any any)
  {
    // A TypeCode mismatch throws BAD_OPERATION instead of returning null.
    if (any.type().equal(type()))
      {
        return TypedefDefHelper.read(any.create_input_stream());
      }
    else
      {
        throw new BAD_OPERATION();
      }
  }

  public static TypeCode type()
  {
    if (typeCode_ == null)
      {
        ORB orb;

        orb = ORB.init();
        typeCode_ = orb.create_interface_tc(id(),
                                            "TypedefDef");

      }

    return typeCode_;
  }

  public static String id()
  {
    return "IDL:omg.org/CORBA/TypedefDef:1.0";
  }

  public static TypedefDef read(InputStream inputStream)
  {
    // May return null when the reference does not support this repository id.
    return narrow(inputStream.read_Object());
  }

  public static void write(OutputStream outputStream,
                           TypedefDef typedefDef)
  {
    outputStream.write_Object(typedefDef);
  }

  /**
   * Attempt to cast the given CORBA object to a CORBA
   * TypedefDef.
   *
   * @param object the object to cast
   *
   * @return the TypedefDef object, or <code>null</code> if 
   * the object reference could not be narrowed.
   *
   **/  
  public static TypedefDef narrow(Object object)
  {
    TypedefDef result;

    try 
      {
        // Succeeds for null and for local TypedefDef objects, so narrow(null) returns null.
        result = (TypedefDef) object;

      }
    catch (ClassCastException e) 
      {

        // try to do a remote identification of the object

        if (object != null && object._is_a(TypedefDefHelper.id())) 
          {
            ObjectImpl objectImpl = (ObjectImpl) object;
            _TypedefDefStub stubForTypedefDef;

            // The stub shares the original delegate, so calls reach the same target.
            stubForTypedefDef = new _TypedefDefStub();
            stubForTypedefDef._set_delegate(objectImpl._get_delegate());
            result = stubForTypedefDef;

          } 
        else 
          {
            // Neither castable nor reported as this type by _is_a.
            result = null;
          }
      }

    return result;
  }

}
