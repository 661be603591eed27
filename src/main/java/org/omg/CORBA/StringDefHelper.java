package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper class for the StringDef interface.
 **/
public final class StringDefHelper
{
  /**
   * Built on the first call to type() and reused afterwards.
   */
  private static TypeCode typeCode_;

  public static void insert(Any any, StringDef stringDef)
  {
    OutputStream outputStream;

    // The reference is written to a scratch stream and read back into the Any, so it holds the
    // value and this interface TypeCode.
    outputStream = any.create_output_stream();
    StringDefHelper.write(outputStream, stringDef);
    any.read_value(outputStream.create_input_stream(), type());
  }

  public static StringDef extract(Any any)
  {
    // A TypeCode mismatch throws BAD_OPERATION instead of returning null.
    if (any.type().equal(type()))
      {
        return StringDefHelper.read(any.create_input_stream());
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
                                            "StringDef");

      }

    return typeCode_;
  }

  public static String id()
  {
    return "IDL:omg.org/CORBA/StringDef:1.0";
  }

  public static StringDef read(InputStream inputStream)
  {
    // May return null when the reference does not support this repository id.
    return narrow(inputStream.read_Object());
  }

  public static void write(OutputStream outputStream,
                           StringDef stringDef)
  {
    outputStream.write_Object(stringDef);
  }

  /**
   * Attempt to cast the given CORBA object to a CORBA
   * StringDef.
   *
   * @param object the object to cast
   *
   * @return the StringDef object, or <code>null</code> if 
   * the object reference could not be narrowed.
   *
   **/  
  public static StringDef narrow(Object object)
  {
    StringDef result;

    try 
      {
        // Succeeds for null and for local StringDef objects, so narrow(null) returns null.
        result = (StringDef) object;

      }
    catch (ClassCastException e) 
      {

        // try to do a remote identification of the object

        if (object != null && object._is_a(StringDefHelper.id())) 
          {
            ObjectImpl objectImpl = (ObjectImpl) object;
            _StringDefStub stubForStringDef;

            // The stub shares the original delegate, so calls reach the same target.
            stubForStringDef = new _StringDefStub();
            stubForStringDef._set_delegate(objectImpl._get_delegate());
            result = stubForStringDef;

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
