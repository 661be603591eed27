package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper class for the UnionDef interface.
 **/
public final class UnionDefHelper
{
  /**
   * Built on the first call to type() and reused afterwards.
   */
  private static TypeCode typeCode_;

  public static void insert(Any any, UnionDef unionDef)
  {
    OutputStream outputStream;

    // The reference is written to a scratch stream and read back into the Any, giving it the value
    // and this interface TypeCode.
    outputStream = any.create_output_stream();
    UnionDefHelper.write(outputStream, unionDef);
    any.read_value(outputStream.create_input_stream(), type());
  }

  public static UnionDef extract(Any any)
  {
    // A different TypeCode throws BAD_OPERATION rather than returning null.
    if (any.type().equal(type()))
      {
        return UnionDefHelper.read(any.create_input_stream());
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
                                            "UnionDef");

      }

    return typeCode_;
  }

  public static String id()
  {
    return "IDL:omg.org/CORBA/UnionDef:1.0";
  }

  public static UnionDef read(InputStream inputStream)
  {
    // May return null if the reference does not support this repository id.
    return narrow(inputStream.read_Object());
  }

  public static void write(OutputStream outputStream,
                           UnionDef unionDef)
  {
    outputStream.write_Object(unionDef);
  }

  /**
   * Attempt to cast the given CORBA object to a CORBA
   * UnionDef.
   *
   * @param object the object to cast
   *
   * @return the UnionDef object, or <code>null</code> if 
   * the object reference could not be narrowed.
   *
   **/  
  public static UnionDef narrow(Object object)
  {
    UnionDef result;

    try 
      {
        // Succeeds for null and for local UnionDef objects, so null input returns null.
        result = (UnionDef) object;

      }
    catch (ClassCastException e) 
      {

        // try to do a remote identification of the object

        if (object != null && object._is_a(UnionDefHelper.id())) 
          {
            ObjectImpl objectImpl = (ObjectImpl) object;
            _UnionDefStub stubForUnionDef;

            // The stub reuses the original delegate, so calls reach the same target.
            stubForUnionDef = new _UnionDefStub();
            stubForUnionDef._set_delegate(objectImpl._get_delegate());
            result = stubForUnionDef;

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
