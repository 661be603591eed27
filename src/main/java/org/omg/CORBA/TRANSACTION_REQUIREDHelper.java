package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Marshalling helper class for the SystemException
 * TRANSACTION_REQUIRED.
 **/
public final class TRANSACTION_REQUIREDHelper
{
  /**
   * Built on the first call to type() and reused afterwards.
   */
  private static TypeCode typeCode_;

  public static void insert(Any any, TRANSACTION_REQUIRED transactionRequired)
  {
    // The TypeCode is set before the value is written into the Any's stream.
    any.type(type());
    write(any.create_output_stream(), transactionRequired);
  }

  public static TRANSACTION_REQUIRED extract(Any any)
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
        // No declared members; minor and completed are marshalled by read and write themselves.
        structMembers = new StructMember[0];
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
        // The leading string must equal this repository id exactly.
        throw new MARSHAL();
      }
    else
      {
        result = new TRANSACTION_REQUIRED();
        // Read order matches write: id, then minor, then completion status.
        result.minor = inputStream.read_ulong();
        result.completed = CompletionStatus.from_int(inputStream.read_ulong());
      }

    return result;
  }

  public static void write(OutputStream outputStream,
                           TRANSACTION_REQUIRED transactionRequired)
  {
    outputStream.write_string(TRANSACTION_REQUIREDHelper.id());
    // minor is a Java int sent as an unsigned long, so its 32 bits round-trip: -1 reads back as
    // -1.
    outputStream.write_ulong(transactionRequired.minor);
    outputStream.write_ulong(transactionRequired.completed.value());
  }
}
