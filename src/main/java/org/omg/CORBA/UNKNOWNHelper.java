/*
 * Marshals UNKNOWN system exceptions for CDR streams and Any values, using the same layout on both
 * sides: repository id string, minor code ulong, completion status ulong. type() builds the
 * exception TypeCode with matching minor and completed members on first use and caches it in
 * typeCode_. insert uses it to read the written bytes back into the Any, and extract uses it to
 * check an Any before read decodes it.
 */
package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper marshalling class for Unknown system exceptions.
 **/
public final class UNKNOWNHelper
{
  private static TypeCode typeCode_;

  public static void insert(Any any, UNKNOWN unknown)
  {
    OutputStream outputStream;

    // The exception goes to a scratch stream and is read back into the Any with this TypeCode.
    outputStream = any.create_output_stream();
    write(outputStream, unknown);
    any.read_value(outputStream.create_input_stream(), type());
  }

  public static UNKNOWN extract(Any any)
  {
    if (any.type().equal(type())) 
      {
        return read(any.create_input_stream());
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
        StructMember [] structMembers;

        orb = ORB.init();
        // The members that read and write marshal after the repository id.
        structMembers = new StructMember[2];
        structMembers[0] = new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null);
        structMembers[1] = new StructMember("completed", CompletionStatusHelper.type(), null);
        typeCode_ = orb.create_exception_tc(UNKNOWNHelper.id(),
                                            "UNKNOWN",
                                            structMembers);

      } 

    return typeCode_;
  }

  public static String id()
  {
    return "IDL:omg.org/CORBA/UNKNOWN:1.0";
  }

  public static UNKNOWN read(InputStream inputStream)
  {
    UNKNOWN result;

    // read and discard the repository id

    if (!UNKNOWNHelper.id().equals(inputStream.read_string())) 
      {
        // Thrown when the first string is not the UNKNOWN repository id, so a stream holding some
        // other exception is never decoded as this one.
        throw new MARSHAL();
      } 
    else 
      {
        result = new UNKNOWN();
        result.minor = inputStream.read_ulong();
        result.completed = CompletionStatus.from_int(inputStream.read_ulong());
      }

    return result;
  }

  public static void write(OutputStream outputStream,
                           UNKNOWN unknown)
  {
    outputStream.write_string(UNKNOWNHelper.id());
    outputStream.write_ulong(unknown.minor);
    // The enum is reduced to its integer value here, and read turns it back with
    // CompletionStatus.from_int.
    outputStream.write_ulong(unknown.completed.value());
  }     
}
