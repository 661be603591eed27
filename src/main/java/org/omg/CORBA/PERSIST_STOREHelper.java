/*
 * Moves PERSIST_STORE system exceptions between Java objects, CDR streams and Any values. write
 * puts the repository id, the minor code and the completion status as a ulong, and read expects
 * that same order to rebuild the exception. insert and extract both go through these two methods,
 * using the exception TypeCode that type() builds once and keeps in typeCode_.
 */
package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class PERSIST_STOREHelper
{
  /**
   * Null until the first call to type(); after that, every insert and extract compares against
   * this one cached TypeCode.
   */
  private static TypeCode typeCode_;
    
  public static void insert(Any any, PERSIST_STORE persistStore)
  {
    OutputStream outputStream;

    // The exception goes to a scratch stream and is read back into the Any with this TypeCode.
    outputStream = any.create_output_stream();
    write(outputStream, persistStore);
    any.read_value(outputStream.create_input_stream(), type());
  }

  public static PERSIST_STORE extract(Any any)
  {
    // A mismatched TypeCode throws BAD_OPERATION before any bytes are read.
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
        typeCode_ = orb.create_exception_tc(PERSIST_STOREHelper.id(),
                                            "PERSIST_STORE",
                                            structMembers);

      } 

    return typeCode_;
  }

  public static String id()
  {
    return "IDL:omg.org/CORBA/PERSIST_STORE:1.0";
  }

  public static PERSIST_STORE read(InputStream inputStream)
  {
    PERSIST_STORE result;

    // read and discard the repository id

    if (!PERSIST_STOREHelper.id().equals(inputStream.read_string())) 
      {
        throw new MARSHAL();
      } 
    else 
      {
        result = new PERSIST_STORE();
        result.minor = inputStream.read_ulong();
        // The status travels as its integer value, so a status whose value() is 1 comes back as
        // CompletionStatus.from_int(1).
        result.completed = CompletionStatus.from_int(inputStream.read_ulong());
      }

    return result;
  }

  public static void write(OutputStream outputStream,
                           PERSIST_STORE persistStore)
  {
    outputStream.write_string(PERSIST_STOREHelper.id());
    outputStream.write_ulong(persistStore.minor);
    outputStream.write_ulong(persistStore.completed.value());
  }     
}
