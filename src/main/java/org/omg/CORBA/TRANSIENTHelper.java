package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper marshalling class for Transient system exceptions.
 **/
public final class TRANSIENTHelper
{
  /**
   * Built on the first call to type() and reused by later calls.
   */
  private static TypeCode typeCode_;

  public static void insert(Any any, TRANSIENT t)
  {
    // The TypeCode is set first, then the value goes into the Any's stream.
    any.type(type());
    write(any.create_output_stream(), t);
  }

  public static TRANSIENT extract(Any any)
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
        // No declared members; read and write handle minor and completed directly.
        structMembers = new StructMember[0];
        typeCode_ = orb.create_exception_tc(TRANSIENTHelper.id(),
                                            "TRANSIENT",
                                            structMembers);

      }

    return typeCode_;
  }

  public static String id()
  {
    return "IDL:omg.org/CORBA/TRANSIENT:1.0";
  }

  public static TRANSIENT read(InputStream inputStream)
  {
    TRANSIENT result;

    // read and discard the repository id

    if (!TRANSIENTHelper.id().equals(inputStream.read_string()))
      {

        // Thrown when the leading string is not exactly this repository id.
        throw new MARSHAL();

      }
    else
      {
        result = new TRANSIENT();
        // Read order must match write: id, minor, completion status.
        result.minor = inputStream.read_ulong();
        result.completed = CompletionStatus.from_int(inputStream.read_ulong());
      }

    return result;
  }

  public static void write(OutputStream outputStream,
                           TRANSIENT t)
  {
    outputStream.write_string(TRANSIENTHelper.id());
    outputStream.write_ulong(t.minor);
    outputStream.write_ulong(t.completed.value());
  }
}
