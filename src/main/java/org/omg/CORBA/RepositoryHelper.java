package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper class for the Repository interface.
 **/
public final class RepositoryHelper
{
  /**
   * Built on the first call to type() and reused afterwards.
   */
  private static TypeCode typeCode_;

  public static void insert(Any any, Repository repository)
  {
    OutputStream outputStream;

    // The reference is written to a scratch stream and read back into the Any, so the Any carries
    // the value and this interface TypeCode.
    outputStream = any.create_output_stream();
    RepositoryHelper.write(outputStream, repository);
    any.read_value(outputStream.create_input_stream(), type());
  }

  public static Repository extract(Any any)
  {
    // A TypeCode mismatch throws BAD_OPERATION instead of returning null.
    if (any.type().equal(type()))
      {
        return RepositoryHelper.read(any.create_input_stream());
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
                                            "Repository");

      }

    return typeCode_;
  }

  public static String id()
  {
    return "IDL:omg.org/CORBA/Repository:1.0";
  }

  public static Repository read(InputStream inputStream)
  {
    // Returns null when the reference read does not support this repository id.
    return narrow(inputStream.read_Object());
  }

  public static void write(OutputStream outputStream,
                           Repository repository)
  {
    outputStream.write_Object(repository);
  }

  /**
   * Attempt to cast the given CORBA object to a CORBA
   * Repository.
   *
   * @param object the object to cast
   *
   * @return the Repository object, or <code>null</code> if 
   * the object reference could not be narrowed.
   *
   **/  
  public static Repository narrow(Object object)
  {
    Repository result;

    try 
      {
        // Succeeds for null and for local Repository objects, so narrow(null) returns null.
        result = (Repository) object;

      }
    catch (ClassCastException e) 
      {

        // try to do a remote identification of the object

        if (object != null && object._is_a(RepositoryHelper.id())) 
          {
            ObjectImpl objectImpl = (ObjectImpl) object;
            _RepositoryStub stubForRepository;

            // The stub takes over the original delegate, so calls reach the same target.
            stubForRepository = new _RepositoryStub();
            stubForRepository._set_delegate(objectImpl._get_delegate());
            result = stubForRepository;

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
