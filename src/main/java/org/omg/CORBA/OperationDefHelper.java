package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper class for the OperationDef interface.
 **/
public final class OperationDefHelper
{
  /**
   * Built on the first call to type() and reused by every later call.
   */
  private static TypeCode typeCode_;

  public static void insert(Any any, OperationDef operationDef)
  {
    OutputStream outputStream;

    // The reference goes to a scratch stream and is read back into the Any, so the Any holds both
    // the value and this interface TypeCode.
    outputStream = any.create_output_stream();
    OperationDefHelper.write(outputStream, operationDef);
    any.read_value(outputStream.create_input_stream(), type());
  }

  public static OperationDef extract(Any any)
  {
    // A TypeCode mismatch throws BAD_OPERATION instead of returning null.
    if (any.type().equal(type()))
      {
        return OperationDefHelper.read(any.create_input_stream());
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
                                            "OperationDef");

      }

    return typeCode_;
  }

  public static String id()
  {
    return "IDL:omg.org/CORBA/OperationDef:1.0";
  }

  public static OperationDef read(InputStream inputStream)
  {
    // May return null when the reference read does not support this repository id.
    return narrow(inputStream.read_Object());
  }

  public static void write(OutputStream outputStream,
                           OperationDef operationDef)
  {
    outputStream.write_Object(operationDef);
  }

  /**
   * Attempt to cast the given CORBA object to a CORBA
   * OperationDef.
   *
   * @param object the object to cast
   *
   * @return the OperationDef object, or <code>null</code> if 
   * the object reference could not be narrowed.
   *
   **/  
  public static OperationDef narrow(Object object)
  {
    OperationDef result;

    try 
      {
        // Succeeds for null and for any local OperationDef, so narrow(null) returns null.
        result = (OperationDef) object;

      }
    catch (ClassCastException e) 
      {

        // try to do a remote identification of the object

        if (object != null && object._is_a(OperationDefHelper.id())) 
          {
            ObjectImpl objectImpl = (ObjectImpl) object;
            _OperationDefStub stubForOperationDef;

            // The stub shares the original delegate, so calls through it reach the same target.
            stubForOperationDef = new _OperationDefStub();
            stubForOperationDef._set_delegate(objectImpl._get_delegate());
            result = stubForOperationDef;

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
