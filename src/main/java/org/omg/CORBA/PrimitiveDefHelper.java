package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper class for the PrimitiveDef interface.
 **/
public final class PrimitiveDefHelper
{
  /**
   * Built on the first call to type() and reused by every later call.
   */
  private static TypeCode typeCode_;

  public static void insert(Any any, PrimitiveDef primitiveDef)
  {
    OutputStream outputStream;

    // The reference is written to a scratch stream and read back into the Any, giving it both the
    // value and this interface TypeCode.
    outputStream = any.create_output_stream();
    PrimitiveDefHelper.write(outputStream, primitiveDef);
    any.read_value(outputStream.create_input_stream(), type());
  }

  public static PrimitiveDef extract(Any any)
  {
    // A different TypeCode throws BAD_OPERATION rather than yielding null.
    if (any.type().equal(type()))
      {
        return PrimitiveDefHelper.read(any.create_input_stream());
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
                                            "PrimitiveDef");

      }

    return typeCode_;
  }

  public static String id()
  {
    return "IDL:omg.org/CORBA/PrimitiveDef:1.0";
  }

  public static PrimitiveDef read(InputStream inputStream)
  {
    // May return null if the reference does not support this repository id.
    return narrow(inputStream.read_Object());
  }

  public static void write(OutputStream outputStream,
                           PrimitiveDef primitiveDef)
  {
    outputStream.write_Object(primitiveDef);
  }

  /**
   * Attempt to cast the given CORBA object to a CORBA
   * PrimitiveDef.
   *
   * @param object the object to cast
   *
   * @return the PrimitiveDef object, or <code>null</code> if 
   * the object reference could not be narrowed.
   *
   **/  
  public static PrimitiveDef narrow(Object object)
  {
    PrimitiveDef result;

    try 
      {
        // Succeeds for null and for local PrimitiveDef objects, so null input gives null.
        result = (PrimitiveDef) object;

      }
    catch (ClassCastException e) 
      {

        // try to do a remote identification of the object

        if (object != null && object._is_a(PrimitiveDefHelper.id())) 
          {
            ObjectImpl objectImpl = (ObjectImpl) object;
            _PrimitiveDefStub stubForPrimitiveDef;

            // The stub reuses the original delegate, so calls go to the same target.
            stubForPrimitiveDef = new _PrimitiveDefStub();
            stubForPrimitiveDef._set_delegate(objectImpl._get_delegate());
            result = stubForPrimitiveDef;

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
