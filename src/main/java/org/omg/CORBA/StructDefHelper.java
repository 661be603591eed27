package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper class for the StructDef interface.
 **/
public final class StructDefHelper
{
  /**
   * Built on the first call to type() and reused by every later call.
   */
  private static TypeCode typeCode_;

  public static void insert(Any any, StructDef structDef)
  {
    OutputStream outputStream;

    // The reference is written to a scratch stream and read back into the Any, leaving it with the
    // value and this interface TypeCode.
    outputStream = any.create_output_stream();
    StructDefHelper.write(outputStream, structDef);
    any.read_value(outputStream.create_input_stream(), type());
  }

  public static StructDef extract(Any any)
  {
    // A different TypeCode throws BAD_OPERATION rather than returning null.
    if (any.type().equal(type()))
      {
        return StructDefHelper.read(any.create_input_stream());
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
                                            "StructDef");

      }

    return typeCode_;
  }

  public static String id()
  {
    return "IDL:omg.org/CORBA/StructDef:1.0";
  }

  public static StructDef read(InputStream inputStream)
  {
    // Returns null if the reference read does not support this repository id.
    return narrow(inputStream.read_Object());
  }

  public static void write(OutputStream outputStream,
                           StructDef structDef)
  {
    outputStream.write_Object(structDef);
  }

  /**
   * Attempt to cast the given CORBA object to a CORBA
   * StructDef.
   *
   * @param object the object to cast
   *
   * @return the StructDef object, or <code>null</code> if 
   * the object reference could not be narrowed.
   *
   **/  
  public static StructDef narrow(Object object)
  {
    StructDef result;

    try 
      {
        // Succeeds for null and for local StructDef objects, so null input gives null.
        result = (StructDef) object;

      }
    catch (ClassCastException e) 
      {

        // try to do a remote identification of the object

        if (object != null && object._is_a(StructDefHelper.id())) 
          {
            ObjectImpl objectImpl = (ObjectImpl) object;
            _StructDefStub stubForStructDef;

            // The stub reuses the original delegate, so calls reach the same target.
            stubForStructDef = new _StructDefStub();
            stubForStructDef._set_delegate(objectImpl._get_delegate());
            result = stubForStructDef;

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
