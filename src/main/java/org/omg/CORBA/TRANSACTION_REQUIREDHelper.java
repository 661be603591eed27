/*
 * Converts TRANSACTION_REQUIRED system exceptions to and from CDR streams and Any values. write
 * emits the repository id string, then minor, then the completion status as a ulong, and read
 * consumes them in exactly that order, so the two must change together. insert writes to a stream
 * created by the Any and reads it back under the TypeCode from type(), which extract also checks
 * before calling read.
 */
package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Marshalling helper class for the SystemException
 * TRANSACTION_REQUIRED.
 **/
public final class TRANSACTION_REQUIREDHelper
{
  private static TypeCode typeCode_;

  public static void insert(Any any, TRANSACTION_REQUIRED transactionRequired)
  {
    OutputStream outputStream;

    // The exception goes to a scratch stream and is read back into the Any with this TypeCode.
    outputStream = any.create_output_stream();
    write(outputStream, transactionRequired);
    any.read_value(outputStream.create_input_stream(), type());
  }

  public static TRANSACTION_REQUIRED extract(Any any)
  {
    // equal compares the whole TypeCode, including its repository id, so an Any holding a
    // different exception with the same two members is still refused.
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
        typeCode_ = orb.create_exception_tc(TRANSACTION_REQUIREDHelper.id(),
                                            "TRANSACTION_REQUIRED",
                                            structMembers);

      }

    return typeCode_;
  }

  public static String id()
  {
    return "IDL:omg.org/CORBA/TRANSACTION_REQUIRED:1.0";
  }

  public static TRANSACTION_REQUIRED read(InputStream inputStream)
  {
    TRANSACTION_REQUIRED result;

    // read and discard the repository id

    if (!TRANSACTION_REQUIREDHelper.id().equals(inputStream.read_string()))
      {
        // Any other leading string, such as the id of a different exception, means the stream does
        // not hold a TRANSACTION_REQUIRED, so MARSHAL is thrown and nothing further is read.
        throw new MARSHAL();
      }
    else
      {
        result = new TRANSACTION_REQUIRED();
        result.minor = inputStream.read_ulong();
        result.completed = CompletionStatus.from_int(inputStream.read_ulong());
      }

    return result;
  }

  public static void write(OutputStream outputStream,
                           TRANSACTION_REQUIRED transactionRequired)
  {
    outputStream.write_string(TRANSACTION_REQUIREDHelper.id());
    outputStream.write_ulong(transactionRequired.minor);
    // For example, minor 3 with a status whose value() is 2 writes the id, then 3, then 2; read
    // then restores minor 3 and from_int(2).
    outputStream.write_ulong(transactionRequired.completed.value());
  }
}
