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
    OutputStream outputStream;

    // The exception goes to a scratch stream and is read back into the Any with this TypeCode.
    outputStream = any.create_output_stream();
    write(outputStream, t);
    any.read_value(outputStream.create_input_stream(), type());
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
        // The members that read and write marshal after the repository id.
        structMembers = new StructMember[2];
        structMembers[0] = new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null);
        structMembers[1] = new StructMember("completed", CompletionStatusHelper.type(), null);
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
