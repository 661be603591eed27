/*
 * Marshals an OBJECT_NOT_EXIST system exception as its repository id string followed by the minor
 * code and the completion status, each as a ulong.
 */
package org.omg.CORBA;

import org.omg.CORBA.portable.OutputStream;

/**
 * Helper marshalling class for Object not exist system exceptions.
 **/
public final class OBJECT_NOT_EXISTHelper
{
  public static String id()
  {
    return "IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0";
  }

  public static void write(OutputStream outputStream,
                           OBJECT_NOT_EXIST e)
  {
    outputStream.write_string(OBJECT_NOT_EXISTHelper.id());
    outputStream.write_ulong(e.minor);
    outputStream.write_ulong(e.completed.value());
  }
}
