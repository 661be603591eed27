package org.omg.CORBA;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class PERSIST_STOREHelper
{
  /**
   * Built on the first call to type() and reused afterwards.
   */
  private static TypeCode typeCode_;
    
  public static void insert(Any any, PERSIST_STORE persistStore)
  {
    // The TypeCode is set before the value is written into the Any's stream.
    any.type(type());
    write(any.create_output_stream(), persistStore);
  }

  public static PERSIST_STORE extract(Any any)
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
        // No declared members; minor and completed are marshalled by read and write directly.
        structMembers = new StructMember[0];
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
        // The leading string must equal this repository id exactly.
        throw new MARSHAL();
      } 
    else 
      {
        result = new PERSIST_STORE();
        // Fields are read in the order write emits them: id, minor, completed.
        result.minor = inputStream.read_ulong();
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
