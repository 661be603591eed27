package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper class for the SequenceDef interface.
 **/
public final class SequenceDefHelper
{
  /**
   * Built on the first call to type() and reused by later calls.
   */
  private static TypeCode typeCode_;

  public static void insert(Any any, SequenceDef sequenceDef)
  {
    OutputStream outputStream;

    // The reference is written to a scratch stream and read back into the Any, which then holds
    // the value and this interface TypeCode.
    outputStream = any.create_output_stream();
    SequenceDefHelper.write(outputStream, sequenceDef);
    any.read_value(outputStream.create_input_stream(), type());
  }

  public static SequenceDef extract(Any any)
  {
    // A different TypeCode throws BAD_OPERATION rather than returning null.
    if (any.type().equal(type()))
      {
        return SequenceDefHelper.read(any.create_input_stream());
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
                                            "SequenceDef");

      }

    return typeCode_;
  }

  public static String id()
  {
    return "IDL:omg.org/CORBA/SequenceDef:1.0";
  }

  public static SequenceDef read(InputStream inputStream)
  {
    // May return null if the reference does not support this repository id.
    return narrow(inputStream.read_Object());
  }

  public static void write(OutputStream outputStream,
                           SequenceDef sequenceDef)
  {
    outputStream.write_Object(sequenceDef);
  }

  /**
   * Attempt to cast the given CORBA object to a CORBA
   * SequenceDef.
   *
   * @param object the object to cast
   *
   * @return the SequenceDef object, or <code>null</code> if 
   * the object reference could not be narrowed.
   *
   **/  
  public static SequenceDef narrow(Object object)
  {
    SequenceDef result;

    try 
      {
        // Succeeds for null and for local SequenceDef objects, so null input returns null.
        result = (SequenceDef) object;

      }
    catch (ClassCastException e) 
      {

        // try to do a remote identification of the object

        if (object != null && object._is_a(SequenceDefHelper.id())) 
          {
            ObjectImpl objectImpl = (ObjectImpl) object;
            _SequenceDefStub stubForSequenceDef;

            // The stub shares the original delegate, so calls reach the same target.
            stubForSequenceDef = new _SequenceDefStub();
            stubForSequenceDef._set_delegate(objectImpl._get_delegate());
            result = stubForSequenceDef;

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
